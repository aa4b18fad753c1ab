/*
 * Runs an Android form for creating or editing an event. The user enters a name and details, start
 * and end dates and times, a location and a picture, and picks a category, a topic and, for public
 * events, an organization. onClick handles taps: it asks for photo permission, starts the crop
 * screen, or shows one of the nested dialog fragments, which put their choices straight into the
 * shared static fields and TextViews; the date and time pickers also fill the timeStrings map.
 * Picture, crop and place results come back through onActivityResult. setViews must run before
 * setListeners, and checkInputs reads the resulting state to report the first missing or
 * inconsistent input.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.solrenia.whatup.adapters.CategoryAdapter;
import com.solrenia.whatup.adapters.OrganizationAdapter;
import com.solrenia.whatup.adapters.TopicAdapter;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Organization;
import com.solrenia.whatup.models.Topic;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.Intents;
import com.solrenia.whatup.services.Permissions;
import com.solrenia.whatup.services.Results;
import com.solrenia.whatup.services.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Form for creating or editing an event. The static fields are shared with the nested static
 * dialog fragments, which read and write them directly. Apart from the time strings, they
 * also keep their values across instances of this activity.
 */
public class EventActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * When non-null the form is editing this event: the dialogs preselect from it and write the
     * chosen ids back into it, and a picked place sets its location. onCreate does not reset it.
     */
    static Event event;
    /**
     * Set by the organization dialog on each tap, or from the edited event's createdById when that
     * dialog opens; read when OK is pressed.
     */
    static Organization selectedOrg;
    /**
     * Reset to null in onCreate. TopicDialogFragment reads its topics, so a category must be
     * chosen before the topic dialog is opened.
     */
    static Category selectedCat;
    /**
     * Cleared whenever a new category is tapped, because it belongs to the previous category's
     * topic list.
     */
    static Topic selectedTopic;
    Button save;
    TextView title, name, location;
    /**
     * An empty string means unset. Date keys hold dateText output and time keys hold
     * Util.twentyFourToTwelve output; checkInputs joins each date with its time using a space and
     * parses the result, so both halves must keep the shapes its pattern accepts.
     */
    static HashMap<String, String> timeStrings = new HashMap<String, String>() {{
        put("start_date_str", "");
        put("start_time_str", "");
        put("end_date_str", "");
        put("end_time_str", "");
    }};
    /**
     * Static so the static dialog fragments can reach them without holding a reference to the
     * activity.
     */
    static TextView startDate, startTime, endTime, endDate;
    static TextView tvCategory, tvTopic, tvOrganization;
    EditText details;
    ImageView picButton, picture, picCrop;
    /**
     * Last decoded picture; if a cropped result cannot be loaded it keeps its previous value.
     */
    Bitmap bitmap = null;
    /**
     * First the camera's target file from startDialog, then replaced by the file written from the
     * processed or cropped bitmap.
     */
    File file;
    Switch privateSwitch;
    /**
     * True means public. The switch shows the inverse (checked means private), and its listener
     * flips this flag instead of reading the switch, so both must start in step, as setViews
     * arranges.
     */
    boolean public_event;
    Context mContext;
    /**
     * filePath is the path of the chosen or captured image, used to decode and rewrite it.
     * latitude and longitude stay null until a place is picked, then hold decimal text.
     */
    String filePath = "", latitude = null, longitude = null;
    /**
     * The crop screen starts from this URI, which is why picCrop is shown only after a picture has
     * been loaded.
     */
    Uri selectedImageUri;

    /**
     * Request code that onActivityResult matches as a place-picker result.
     */
    protected static final int PLACES_REQUEST = 2;

    /**
     * Android accepts a window feature request only before content is set, so requestWindowFeature
     * has to come before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.event_form_activity);

        // These statics would otherwise carry over from an earlier form, so the public flag and
        // category start fresh here; event, selectedOrg and selectedTopic are not reset.
        public_event = false;
        selectedCat = null;
        // No date or time is set yet; the previous form's strings must not pass checkInputs.
        for (String key : timeStrings.keySet())
            timeStrings.put(key, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver listens only while the activity
        // is in the foreground and is never registered twice.
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("event_deleted"));
    }

    /**
     * Finds every form view and sets its starting state. setListeners and checkInputs dereference
     * these fields, so this must run first.
     */
    void setViews() {
        //Get the current user
        User u = User.getInstance();

        //Views
        title = (TextView) findViewById(R.id.title);
        name = (TextView) findViewById(R.id.name);
        location = (TextView) findViewById(R.id.location);
        startDate = (TextView) findViewById(R.id.start_date);
        startTime = (TextView) findViewById(R.id.start_time);
        endDate = (TextView) findViewById(R.id.end_date);
        endTime = (TextView) findViewById(R.id.end_time);
        details = (EditText) findViewById(R.id.details);
        // Together these make the details box show at most three lines and scroll within itself
        // for longer text.
        details.setScroller(new Scroller(mContext));
        details.setMaxLines(3);
        details.setVerticalScrollBarEnabled(true);
        details.setMovementMethod(new ScrollingMovementMethod());
        picButton = (ImageView) findViewById(R.id.picButton);
        picCrop = (ImageView) findViewById(R.id.picCrop);
        picture = (ImageView) findViewById(R.id.picture);
        // Keeps the picture square by making its width equal to its height. This runs on every
        // layout pass; the width is set only when it differs, or each pass would ask for another.
        picture.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) picture.getLayoutParams();
                if (rl.width == picture.getHeight()) return;
                rl.width = picture.getHeight();
                picture.setLayoutParams(rl);
                picture.postInvalidate();
            }
        });
        save = (Button) findViewById(R.id.eventSave);
        tvCategory = (TextView) findViewById(R.id.category);
        tvTopic = (TextView) findViewById(R.id.topic);
        tvOrganization = (TextView) findViewById(R.id.organization);
        // The organization field appears only for public events; checkInputs uses this visibility
        // to decide whether an organization is required.
        tvOrganization.setVisibility((public_event) ? View.VISIBLE : View.INVISIBLE);

        privateSwitch = (Switch) findViewById(R.id.privateSwitch);
        // Checked means private, the inverse of public_event.
        privateSwitch.setChecked(!public_event);

        // Only these two roles see the switch; for anyone else it keeps the layout's visibility
        // and public_event stays false.
        if(u.role.equals("Promoter") || u.role.equals("Admin")) {
            privateSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes this activity the click handler for every tappable form field; the views must already
     * have been found by setViews or these calls hit null.
     */
    void setListeners() {
        startTime.setOnClickListener(this);
        startDate.setOnClickListener(this);
        endTime.setOnClickListener(this);
        endDate.setOnClickListener(this);
        location.setOnClickListener(this);
        picButton.setOnClickListener(this);
        picCrop.setOnClickListener(this);
        tvCategory.setOnClickListener(this);
        tvTopic.setOnClickListener(this);
        tvOrganization.setOnClickListener(this);

        privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Flipping the flag rather than using b works only because setViews started the
                // switch at the inverse of public_event. The save label reads SAVE for public
                // events and ADD FRIENDS for private ones.
                public_event = !public_event;
                tvOrganization.setVisibility((public_event) ? View.VISIBLE : View.INVISIBLE);
                save.setText((public_event) ? "SAVE" : "ADD FRIENDS");
            }
        });
    }

    /**
     * The picture and crop buttons act at once and return early; every other handled id builds a
     * dialog fragment that is shown at the end under its tag, and unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        DialogFragment fragment;
        String tag;
        switch(v.getId()) {
            case R.id.picButton:
                // Hands over the runnable that opens the picture-source dialog;
                // onRequestPermissionsResult runs it once the photos permission is granted.
                Permissions.askPhotos((Activity) mContext, photosPermissionFuture);
                return;
            case R.id.picCrop:
                // The result comes back to onActivityResult under CropImage's request code.
                CropImage.activity(selectedImageUri).start(EventActivity.this);
                return;
            case R.id.start_time:
                // Each picker receives the TextView it updates and the timeStrings key it writes;
                // both have to be set before show, because onCreateDialog reads the TextView.
                fragment = new TimePickerFragment();
                ((TimePickerFragment) fragment).setTextView(startTime, "start_time_str");
                tag = "timePicker";
                break;
            case R.id.start_date:
                fragment = new DatePickerFragment();
                ((DatePickerFragment) fragment).setTextView(startDate, "start_date_str");
                tag = "datePicker";
                break;
            case R.id.end_time:
                fragment = new TimePickerFragment();
                ((TimePickerFragment) fragment).setTextView(endTime, "end_time_str");
                tag = "timePicker";
                break;
            case R.id.end_date:
                fragment = new DatePickerFragment();
                ((DatePickerFragment) fragment).setTextView(endDate, "end_date_str");
                tag = "datePicker";
                break;
            case R.id.category:
                fragment = new CategoryDialogFragment();
                tag = "category";
                break;
            case R.id.topic:
                fragment = new TopicDialogFragment();
                tag = "topic";
                break;
            case R.id.organization:
                fragment = new OrganizationDialogFragment();
                tag = "organization";
                break;
            default:
                return;
        }
        fragment.show(getFragmentManager(), tag);
    }

    // front end sanity check: are inputs correct and complete?
    boolean checkInputs() {
        // Returns true when something is missing or wrong, after a toast for the first failing
        // check, and false only when every check passes. The order is: name, start date and time,
        // end date and time, start not after end, location, category, topic, and then organization
        // if its field is visible.
        String message;
        // Matches the stored picker strings: "d" accepts the zero-padded day from dateText, and
        // "aa" accepts the AM/PM suffix.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy h:mm aa", Locale.US);

        if(!name.getText().toString().equals("")) {
            //Start Date validation
            if(!timeStrings.get("start_date_str").equals("") && !timeStrings.get("start_time_str").equals("")) {

                //If the end date and time have been set, validate
                //start time is earlier than end time
                //if not, return true and empty the field with the incorrect value
                if(!timeStrings.get("end_date_str").equals("") && !timeStrings.get("end_time_str").equals("")) {
                    try {
                        Date startDate = format.parse(timeStrings.get("start_date_str") + " " + timeStrings.get("start_time_str"));
                        Date endDate = format.parse(timeStrings.get("end_date_str") + " " + timeStrings.get("end_time_str"));
                        // Equal start and end pass. Example: on the same date, a start of 3:00 PM
                        // and an end of 1:00 PM give a positive difference of two hours, so the
                        // end fields are cleared and true is returned.
                        if(startDate.getTime() - endDate.getTime() > 0) {
                            EventActivity.endDate.setText("");
                            endTime.setText("");
                            message = "End time must happen after start time";
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } catch(ParseException e) {
                        // A parse failure is only logged; the order check is skipped and
                        // validation goes on with location.
                        e.printStackTrace();
                    }

                    //Location
                    if(!location.getText().toString().equals("")) {

                        //Category
                        if(tvCategory.getText().equals("")) {
                            message = "Category must be set";
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        //Topic
                        if(tvTopic.getText().equals("")) {
                            message = "Topic must be set";
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        //If there needs to be an organization selected: organization shows up when event is public
                        //Check if an option has been chosen
                        //Return true if no organization has been selected
                        if(tvOrganization.getVisibility() == View.VISIBLE) {
                            if(tvOrganization.getText().equals("")) {
                                message = "Organization must be set";
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }

                        // Every check passed.
                        return false;
                    }
                    else {
                        message = "Location must be set";
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                else {
                    message = "End Date must be set";
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            else {
                message = "Start Date must be set";
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        else {
            message = "Name must be set";
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

	/**
	 * Lets the user pick the picture source. For the camera it keeps the returned file and its
	 * path, because onActivityResult falls back to that file when the camera result has no data
	 * URI.
	 */
	private void startDialog() {
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle("Upload Pictures");
		myAlertDialog.setMessage("How do you want to set your picture?");
		myAlertDialog.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // The gallery result comes back under Intents.GALLERY_CODE.
                Intents.galleryActivity((Activity) mContext);
			}
		});
		myAlertDialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                file = Intents.cameraActivity((Activity) mContext, false);
				filePath = file.getAbsolutePath();
			}
		});
		myAlertDialog.show();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == Permissions.REQUEST_ACTION_PHOTOS) {

            // Only the photos request opens the picture dialog once permission is granted.
            photosPermissionFuture.run();
        }
    }

	/**
	 * Cancelled or failed results are only logged. On success the request code chooses one of
	 * three branches: a gallery or camera picture, a cropped picture, or a picked place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == Intents.GALLERY_CODE || requestCode == Intents.CAMERA_CODE) {
                // Cleared first so that a stale URI is not kept if neither source below provides
                // one.
                selectedImageUri = null;

                // Gallery results carry a URI. Camera results may not, so the else branch inserts
                // the captured file into MediaStore to obtain one.
                if (data != null && data.getData() != null) {
                    selectedImageUri = data.getData();
                    // The path is resolved from the URI so the image can be decoded and rewritten
                    // later.
                    filePath = Results.processUriIntoFilepath(this, selectedImageUri);
                } else {
                    try {
                        selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null));
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        // Can't load directly as bitmap -- resample instead
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode only fills in the image size in options and returns no
                        // bitmap. The second, with inSampleSize 8, keeps one pixel in eight along
                        // each side, so a 4000 by 3000 photo decodes as 500 by 375.
                        options.inJustDecodeBounds = true;
                        options.inSampleSize = 8;
                        BitmapFactory
                                .decodeFile(filePath, options);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(filePath, options);
                        selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
                    }
                }

                // 600 and 600 are passed as the target size. The result becomes the preview and is
                // written back to filePath.
                bitmap = Results.processBitmap(this, filePath, selectedImageUri, 600, 600);

                //EDIT PICTURE
                picture.setImageBitmap(bitmap);
                // The crop button appears only once a picture exists, since cropping starts from
                // selectedImageUri.
                picCrop.setVisibility(View.VISIBLE);

                file = Util.bitmapToFile(filePath, bitmap);

            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // If loading throws IOException, bitmap keeps its previous value, so the preview
                // and file below fall back to the last picture.
                selectedImageUri = result.getUri();

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //EDIT PICTURE
                picture.setImageBitmap(bitmap);
                // The cropped picture is written to this fixed path, not to filePath.
                file = Util.bitmapToFile("/sdcard/tmp.png", bitmap);
            } else if (requestCode == PLACES_REQUEST) {
                Place place = PlacePicker.getPlace(this, data);
                String locString = place.getAddress().toString();

                // When the first place type is not TYPE_OTHER, the place name is prepended, giving "name
                // address".
                if(place.getPlaceTypes().get(0) != Place.TYPE_OTHER)
                    locString = place.getName() + " " + locString;

                // When editing, the text is stored in the event as well as shown in the field.
                if(EventActivity.event != null) {
                    EventActivity.event.location = locString;
                }

                location.setText(locString);
                // Concatenating with an empty string gives decimal text; a latitude of 45.5
                // becomes "45.5".
                latitude = place.getLatLng().latitude + "";
                longitude = place.getLatLng().longitude + "";
            }
        } else {
            Log.e("mydebug", "request: " + requestCode + " result: " + resultCode);
        }
	}

    /**
     * Closes this form when an event_deleted broadcast arrives. It is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

	@Override
	protected void onPause() {
		super.onPause();
        // Mirrors the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        mContext.unregisterReceiver(mMessageReceiver);
	}

	/* Category Dialog */
	public static class CategoryDialogFragment extends DialogFragment {
		/**
		 * Builds a one-column grid of categories from Category.removeCategory("all"), preselecting
		 * the edited event's category. A tap marks that category and clears the topic. OK copies
		 * the choice into tvCategory and, when editing, into the event's categoryId.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Use the Builder class for convenient dialog construction
			final Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final GridView gridView = new GridView(activity);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			final CategoryAdapter categoryAdapter = new CategoryAdapter(activity, R.layout.category_item,
                    Category.removeCategory("all"));
			gridView.setAdapter(categoryAdapter);

			// When editing, the selection starts from the event's category and overrides any
			// earlier choice.
			if(event != null) {
				selectedCat = Category.findById(event.categoryId);
				categoryAdapter.update(selectedCat);
			}
			
			gridView.setNumColumns(1);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A fresh adapter with the tapped entry marked replaces the grid's adapter on
					// each tap, so the highlight moves. The position indexes the same filtered
					// list that the grid shows.
					CategoryAdapter c = new CategoryAdapter(activity, R.layout.category_item,
                            Category.removeCategory("all"));
					// Update selected based on which CategoryTile was clicked
					selectedCat = c.getList().get(position);
					// Change color of selected and redraw
					c.update(selectedCat);
					// Topics come from the chosen category, so the old topic is cleared and the
					// topic field is revealed for a new choice.
					tvTopic.setText("");
					tvTopic.setVisibility(View.VISIBLE);
					selectedTopic = null;

					gridView.setAdapter(c);
					c.notifyDataSetChanged();
				}
			}); 

			builder.setView(gridView);
			builder.setIcon(R.drawable.small_brand);
			builder.setTitle("Pick Category")
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // OK with nothing selected leaves the field as it was.
			        	   if(selectedCat != null) {
                               tvCategory.setText(selectedCat.name);
							   if(event != null)
								   event.categoryId = selectedCat.id;
                           }
			           }
			       })
			       .setNegativeButton(R.string.cancel, null);
			
			return builder.create();
		}
	}


	/* Topic Dialog */
	public static class TopicDialogFragment extends DialogFragment {
		/**
		 * Same grid flow as the category dialog, but it lists selectedCat.topics, so selectedCat
		 * must be non-null before this dialog opens.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			final Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final GridView gridView = new GridView(activity);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final TopicAdapter topicAdapter = new TopicAdapter(activity, R.layout.category_item, selectedCat.topics);
			gridView.setAdapter(topicAdapter);

			if(event != null) {
				// Looks up the edited event's topic within the currently selected category.
				selectedTopic = Topic.findById(selectedCat, event.topicId);
				topicAdapter.update(selectedTopic);
			}

			gridView.setNumColumns(1);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TopicAdapter c = new TopicAdapter(activity, R.layout.category_item, selectedCat.topics);
					// Update selected based on which CategoryTile was clicked
					selectedTopic = c.getList().get(position);
					// Change color of selected and redraw
					c.update(selectedTopic);
                    gridView.setAdapter(c);
					c.notifyDataSetChanged();
				}
			});
	
			builder.setView(gridView);
			builder.setIcon(R.drawable.small_brand);
			builder.setTitle("Pick Topic")
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   if(selectedTopic != null) {
                               tvTopic.setText(selectedTopic.name);
							   if(event != null)
								   event.topicId = selectedTopic.id;
                           }
			           }
			       })
			       .setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}


	/* Organization Dialog */
	public static class OrganizationDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final GridView gridView = new GridView(activity);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // Lists the organizations held by the Data singleton.
            final OrganizationAdapter orgAdapter = new OrganizationAdapter(activity,
                    R.layout.category_item, Data.getInstance().organizations);
            gridView.setAdapter(orgAdapter);
			
			if(event != null) {
				// createdById holds the organization id as text: it is parsed here and written
				// back as text on OK. A failed lookup leaves the grid with no marked entry.
				selectedOrg = Organization.findById(Integer.parseInt(event.createdById));
				if(selectedOrg != null)
					orgAdapter.update(selectedOrg);
			}

			gridView.setNumColumns(1);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OrganizationAdapter c = new OrganizationAdapter(activity, R.layout.category_item, Data.getInstance().organizations);
                    // Update selected based on which CategoryTile was clicked
                    selectedOrg = c.getList().get(position);
                    // Change color of selected and redraw
                    c.update(selectedOrg);
                    gridView.setAdapter(c);
                    c.notifyDataSetChanged();
                }
            }); 

			builder.setView(gridView);
			builder.setIcon(R.drawable.small_brand);
			builder.setTitle("Pick Organization")
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   if(selectedOrg != null) {
                               tvOrganization.setText(selectedOrg.name);
							   if(event != null)
								   event.createdById = "" + selectedOrg.id;
                           }
			           }
			       })
			       .setNegativeButton(R.string.cancel, null);
			
			return builder.create();
		}
	}

	// create DatePickerFragment
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * tv and stringKey are set through setTextView before the fragment is shown;
		 * onCreateDialog and onDateSet both depend on them.
		 */
		private TextView tv;
		private String stringKey;

		public void setTextView(TextView tv, String key) {
			this.tv = tv;
			this.stringKey = key;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			Calendar c = Calendar.getInstance();
			int year, month, day;
			// Reopens at the date already shown. The text holds day, month name and year separated
			// by spaces, read as parts 0, 1 and 2; empty text falls back to today.
			if(tv.getText().length() > 0) {
				year = Integer.parseInt(tv.getText().toString().split(" ")[2]);
				month = Util.getMonthInteger(tv.getText().toString().split(" ")[1]);
				day = Integer.parseInt(tv.getText().toString().split(" ")[0]);
			}
			else {
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			}

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day);
		}

		/**
		 * The warnings do not block the choice: the date text is always stored in timeStrings
		 * under stringKey and shown in tv afterwards.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {			
			// warn when the event start date is too far in the future or in the past
            GregorianCalendar now = new GregorianCalendar();

			// Using the current clock time on the picked day makes diff count whole days from now;
			// picking tomorrow gives 86400000 ms.
			GregorianCalendar date = new GregorianCalendar(year, month, day, now.getTime().getHours(), now.getTime().getMinutes(), now.getTime().getSeconds());
			long diff = date.getTime().getTime() - now.getTime().getTime();
			// Only the start date is checked. 4 days are 4 × 86400000 = 345600000 ms, and 7200000
			// ms is two hours.
			if(stringKey.equals("start_date_str")) {
				// more than 4 days ahead
				if (diff > 345600000L) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Event is far off");
					alertDialog.setMessage("It will not be visible to participants until it is within 4 days in the future");
					alertDialog.setPositiveButton("Ok", null);
					AlertDialog dialog = alertDialog.create();
					dialog.show();
				}
				// more than 2 hours ago
				else if (diff < -7200000L) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Event is in the past");
					alertDialog.setMessage("An event whose time range has passed will not be visible");
					alertDialog.setPositiveButton("Ok", null);
					AlertDialog dialog = alertDialog.create();
					dialog.show();
				}
			}


			String dateText = dateText(year, month, day);
			timeStrings.put(stringKey, dateText);
			tv.setText(dateText);
		}

		/**
		 * Pads the day to two digits, so day 7 gives "07" followed by the month name and the year.
		 * TimePickerFragment builds today's string with this same method to compare against stored
		 * dates.
		 */
		static String dateText(int year, int month, int day) {
			return String.format("%02d %s %d", day, Util.getMonthString(month), year);
		}
	}

	// create TimePickerFragment
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		
		/**
		 * Set through setTextView before show, as in DatePickerFragment.
		 */
		private TextView tv;
		private String stringKey;
		
		public void setTextView(TextView tv, String key) {
			this.tv = tv;
			this.stringKey = key;
		}
		
	    @Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
	        Calendar c = Calendar.getInstance();
	        int hour, minute;
			// Converts the shown "h:mm AM" or "h:mm PM" text back to a 24-hour hour: "3:45 PM"
			// gives 15 and 45, "12:05 PM" stays 12, and "12:10 AM" becomes 0. Any suffix other
			// than PM counts as AM.
			if(tv.getText().length() > 0) {
				hour = Integer.parseInt(tv.getText().toString().split(":")[0]);
				minute = Integer.parseInt(tv.getText().toString().split(":")[1].split(" ")[0]);
				if(tv.getText().toString().split(":")[1].split(" ")[1].compareTo("PM") == 0) {
					if(hour != 12) {
						hour += 12;
					}
				}
				else if(hour == 12)
					hour = 0;
			}
			else {
				// Empty text starts at the current time. Either way the dialog receives the hour
				// in 24-hour form, whatever clock format the device uses.
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}



	        // Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), R.style.MyTimePickerDialogTheme, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * Stores and shows the time as Util.twentyFourToTwelve formats it, which is the text
		 * onCreateDialog parses back later.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// if it is afternoon now and a morning time is picked, assume it is the next day and change date accordingly
			timeStrings.put(stringKey, Util.twentyFourToTwelve(hourOfDay, minute));
			// Applies only from 13:00 onward, and only to a date string set to today. The key is
			// derived by name, so start_time_str maps to start_date_str. Only the stored date
			// string moves forward; the date TextView is not changed.
			Calendar now = Calendar.getInstance();
			String today = DatePickerFragment.dateText(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			String dateKey = stringKey.replace("time", "date");
			// Example: at 15:00, picking 9:30 while the stored start date equals today's "07 …"
			// text parses day 7 and replaces "7 " with "8 ", giving "08 …".
			if(now.get(Calendar.HOUR_OF_DAY) > 12 && hourOfDay < 12 && today.equals(timeStrings.get(dateKey))) {
				String date =  timeStrings.get(dateKey);
				int dateInt = Integer.parseInt(date.split(" ")[0]);
				date = date.replace(dateInt + " ", (dateInt+1) + " ");
				timeStrings.put(dateKey, date);
			}
			tv.setText(Util.twentyFourToTwelve(hourOfDay, minute));
		}
	}

    /**
     * Runs the picture-source dialog. It is handed to Permissions.askPhotos and run from
     * onRequestPermissionsResult when the photos permission is granted.
     */
    Runnable photosPermissionFuture = new Runnable() {
        @Override
        public void run() {
            startDialog();
        }
    };
}
