/*
 * Lets the user compose and post a shout to an event, with optional text, a picture, or a video
 * sent with a thumbnail frame. Taps pick the event from the names returned as in range and, on the
 * post-as row that only promoters see, an organization. The picture icon first asks for photo
 * permission and then offers camera, video or gallery. The result comes back through
 * onActivityResult and is kept in imageFile, plus videoFile for a video. Posting sends a multipart
 * request carrying imageFile or a plain JSON request, and shoutCallback uploads any video against
 * the returned shout id before closing the screen.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Organization;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.Intents;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Permissions;
import com.solrenia.whatup.services.Results;
import com.solrenia.whatup.services.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShoutCreateActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Organization to post as; null means the shout is posted as the current user. Being static,
     * it keeps its value when the screen is opened again.
     */
    static Organization shoutOrg;
    /**
     * Event chosen in the picker, whose id sendShout sends. It is static like shoutOrg, but the
     * event label starts empty in each new instance, so posting still requires a fresh pick.
     */
    static Event event;
    Context mContext;

    EditText shoutMessage;
    TextView shoutEvent, shoutAs;
    ImageView shoutPicture, shoutPicChanger;
    Button shoutPost, delete;
    RelativeLayout shoutPostAs;
    /**
     * Names of events the user may shout in, read once in onCreate; the picker lists them and
     * matches the chosen name back to an event.
     */
    ArrayList<String> inRange;
    /**
     * Current preview; onActivityResult shows it and then writes it back out as imageFile.
     */
    Bitmap bitmap = null;
    /**
     * imageFile is the picture sent with the shout, which is the first frame for a video;
     * videoFile is set only for a video and is uploaded after the shout exists.
     */
    File imageFile, videoFile;

    /**
     * The camera and video buttons set imageFilePath to their capture target, and onActivityResult
     * writes the processed preview back to it.
     */
    String imageFilePath = "", videoFilePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.shout_create_activity);
        mContext = this;
        inRange = Event.getInRange((Activity) mContext);

        setViews();
        setListeners();
    }

    void setViews() {
        shoutMessage = (EditText) findViewById(R.id.shoutMessage);
        shoutEvent = (TextView) findViewById(R.id.shoutEvent);
        shoutPicture = (ImageView) findViewById(R.id.shoutPicture);
        shoutPicChanger = (ImageView) findViewById(R.id.shoutPicChanger);
        shoutPost = (Button) findViewById(R.id.shoutPost);
        shoutAs = (TextView) findViewById(R.id.shoutAsInput);
        shoutPostAs = (RelativeLayout) findViewById(R.id.shoutPostAs);
        // Only the Promoter role sees the post-as row that leads to choosing an organization.
        if (User.getInstance().role.equals("Promoter"))
            shoutPostAs.setVisibility(View.VISIBLE);
    }

    void setListeners() {
        shoutAs.setOnClickListener(this);
        shoutPost.setOnClickListener(this);
        shoutEvent.setOnClickListener(this);
        shoutPicChanger.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One builder per click, used by whichever case shows a dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        switch (v.getId()) {
            case R.id.shoutPost:
                // Disabling first blocks double posts; each rejected case re-enables it, while
                // after a send it stays off until shoutCallback reports an error or the screen
                // finishes.
                shoutPost.setEnabled(false);
                // A shout needs text or an image (a picked video also sets imageFile to its
                // thumbnail), and the event label must show a picked event.
                if (shoutMessage.getText().length() > 0 || imageFile != null) {
                    if (shoutEvent.getText().toString().equals("")) {
                        Toast.makeText(mContext, "Check in to event first", Toast.LENGTH_SHORT).show();
                        shoutPost.setEnabled(true);
                    } else {
                        sendShout(event.id);
                    }
                } else {
                    Toast.makeText(mContext, "Message or Picture must be set for shout", Toast.LENGTH_SHORT).show();
                    shoutPost.setEnabled(true);
                }
                break;
            case R.id.shoutEvent:
                // With exactly one event in range it is picked without a dialog; with zero or
                // several the list dialog opens, empty when none are in range.
                if (inRange.size() == 1) {
                    String name = inRange.get(0);
                    // The picked name is matched against the user's events after Event.ifPublic
                    // filters them.
                    event = Event.findByName(Event.ifPublic(User.getInstance().events), name);
                    shoutEvent.setText(name);
                } else {
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("Event to check into");
                    final ArrayAdapter<String> eventArrayAdapter = new ArrayAdapter<>(
                            mContext,
                            android.R.layout.select_dialog_singlechoice,
                            inRange
                    );
                    builder.setAdapter(eventArrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = eventArrayAdapter.getItem(which);
                            event = Event.findByName(Event.ifPublic(User.getInstance().events), name);
                            shoutEvent.setText(name);
                            dialog.dismiss();
                        }
                    });
                    // This later setIcon replaces the launcher icon set above, so the dialog shows
                    // small_brand; the same happens in the post-as dialog.
                    builder.setIcon(R.drawable.small_brand);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                break;
            case R.id.shoutAsInput:
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("Shout as");
                // Choices are the organization names held by Data, and the chosen one is resolved
                // back with Organization.findByName.
                final ArrayAdapter<String> shoutAsArrayAdapter = new ArrayAdapter<>(
                        mContext,
                        android.R.layout.select_dialog_singlechoice,
                        Data.getInstance().organizationNames()
                );
                builder.setAdapter(shoutAsArrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = shoutAsArrayAdapter.getItem(which);
                        shoutOrg = Organization.findByName(name);
                        shoutAs.setText(name);
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.small_brand);
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            case R.id.shoutPicChanger:
                startPictureDialog();
                break;
        }
    }

    /**
     * With an image it sends a multipart form where every field is a one-item string list, plus
     * source holding the file extension; otherwise a JSON body with the same fields except source,
     * where flag and ups are numbers. shouter_type and shouter_id both follow shoutOrg, sending
     * the user's id when it is null and the organization's otherwise.
     */
    private void sendShout(String id) {
        if (imageFile != null) {
            HashMap<String, List<String>> params = new HashMap<String, List<String>>() {{
                put("text", new ArrayList<String>() {{
                    add(shoutMessage.getText().toString());
                }});
                put("shouter_type", new ArrayList<String>() {{
                    add((shoutOrg == null) ? "User" : "Organization");
                }});
                put("shouter_id", new ArrayList<String>() {{
                    add(((shoutOrg == null) ? User.getInstance().id : shoutOrg.id) + "");
                }});
                put("event_id", new ArrayList<String>() {{
                    add(id);
                }});
                put("source", new ArrayList<String>() {{
                    // Sends the text after the last dot of the file name. For example,
                    // "/data/com.app/cache/img.jpg" gives "jpg".
                    add(imageFile.getName().substring(imageFile.getName().lastIndexOf('.') + 1));
                }});
                put("flag", new ArrayList<String>() {{
                    add("0");
                }});
                put("ups", new ArrayList<String>() {{
                    add("0");
                }});
            }};
            // The picture goes in the part named image; shoutCallback needs the shout id in the
            // response to attach any video.
            NetworkService.multipartRequest("POST", mContext, "shouts", imageFile, "image", params, shoutCallback);

        } else {
            JsonObject params = new JsonObject();
            params.addProperty("text", shoutMessage.getText().toString());
            params.addProperty("shouter_type", (shoutOrg == null) ? "User" : "Organization");
            params.addProperty("shouter_id", ((shoutOrg == null) ? User.getInstance().id : shoutOrg.id) + "");
            params.addProperty("event_id", id);
            params.addProperty("flag", 0);
            params.addProperty("ups", 0);
            NetworkService.request("POST", mContext, "shouts", params, shoutCallback);
        }
        // The keyboard is hidden as soon as the request is queued, without waiting for the
        // response.
        InputMethodManager inputManager = (InputMethodManager)
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(shoutMessage.getWindowToken(), 0);
    }

    /**
     * Shared by both send paths. On success it deletes the local image, then finishes at once or
     * first posts videoFile to shouts/<id>/video, with the id taken from the response's shout
     * object, finishing when that upload completes whether it failed or not. On error the screen
     * stays open and the post button is re-enabled for a retry.
     */
    FutureCallback<JsonObject> shoutCallback = new FutureCallback<JsonObject>() {
        @Override
        public void onCompleted(Exception e, final JsonObject result) {
            if (e == null) {
                if (imageFile != null)
                    imageFile.delete();
                final FutureCallback<JsonObject> finished = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        finish();
                    }
                };
                if (videoFile != null) {
                    NetworkService.multipartRequest("POST", mContext, "shouts/" +
                                    result.get("shout").getAsJsonObject().get("id").getAsString() + "/video",
                            videoFile, "video", new HashMap<String, List<String>>(), finished);
                } else {
                    finish();
                }
            } else {
                Toast.makeText(mContext, "The shout could not be posted, please try again", Toast.LENGTH_SHORT).show();
                shoutPost.setEnabled(true);
            }
        }
    };

    /**
     * Handed to Permissions.askPhotos and also run from onRequestPermissionsResult when the photos
     * request is granted.
     */
    Runnable photosPermissionFuture = new Runnable() {
        @Override
        public void run() {
            startDialog();
        }
    };

    private void startPictureDialog() {
        Permissions.askPhotos((Activity) mContext, photosPermissionFuture);
    }

    /**
     * Camera and Video both store the file returned by Intents in imageFile and imageFilePath,
     * which onActivityResult reads later; Gallery, offered only to Promoter and Admin roles,
     * stores nothing here and relies on the Uri in the result.
     */
    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("Upload Pictures");
        myAlertDialog.setMessage("How do you want to set your picture?");

        myAlertDialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                imageFile = Intents.cameraActivity((Activity) mContext, false);
                imageFilePath = imageFile.getAbsolutePath();
            }
        });

        myAlertDialog.setPositiveButton("Video", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                imageFile = Intents.videoActivity((Activity) mContext);
                imageFilePath = imageFile.getAbsolutePath();
            }
        });

        if (User.getInstance().role.equals("Promoter") || User.getInstance().role.equals("Admin")) {
            myAlertDialog.setNeutralButton("Gallery", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intents.galleryActivity((Activity) mContext);
                }
            });
        }

        myAlertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result and only the photos request code are checked; a denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case Permissions.REQUEST_ACTION_PHOTOS:
                    photosPermissionFuture.run();
                    break;
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored. For any OK result, the lines after the switch show
     * the bitmap and rewrite it to imageFilePath as imageFile, so every source ends up posted as
     * an image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Intents.CAMERA_CODE:
                case Intents.GALLERY_CODE:
                    Uri resultUri = null;
                    // A Uri in the result is resolved to a file path; otherwise the capture is
                    // read from imageFile and inserted into the media store to obtain a Uri.
                    if (data != null && data.getData() != null) {
                        resultUri = data.getData();
                        imageFilePath = Results.processUriIntoFilepath(this, resultUri);
                    } else {
                        try {
                            resultUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), imageFile.getAbsolutePath(), null, null));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            // On running out of memory the image is decoded at one eighth of its
                            // width and height, so 4000x3000 becomes 500x375, and that smaller
                            // bitmap is inserted instead.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // This pass only fills in the image size and returns no bitmap; the
                            // real decode follows once the flag is cleared.
                            options.inJustDecodeBounds = true;
                            options.inSampleSize = 8;

                            BitmapFactory.decodeFile(imageFilePath, options);

                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(imageFilePath, options);
                            resultUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null));
                        }
                    }

                    bitmap = Results.processBitmap(this, imageFilePath, resultUri, 600,600);
                    break;
                case Intents.VIDEO_CODE: // video for the shout
                    // Without a returned Uri nothing is set here, and the lines after the switch
                    // run with whatever bitmap is already held.
                    if(data != null && data.getData() != null) {
                        videoFilePath = Results.processUriIntoFilepath(this, data.getData());
                        videoFile = new File(videoFilePath);
                        // The sync frame at or before time 0 becomes the thumbnail and is written
                        // to imageFilePath, so the shout is posted with that image and the video
                        // follows in shoutCallback.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(videoFilePath);
                        bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                        imageFile = Util.bitmapToFile(imageFilePath, bitmap);
                        // The thumbnail is read back in two passes, first bounds only, then with
                        // the sample size Util.calculateInSampleSize picks for 600 by 600;
                        // inScaled off stops density scaling from resizing it.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        options.inScaled = false;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                        options.inSampleSize = Util.calculateInSampleSize(
                                options, 600, 600);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                    }
                    break;
            }
            shoutPicture.setImageBitmap(bitmap);
            // Rewriting replaces imageFile with the processed preview, so the upload sends this
            // bitmap rather than the original capture.
            imageFile = Util.bitmapToFile(imageFilePath, bitmap);
        }
    }
}
