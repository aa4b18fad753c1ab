/*
 * Collects a new account's picture, user name, email, first and last names and password, checks
 * them on the device and against the server, then registers the account. When the user name or
 * email field loses focus, its value is posted to check_uniqueness, and an error reply clears the
 * field; an email must also match a simple pattern before it is sent. Tapping the picture asks for
 * photo permission and then offers gallery or camera; onActivityResult turns the returned image
 * into a processed bitmap, a file and a round preview. The create button posts the user to the
 * server, creates the Firebase account with the same email and password, asks for a verification
 * email, and after the dialog's Ok uploads the picture with a PUT before finishing.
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
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.FirebaseIdService;
import com.solrenia.whatup.services.Intents;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Permissions;
import com.solrenia.whatup.services.Results;
import com.solrenia.whatup.services.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click and focus listener, so onClick and onFocusChange switch on the
 * view id to tell the sources apart.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    ImageView profile;
    EditText username, email, firstname, lastname, password, confirm;
    Button create;
    Context mContext;
    /**
     * Image file shared by three steps: the camera branch of startDialog sets it, onActivityResult
     * replaces it with the processed bitmap's file, and the PUT upload in createUser sends it. It
     * is null until a picture is taken or chosen.
     */
    File file;
    /**
     * Deferred action handed to Permissions.askPhotos; onRequestPermissionsResult also runs it
     * when the photos request is granted, which opens the picture source dialog.
     */
    Runnable photosPermissionFuture = new Runnable() {
        @Override
        public void run() {
            startDialog();
        }
    };
    /**
     * Path of the captured or chosen image. The camera branch sets it before capture, and the
     * gallery branch sets it from the result Uri; it is read when decoding and sent as the
     * "source" upload parameter.
     */
    String filePath = "";
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
        mContext = this;

        setViews();
        setListeners();
    }

    public void setViews() {
        profile = (ImageView) findViewById(R.id.profile_pic);
        username = (EditText) findViewById(R.id.user_name);
        email = (EditText) findViewById(R.id.email);
        firstname = (EditText) findViewById(R.id.first_name);
        lastname = (EditText) findViewById(R.id.last_name);
        password = (EditText) findViewById(R.id.password);
        confirm = (EditText) findViewById(R.id.password_confirm);
        create = (Button) findViewById(R.id.createButton);
    }

    public void setListeners() {
        username.setOnFocusChangeListener(this);
        email.setOnFocusChangeListener(this);
        profile.setOnClickListener(this);
        create.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_pic:
                Permissions.askPhotos((Activity) mContext, photosPermissionFuture);
                break;
            case R.id.createButton:
                EditText[] et = {username, email, firstname, lastname, password, confirm};
                // Creation needs all six fields non-empty and a drawable in the profile view,
                // which onActivityResult supplies once a picture is set.
                if (et[0].getText().length() > 0 && et[1].getText().length() > 0 && et[2].getText().length() > 0 && et[3].getText().length() > 0 && et[4].getText().length() > 0 && et[5].getText().length() > 0 && profile.getDrawable() != null) {
                    // compareTo returns 0 only for identical strings. On a mismatch only the
                    // confirm field is cleared and flashed, so the password stays typed.
                    if (password.getText().toString().compareTo(confirm.getText().toString()) == 0)
                        createUser();
                    else {
                        Toast.makeText(mContext, "Confirm field did not match password", Toast.LENGTH_SHORT).show();
                        confirm.setText("");
                        errorTransition(confirm, R.drawable.validation_error_transition);
                    }
                } else {
                    // Every empty field, and the picture if it is missing, flashes at once, so the
                    // user sees all gaps in one pass.
                    if (profile.getDrawable() == null)
                        errorTransition(profile, R.drawable.image_error_transition);
                    for (EditText e : et) {
                        if (e.getText().length() == 0)
                            errorTransition(e, R.drawable.validation_error_transition);
                    }
                }
                break;
        }
    }

    /**
     * Replaces the view's background with the given TransitionDrawable, starts it forward over
     * 1000 ms, then calls reverseTransition over 1100 ms so the highlight fades back. The
     * transition drawable stays as the background afterwards.
     */
    void errorTransition(View item, int resource_file) {
        TransitionDrawable transition = (TransitionDrawable) mContext.getResources().getDrawable(resource_file);
        item.setBackgroundDrawable(transition);
        transition.startTransition(1000);
        transition.reverseTransition(1100);
    }

    /**
     * Builds the body from the application's registrationJson with a nested "user" object. It then
     * chains async steps: the POST to users, Firebase account creation, and the verification
     * email. The picture upload runs only when the user presses Ok in the final dialog.
     */
    void createUser() {
        FirebaseIdService firebaseIdService = new FirebaseIdService(mContext);
        firebaseIdService.setToken();
        // These values are final because the nested callbacks read them after this method has
        // returned.
        final String emailVal = email.getText().toString();
        final String passVal = password.getText().toString();

        JsonObject body = ((BaseApplication) getApplication()).registrationJson();
        final JsonObject userJson = new JsonObject();
        userJson.addProperty("email", emailVal);
        userJson.addProperty("user_id", username.getText().toString());
        userJson.addProperty("first_name", firstname.getText().toString());
        userJson.addProperty("last_name", lastname.getText().toString());
        // If SHA1 throws either exception, the stack trace is printed and the user object goes out
        // without encrypted_password; the request is still sent.
        try {
            userJson.addProperty("encrypted_password", SHA1(passVal));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        body.add("user", userJson);

        // e is null only when the POST succeeded. result then holds "me" with "user" and
        // "access_token.token", both read later in the Ok handler.
        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result) {
                if (e == null) {
                    final FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    // Firebase receives the plain password while the server body holds the SHA1
                    // value. Passing the activity scopes the listener to this activity's
                    // lifecycle.
                    mAuth.createUserWithEmailAndPassword(emailVal, passVal)
                            .addOnCompleteListener((Activity) mContext, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    // The builder gets its Ok action first but is shown only after
                                    // the verification email attempt, on either outcome.
                                    final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mContext);
                                    myAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final User u = new User();
                                            // The parsed user supplies the id for the upload path.
                                            // The access token is saved before the PUT so that
                                            // request can use it.
                                            u.userFromJson(result.get("me").getAsJsonObject().get("user").getAsJsonObject());
                                            saveAccessToken(result.get("me").getAsJsonObject().get("access_token").getAsJsonObject().get("token").getAsString());
                                            // Double-brace initialisation creates an anonymous
                                            // HashMap holding one "source" entry, a list with
                                            // filePath.
                                            HashMap<String, List<String>> params = new HashMap<String, List<String>>() {{
                                                put("source", new ArrayList<String>() {{
                                                    add(filePath);
                                                }});
                                            }};
                                            FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                                @Override
                                                public void onCompleted(Exception e, JsonObject result) {
                                                    // finish runs whatever the upload's outcome, so a
                                                    // failed picture upload still closes the sign-up
                                                    // screen.
                                                    finish();
                                                }
                                            };
                                            // Multipart PUT to users/<id> with the file under the
                                            // "image" part; for an id of 42 the path is users/42.
                                            NetworkService.multipartRequest("PUT", mContext, "users/" + u.id, file, "image", params, callback);
                                        }
                                    });
                                    // If Firebase creation fails, only a toast appears and no
                                    // dialog opens, so the picture upload is never reached, though
                                    // the server POST already succeeded.
                                    if (task.isSuccessful()) {
                                        mAuth.getCurrentUser().sendEmailVerification()
                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            myAlertDialog.setTitle("Account Created!");
                                                            myAlertDialog.setMessage("Verification message has been sent, click on the link in the email to verify your account and get full access to Whatup!");
                                                            myAlertDialog.show();
                                                        } else {
                                                            // If the verification email fails, the dialog still
                                                            // opens without the message, so the Ok upload path
                                                            // stays reachable.
                                                            Toast.makeText(mContext, "There was an error sending the verification email!", Toast.LENGTH_LONG).show();
                                                            myAlertDialog.setTitle("Account Created!");
                                                            myAlertDialog.show();
                                                        }
                                                    }
                                                });
                                    } else
                                        Toast.makeText(mContext, "There was an error creating the account!", Toast.LENGTH_LONG).show();
                                }
                            });
                } else
                    Toast.makeText(mContext, "There was an error creating the account!", Toast.LENGTH_LONG).show();
            }
        };
        NetworkService.request("POST", mContext, "users", body, callback);
    }

    /**
     * Offers the two picture sources. The camera branch stores the returned file and its path here
     * because a camera result may come back with no data Uri; onActivityResult then reads file
     * instead.
     */
    private void startDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload Pictures Option");
        builder.setMessage("How do you want to set your picture?");
        builder.setPositiveButton("Gallery",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intents.galleryActivity((Activity) mContext);
                    }
                });

        builder.setNegativeButton("Camera",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        file = Intents.cameraActivity((Activity) mContext, false);
                        filePath = file.getAbsolutePath();
                    }
                });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked, and only the photos request code opens the
        // dialog; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == Permissions.REQUEST_ACTION_PHOTOS) {
                photosPermissionFuture.run();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both sources share one handler, and a result other than RESULT_OK is ignored.
        if ((requestCode == Intents.CAMERA_CODE || requestCode == Intents.GALLERY_CODE) && resultCode == RESULT_OK) {
            Uri targetUri = null;
            // A gallery result carries a Uri that is turned into a path. Otherwise the camera file
            // is inserted into the media store to obtain a Uri.
            if (data != null && data.getData() != null) {
                targetUri = data.getData();
                filePath = Results.processUriIntoFilepath(this, targetUri);
            } else {
                try {
                    targetUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), file.getAbsolutePath(), null, null));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 8;
                    BitmapFactory.decodeFile(filePath, options);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    targetUri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null));
                }
            }
            // The image is processed at 300 by 300 and written back to a file, so the upload sends
            // the processed image rather than the original. The preview is made round using half
            // the view's width.
            bitmap = Results.processBitmap(this, filePath, targetUri, 300, 300);
            file = Util.bitmapToFile(filePath, bitmap);
            profile.setImageBitmap(Util.circle(bitmap, mContext, profile.getWidth() / 2));
            // Clearing the background removes any error transition left there by errorTransition.
            profile.setBackground(null);
        }
    }

    /**
     * Acts only when a field loses focus with text in it. The user name and email get a uniqueness
     * POST, and an error reply clears the field, flashes it and shows a toast.
     */
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            EditText field = (EditText) view;
            FutureCallback<JsonObject> callback = null;
            boolean valid = true;
            if (field.getText().toString().length() > 0) {
                JsonObject body = new JsonObject();
                switch (view.getId()) {
                    case R.id.user_name:
                        body.addProperty("unique_field", "user_id");
                        callback = new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    ((EditText) view).setText("");
                                    errorTransition(view, R.drawable.validation_error_transition);
                                    Toast.makeText(mContext, "That user name is already taken", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        break;
                    case R.id.email:
                        body.addProperty("unique_field", "email");
                        callback = new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    ((EditText) view).setText("");
                                    errorTransition(view, R.drawable.validation_error_transition);
                                    Toast.makeText(mContext, "That email is already taken", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        Pattern p = Pattern.compile(".+@.+\\..+", Pattern.DOTALL);
                        Matcher m = p.matcher(field.getText().toString());
                        valid = m.matches();
                        break;
                    default:
                        break;
                }
                // An invalid email skips the server check entirely. valid stays true for the user
                // name, so only an email can reach the else branch and its email message.
                if (valid) {
                    body.addProperty("unique_value", field.getText().toString());
                    NetworkService.request("POST", mContext, "check_uniqueness", body, callback);
                } else {
                    Toast.makeText(mContext, "That was not a proper email address", Toast.LENGTH_SHORT).show();
                    field.setText("");
                    errorTransition(view, R.drawable.validation_error_transition);
                }
            }
        }
    }
}
