/*
 * Drives the login screen through a chain of runtime permission requests, then an automatic or
 * manual login by email and password or by Facebook. onResume asks for phone-state permission. Its
 * grant leads to the location check, and a location grant leads to prefsToLogin, which retries a
 * saved password or an existing Facebook token. The email path signs in with Firebase, then posts
 * to the server's authenticate and users endpoints; the Facebook path reads the Graph profile and
 * posts to users. Both paths fill the shared User instance, save the server token and hide the
 * form while working, showing it again when a step fails.
 */
package com.solrenia.whatup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.FacebookService;
import com.solrenia.whatup.services.FirebaseIdService;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen Activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set on the first Facebook login result and cleared only by the declined-permissions dialog's
     * Grant or Skip buttons. While it is set, later results are ignored and prefsToLogin won't
     * start the token login.
     */
    boolean permission_notice = false;
    private LoginButton fbLoginButton;
    /**
     * Receives the activity results forwarded from onActivityResult and routes them to the
     * callback registered on fbLoginButton.
     */
    private CallbackManager callbackManager;

    EditText email, password;
    Button loginButton;
    TextView signup, forgotPassword;

    Context mContext;

    FirebaseIdService firebaseIdService;

    /**
     * Taken from the launching intent's "eventId" extra in prefsToLogin and handed to
     * startPagerTutorialTerms after either login path succeeds; it stays null when the extra was
     * absent.
     */
    String eventId;

    /**
     * Request codes echoed back to onRequestPermissionsResult, which tells the phone and location
     * requests apart by them.
     */
    final int REQUEST_READ_PHONE_STATE = 1;
    final int TAG_CODE_PERMISSION_LOCATION = 2;

    /**
     * Set true when a permission request is issued, so onResume doesn't restart the chain while
     * the system prompt or its denial dialog is up. Only the Go to Settings buttons clear it, so
     * the check runs again on return from settings.
     */
    boolean alertOpen = false;


    //////////////////// Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before setContentView because the layout inflates the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.login_activity);

        mContext = this;

        // Created before setListeners, which registers the Facebook callback on it.
        callbackManager = CallbackManager.Factory.create();

        firebaseIdService = new FirebaseIdService(mContext);
        firebaseIdService.setToken();

        // Views must be looked up before setListeners attaches handlers to them.
        setViews();
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Using integers for permission checking, separate motives for requesting permission

        if (!alertOpen) {
            // Phone-state permission is checked first. The location check runs only once it is
            // granted, and location in turn leads to prefsToLogin.
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                telephonyPermission();
            } else {
                gpsPermission();
            }
        }
    }

    //////////Lifecycle end

    //////////Setup


    void setViews() {
        fbLoginButton = (LoginButton) findViewById(R.id.fbLoginButton);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.loginButton);
        signup = (TextView) findViewById(R.id.signup);
        forgotPassword = (TextView) findViewById(R.id.forgotPassword);
    }

    void setListeners() {

        fbLoginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Holds only the permissions declined in this attempt. Each of the two
                        // known ones adds a line explaining its use; for example, denying just
                        // email gives a single line in the dialog.
                        Set<String> deniedPermissions = loginResult.getRecentlyDeniedPermissions();
                        String declined = "";

                        if (deniedPermissions.contains("email")) {
                            declined += "Email is used as identification for your whatup account.\n";
                        }
                        if (deniedPermissions.contains("user_friends")) {
                            declined += "We would like to show you wich of your FB friends use the app.\n";
                        }

                        // Only a result arriving while the flag is clear is handled. With no
                        // denials the login goes straight on and the flag stays set.
                        if (!permission_notice) {
                            permission_notice = true;
                            if (deniedPermissions.size() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                final AlertDialog.Builder permissions = builder.setTitle("Declined Facebook Permissions")
                                        .setMessage(declined + "\nWe will be missing data, reconsider permissions?")

                                        .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                            // Re-requests the same three permissions. The new
                                            // result comes back through onSuccess, which can act
                                            // on it because the flag is cleared here.
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User clicked Grant, ask for the permissions again
                                                LoginManager.getInstance().logInWithReadPermissions(
                                                        LoginActivity.this,
                                                        Arrays.asList(
                                                                "public_profile", "user_friends", "email"));
                                                permission_notice = false;
                                                dialog.dismiss();
                                            }
                                        });

                                permissions.setNegativeButton("Skip",
                                        new DialogInterface.OnClickListener() {
                                            // Skip goes on with the current token, without the
                                            // declined data.
                                            public void onClick(DialogInterface dialog, int id) {
                                                loginFlow(loginResult.getAccessToken());
                                                permission_notice = false;
                                                dialog.dismiss();
                                            }
                                        });

                                permissions.create().show();
                            } else {
                                loginFlow(loginResult.getAccessToken());
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error bring back the form that the button's click handler
                        // hid.
                        Log.e("mydebug", "cancel");
                        loginVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("mydebug", "error");
                        loginVisibility(View.VISIBLE);
                    }
                });

        fbLoginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The form is hidden during the Facebook attempt and shown again by onCancel,
                // onError or a later failure. When a token is already present, the click logs out
                // instead of signing in.
                loginVisibility(View.INVISIBLE);
                if (AccessToken.getCurrentAccessToken() == null) {
                    LoginManager.getInstance().logInWithReadPermissions(
                            LoginActivity.this,
                            Arrays.asList(
                                    "public_profile", "user_friends", "email"));
                } else {
                    LoginManager.getInstance().logOut();

                }
            }
        });

        // The remaining five views share this activity's onClick, which switches on view id; email
        // and password have no case there.
        loginButton.setOnClickListener(this);
        email.setOnClickListener(this);
        password.setOnClickListener(this);
        signup.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
    }

    //Passing activity results on to the Facebook callback manager.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the registered FacebookCallback would never receive the login
        // outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////// Permissions

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Phone permission granted, so the chain moves on to the location step.
                    gpsPermission();
                } else {
                    // On denial the chain stops. The dialog's only button opens this app's system
                    // settings page and clears alertOpen, so onResume restarts the chain when the
                    // user returns.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle("Phone Permission");
                    dialog.setMessage("Needed to register for app notifications service");
                    dialog.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertOpen = false;
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(i);
                        }
                    });
                    dialog.show();
                }
                break;
            }
            case TAG_CODE_PERMISSION_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A location grant completes the chain and starts the automatic login attempt.
                    prefsToLogin();
                } else {
                    // Same settings route as the phone denial; without location no automatic login
                    // is attempted.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle("Location Permission");
                    dialog.setMessage("Needed for app to find events in your area");
                    dialog.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertOpen = false;
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(i);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    void telephonyPermission() {
        // Set before requesting because the system prompt pauses the activity, and the onResume
        // that follows must not request again.
        alertOpen = true;
        ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.READ_PHONE_STATE},
                REQUEST_READ_PHONE_STATE);
    }

    void gpsPermission() {
        int fineLocation = ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse location is enough. Both are requested only when neither is held.
        if (fineLocation != PackageManager.PERMISSION_GRANTED
                && coarseLocation != PackageManager.PERMISSION_GRANTED) {
            alertOpen = true;
            ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    TAG_CODE_PERMISSION_LOCATION);
        } else {
            prefsToLogin();
        }
    }

    void prefsToLogin(){
        // The saved email goes into the field first because alternateLogin reads the email from
        // that field, not from preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        email.setText(preferences.getString("email", ""));

        // The extra is removed after reading, so a later call, for example on the next resume,
        // keeps the value already taken.
        if (getIntent().hasExtra("eventId")) {
            eventId = getIntent().getStringExtra("eventId");
            getIntent().removeExtra("eventId");
        }

        // A saved password takes priority over a Facebook token, and the form stays hidden while
        // that login runs.
        if (preferences.contains("password")) {
            loginVisibility(View.INVISIBLE);
            alternateLogin(preferences.getString("password", ""));
        } else {

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The token login is skipped while permission_notice is set, so it doesn't run
            // alongside the declined-permissions dialog.
            if (accessToken != null && !permission_notice) {
                loginVisibility(View.INVISIBLE);

                loginFlow(accessToken);
            }
        }
    }


    /////////////////// other

    void loginVisibility(int visibility) {
        // Hides or shows all the sign-in controls together, including the "or" separator and the
        // sign-up wrapper.
        fbLoginButton.setVisibility(visibility);
        findViewById(R.id.or).setVisibility(visibility);
        email.setVisibility(visibility);
        password.setVisibility(visibility);
        loginButton.setVisibility(visibility);
        forgotPassword.setVisibility(visibility);
        findViewById(R.id.signupWrap).setVisibility(visibility);
    }



    /////////////////// Login work

    ////Email


    public void alternateLogin(String passVal){
        // The email comes from the text field, so callers must fill it first; prefsToLogin does so
        // from preferences.
        final String emailVal = email.getText().toString();
        String encrypted = "";

        // If SHA1 throws either exception, a toast is shown and the empty default is kept, and the
        // login continues with it.
        try {
            encrypted = SHA1(passVal);
        } catch (NoSuchAlgorithmException e) {
            Toast.makeText(mContext, "Password could not be encrypted", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(mContext, "Password could not be encrypted", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Copied into a final local so the anonymous callbacks below can capture it.
        final String encryptedPass = encrypted;

        // Handles the reply to the users POST, the last server step. It fills the shared User,
        // saves the token from me.access_token.token and downloads the image at the user's url.
        // The next screen opens only after that image arrives; a failed load shows the form again.
        final FutureCallback<JsonObject> userCallback = new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject jsonResponse) {
                if (e == null) {
                    final User currentUser = User.getInstance();
                    currentUser.userFromJson(jsonResponse.get("me").getAsJsonObject().get("user").getAsJsonObject());
                    saveAccessToken(jsonResponse.get("me").getAsJsonObject().get("access_token").getAsJsonObject().get("token").getAsString());

                    FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e == null && result != null) {
                                currentUser.image = result;

                                // saveUser runs only after the whole chain has succeeded, so the
                                // password later retried by prefsToLogin is one that has worked.
                                saveUser(passVal, mContext);
                                startPagerTutorialTerms(eventId);
                            } else {
                                imageFailed();
                            }
                        }
                    };

                    NetworkService.downloadRequest(mContext, currentUser.url, callback);


                    ((BaseActivity) mContext).application.isLoggedIn = true;
                } else {
                    Toast.makeText(mContext, "Authentication failed. (server)",
                            Toast.LENGTH_LONG).show();
                    loginVisibility(View.VISIBLE);
                }
            }
        };

        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Firebase gets the raw password while the server gets the SHA1 value. The server is
        // contacted only after Firebase accepts the credentials.
        mAuth.signInWithEmailAndPassword(emailVal, passVal)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Read before the success check but used only on the success path, to
                        // attach the Firebase uid.
                        final FirebaseUser firebaseUser = mAuth.getCurrentUser();
                        if (task.isSuccessful()) {


                            // The request body is the application's registration data plus a user
                            // object holding just email and encrypted_password.
                            JsonObject registrationJson = ((BaseApplication) getApplication()).registrationJson();

                            JsonObject userJson = new JsonObject();
                            userJson.addProperty("email", emailVal);
                            userJson.addProperty("encrypted_password", encryptedPass);
                            registrationJson.add("user", userJson);

                            // Handles the authenticate reply. The token and user fields are taken
                            // from its "me" object, then the user is posted to users, and
                            // userCallback finishes the login.
                            FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject jsonResponse) {
                                    if (e == null) {

                                        saveAccessToken(jsonResponse.get("me").getAsJsonObject().get("access_token").getAsJsonObject().get("token").getAsString());
                                        User user = User.getInstance();
                                        user.userFromJson(jsonResponse.get("me").getAsJsonObject().get("user").getAsJsonObject());

                                        JsonObject registrationJson = ((BaseApplication) getApplication()).registrationJson();
                                        JsonObject userJson = user.userToJson();
                                        // The Firebase uid is sent as firebase_token only once the
                                        // Firebase account's email is verified; otherwise the
                                        // field is left out.
                                        if (firebaseUser.isEmailVerified()) {
                                            userJson.addProperty("firebase_token", firebaseUser.getUid());
                                        }
                                        registrationJson.add("user", userJson);
                                        NetworkService.request("POST", mContext, "users", registrationJson, userCallback);


                                    } else {
                                        Toast.makeText(mContext, "Authentication failed. (server)",
                                                Toast.LENGTH_LONG).show();
                                        // A failure at either the server or the Firebase step
                                        // clears both fields and shows the form again for a new
                                        // attempt.
                                        email.setText("");
                                        password.setText("");
                                        email.clearFocus();

                                        loginVisibility(View.VISIBLE);
                                    }
                                }
                            };

                            NetworkService.request("POST", mContext, "authenticate", registrationJson, callback);
                        } else {

                            // If sign in fails, display a message to the user.
                            Toast.makeText(mContext, "Authentication failed. (firebase)",
                                    Toast.LENGTH_LONG).show();
                            email.setText("");
                            password.setText("");
                            email.clearFocus();

                            loginVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    ////Facebook

    //Facebook Login Flow

    public void loginFlow(final AccessToken accessToken) {

        // Asks the Graph API for the profile behind the token. The server user starts with empty
        // names and a placeholder email built from the user id; for example, id 12345 gives
        // no_email@12345.
        FacebookService.meRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        JsonObject user = new JsonObject();
                        user.addProperty("user_id", accessToken.getUserId());
                        user.addProperty("first_name", "");
                        user.addProperty("last_name", "");
                        user.addProperty("email", "no_email@" + accessToken.getUserId());

                        if (object != null) {
                            try {
                                // Fields are read in order and getString throws on a missing key.
                                // A profile without email therefore keeps both names and the
                                // placeholder email, and this partial user is still posted.
                                user.addProperty("first_name", object.getString("first_name"));
                                user.addProperty("last_name", object.getString("last_name"));
                                user.addProperty("email", object.getString("email"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            loginFbSuccess(user, accessToken.getUserId());
                        } else {
                            // With no profile object returned, no server login is made and the
                            // form comes back.
                            loginVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    /**
     * Posts the Facebook user to the server's users endpoint, with the Facebook user id sent under
     * fb_token. It then loads a profile image before opening the next screen.
     */
    public void loginFbSuccess(JsonObject userJson, String fbToken) {

        JsonObject registrationJson = ((BaseApplication) getApplication()).registrationJson();
        registrationJson.add("user", userJson);
        registrationJson.addProperty("fb_token", fbToken);

        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonResponse) {
                if (e == null) {
                    final User currentUser = User.getInstance();
                    currentUser.userFromJson(jsonResponse.get("me").getAsJsonObject().get("user").getAsJsonObject());
                    saveAccessToken(jsonResponse.get("me").getAsJsonObject().get("access_token").getAsJsonObject().get("token").getAsString());

                    // A user with no stored picture gets the Facebook profile picture at 150 by
                    // 150, fetched by userName, which is then uploaded to the server. Otherwise
                    // the stored url is downloaded.
                    if (currentUser.url == null) {
                        FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e == null && result != null) {
                                    currentUser.image = result;
                                    // The multipart upload names the file fb.jpg, both in the
                                    // source property and in the file written by
                                    // Util.downloadedBitmapToFile.
                                    HashMap<String, List<String>> safeProps = new HashMap<String, List<String>>() {{
                                        put("source", new ArrayList<String>() {{
                                            add("fb.jpg");
                                        }});
                                    }};
                                    // The upload reply is ignored, and the next screen opens
                                    // without waiting for it.
                                    FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {

                                        }
                                    };

                                    NetworkService.multipartRequest("PUT", mContext, "users/" + currentUser.id, Util.downloadedBitmapToFile("fb.jpg", result, mContext), "image", safeProps, callback);

                                    startPagerTutorialTerms(eventId);
                                } else {
                                    imageFailed();
                                }
                            }
                        };

                        NetworkService.imageRequest(mContext, "https://graph.facebook.com/" + currentUser.userName + "/picture?width=150&height=150", callback);
                    } else {
                        FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e == null && result != null) {
                                    currentUser.image = result;
                                    startPagerTutorialTerms(eventId);
                                } else {
                                    imageFailed();
                                }
                            }
                        };

                        NetworkService.downloadRequest(mContext, currentUser.url, callback);
                    }


                    ((BaseActivity) mContext).application.isLoggedIn = true;
                } else {
                    Toast.makeText(mContext, "Authentication failed. (server)",
                            Toast.LENGTH_LONG).show();
                    loginVisibility(View.VISIBLE);
                }
            }
        };

        // A failure here shows the form again; on success, an image must load before the next
        // screen opens.
        NetworkService.request("POST", this, "users", registrationJson, callback);
    }

    //The profile picture did not come: the form comes back for another try
    void imageFailed() {
        Toast.makeText(mContext, "Your picture could not be loaded, please try again", Toast.LENGTH_LONG).show();
        loginVisibility(View.VISIBLE);
    }

    ////////////// Listeners

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginButton:
                // Login starts only when both fields are non-empty; otherwise the click does
                // nothing.
                if (password.getText().toString().length() != 0 && email.getText().toString().length() != 0) {
                    loginVisibility(View.INVISIBLE);
                    alternateLogin(password.getText().toString());
                }
                break;
            case R.id.signup:
                startActivity(new Intent(mContext, SignUpActivity.class));
                break;
            case R.id.forgotPassword:
                // Asks for an address in a dialog and has Firebase send a password reset email to
                // it. The outcome is reported only with a toast.
                AlertDialog.Builder popup = new AlertDialog.Builder(mContext);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                popup.setView(input);
                popup.setTitle("Forgotten Password Form")
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Log.e("mydebug", input.getText().toString());

                                FirebaseAuth auth = FirebaseAuth.getInstance();
                                auth.sendPasswordResetEmail(input.getText().toString())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.isSuccessful()) {

                                                    Toast.makeText(mContext, "Password Reset email has been sent", Toast.LENGTH_SHORT).show();
                                                } else {

                                                    Toast.makeText(mContext, "Password Reset email error", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Nothing to do here: the dialog's buttons close it on their own.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                popup.show();

                break;
        }
    }
}
