/*
 * Shows the signed-in user's account page inside a ViewPager: rows open other screens, the store
 * listing or the help page, or log out, and the picture can be replaced and uploaded. A new
 * picture goes through these steps in order. Tapping the picture asks for photo permission, and a
 * grant runs photosPermissionFuture, which shows the upload button and a Gallery/Camera dialog.
 * The chosen image returns in onActivityResult, which rebuilds bitmap and file and stores the
 * bitmap on the User singleton. Tapping the upload button then PUTs file to users/<id>. The fields
 * file, filePath and bitmap carry state between these steps.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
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

public class AccountFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The container given to onCreateView; resuming casts it to ViewPager, and setViews finds
     * every view through it, so the inflated layout must already be attached when onStart runs.
     */
    ViewGroup mContainer;
    Context mContext;

    LinearLayout myEvents, notifications, terms, rateUs, helpCenter, ucfItem, logoutBtn;
    ImageView ivAccountPicture;
    TextView tvAccountName, tvAccountUserName;
    Button btnSetImage;

    private Category currentCat;

    /**
     * Set to the camera's output file when Camera is chosen, replaced by the processed picture in
     * onActivityResult, then uploaded and deleted when the upload completes.
     */
    File file;
    /**
     * Starts empty; the camera choice sets it to the output file's path, and a gallery result sets
     * it from the returned Uri; it is also sent as the upload's "source" field.
     */
    String filePath = "";
    Bitmap bitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.account_fragment, container, false);
        mContainer = container;
        mContext = getActivity();

        // The cast needs account_fragment's root to be a RelativeLayout, otherwise it throws
        // ClassCastException.
        return (RelativeLayout) view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Data data = Data.getInstance();
        // Needs Data.categories to hold at least one entry each time the fragment starts.
        currentCat = data.categories.get(0);
        // Runs on every onStart, so views are looked up and listeners set again each time;
        // setViews must come first because setListeners uses the fields it fills.
        setViews();
        setListeners();

    }

    private void setViews() {
        myEvents = (LinearLayout) mContainer.findViewById(R.id.myEvents);
        notifications = (LinearLayout) mContainer.findViewById(R.id.myNotifications);
        terms = (LinearLayout) mContainer.findViewById(R.id.termsAndPolicies);
        rateUs = (LinearLayout) mContainer.findViewById(R.id.rateUs);
        helpCenter = (LinearLayout) mContainer.findViewById(R.id.helpCenter);
        ucfItem = (LinearLayout) mContainer.findViewById(R.id.ucfItem);
        logoutBtn = (LinearLayout) mContainer.findViewById(R.id.logoutItem);

        ivAccountPicture = (ImageView) mContainer.findViewById(R.id.accountPicture);
        tvAccountName = (TextView) mContainer.findViewById(R.id.accountName);
        tvAccountUserName = (TextView) mContainer.findViewById(R.id.accountUserName);

        btnSetImage = (Button) mContainer.findViewById(R.id.btnSetImage);


    }


    private void setListeners() {
        notifications.setOnClickListener(this);
        myEvents.setOnClickListener(this);
        terms.setOnClickListener(this);
        rateUs.setOnClickListener(this);
        helpCenter.setOnClickListener(this);
        ucfItem.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        ivAccountPicture.setOnClickListener(this);
        btnSetImage.setOnClickListener(this);
    }

    @Override
    public void resuming() {
        PagerFragmentActivity activity = (PagerFragmentActivity)getActivity();
        // Hides the activity's action button only while the pager's current item is index 3; on
        // other pages this method leaves its visibility unchanged.
        if (((ViewPager) mContainer).getCurrentItem() == 3) {
            activity.actionButton.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        final User account = User.getInstance();
        if (account.image != null) {
            // Posting defers the drawing until after onResume returns, so getWidth is read later;
            // the radius given to Util.circle is half the view width, e.g. a 240 px wide view
            // gives 120.
            Handler mainHandler = new Handler(getActivity().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ivAccountPicture.setImageBitmap(null);
                    ivAccountPicture.setImageBitmap(Util.circle(account.image, mContext, ivAccountPicture.getWidth() / 2));
                }
            };
            mainHandler.post(myRunnable);
        }
        // The display name comes from the name() method, while the user name is read straight from
        // the userName field.
        tvAccountName.setText(account.name());
        tvAccountUserName.setText(account.userName);
    }

    /**
     * Runs once photo permission is granted, from onRequestPermissionsResult with code
     * REQUEST_ACTION_PHOTOS. It reveals the upload button and then asks for the picture source.
     */
    Runnable photosPermissionFuture = new Runnable() {
        @Override
        public void run() {
            btnSetImage.setVisibility(View.VISIBLE);
            startDialog();
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.logoutItem:
                application().logout();
                break;
            case R.id.myEvents:
                startActivity(new Intent(mContext, MyEventsActivity.class));
                break;
            case R.id.accountPicture:
                // Hands photosPermissionFuture to Permissions.askPhotos; when a request is shown,
                // a grant reaches onRequestPermissionsResult, which runs the same runnable.
                Permissions.askPhotos((Activity)mContext, photosPermissionFuture);
                break;
            case R.id.btnSetImage:
                final User account = User.getInstance();

                // Double-brace initialisation builds a map with one key, "source", holding a
                // one-item list with the current filePath, which is still empty if no picture has
                // been chosen yet.
                final HashMap<String, List<String>> fields = new HashMap<String, List<String>>(){{
                    put("source", new ArrayList<String>(){{
                        add(filePath);
                    }});
                }};


                // Runs on success and on failure alike, hiding the button and deleting the local
                // file, so a failed upload needs a new picture before trying again.
                FutureCallback callback = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        btnSetImage.setVisibility(View.INVISIBLE);
                        if (file != null) {
                            file.delete();
                        }
                    }
                };

                // Sends file as the multipart part named "image", with the fields map, in a PUT to
                // users/<id>.
                NetworkService.multipartRequest("PUT", mContext, "users/" + account.id, file, "image", fields, callback);
                break;
            case R.id.myNotifications:
                startActivity(new Intent(mContext, NotificationsActivity.class));
                break;
            case R.id.rateUs:
                // The market: scheme opens the store app; if no app handles it,
                // ActivityNotFoundException falls back to the web store page for the same package
                // name.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Opens the store as a separate document and task that is kept out of history, so
                // pressing back returns to this app.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                }
                break;
            case R.id.termsAndPolicies:
                Intent goToTerms = new Intent(mContext, TermsActivity.class);
                goToTerms.putExtra("viewing", true);
                startActivity(goToTerms);
                break;
            case R.id.helpCenter:
                Intent goToHelpCenter = new Intent(Intent.ACTION_VIEW, Uri.parse("https://whatup.example/contact"));
                startActivity(goToHelpCenter);
                break;
        }
    }

    /**
     * Positive is Gallery and negative is Camera. The gallery branch only launches the picker, but
     * the camera branch records file and filePath at once, because onActivityResult reads file
     * when the camera returns no data.
     */
    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext);
        myAlertDialog.setTitle("Upload Pictures Option");
        myAlertDialog.setMessage("How do you want to set your picture?");

        myAlertDialog.setPositiveButton("Gallery",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intents.galleryActivity((Activity) mContext);
                    }
                });

        myAlertDialog.setNegativeButton("Camera",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        file = Intents.cameraActivity((Activity) mContext, true);
                        filePath = file.getAbsolutePath();
                    }
                });
        myAlertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Checks only the first grant result; an empty array, as from a cancelled request, does
        // nothing.
        if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // photos permission request
                case Permissions.REQUEST_ACTION_PHOTOS:
                    photosPermissionFuture.run();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera or gallery results with RESULT_OK are handled; any other result leaves file,
        // filePath and bitmap unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // gallery or camera result
        if ((requestCode == Intents.CAMERA_CODE || requestCode == Intents.GALLERY_CODE)
                && resultCode == Activity.RESULT_OK ) {
            Uri selectedImage = null;
            // A gallery pick returns its image as a Uri in data; when data or its Uri is missing,
            // the image is taken to be the camera output held in file.
            if (data != null && data.getData() != null) {
                selectedImage = data.getData();
                filePath = Results.processUriIntoFilepath((Activity)mContext, selectedImage);
            } else {
                // image from Camera
                try {
                    // insertImage copies the photo file into MediaStore and returns the new
                    // entry's content URI as a string.
                    String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), null, null);
                    selectedImage = Uri.parse(url);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // Fallback after running out of memory: the first decode reads only the
                    // bounds, then inSampleSize 8 decodes each side at an eighth, e.g. 4000x3000
                    // becomes 500x375 (1/64 of the pixels), before inserting that bitmap instead.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 8;
                    BitmapFactory.decodeFile(filePath, options);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, null, null);
                    selectedImage = Uri.parse(url);
                }
            }
            // Both branches join here: filePath, the Uri and a 300 by 300 target go to
            // Results.processBitmap, and Util.phoneBitmapToFile turns the result into the file the
            // upload button sends.
            bitmap = Results.processBitmap((Activity)mContext, filePath, selectedImage, 300, 300);
            file = Util.phoneBitmapToFile(filePath, bitmap);
            // Storing the bitmap on the User singleton lets onResume draw it as the circular
            // account picture.
            User.getInstance().image = bitmap;
        }
    }
}
