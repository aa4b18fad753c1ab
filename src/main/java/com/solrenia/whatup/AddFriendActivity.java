/*
 * Adds a friend by user name and links the user's Facebook account. Facebook login results reach
 * onActivityResult, which forwards them to callbackManager and so to the callback registered in
 * setListeners. If any permissions were declined, that callback offers to ask again. Otherwise, or
 * after Skip, fbConnect runs a Graph "me" request and then POSTs the token and user name to users.
 * On success the returned fb_id is saved on the current user and the connect button is swapped for
 * the friends button, the same swap onResume makes when fbId is already set. The add button POSTs
 * the typed user name to add_friend and closes the screen on success.
 */
package com.solrenia.whatup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.services.FacebookService;
import com.solrenia.whatup.services.FirebaseIdService;
import com.solrenia.whatup.services.NetworkService;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {

    Context mContext;
    private LoginButton connectButton;
    private CallbackManager callbackManager;
    EditText username;
    Button connectFriends, add;
    TextView error;
    boolean permission_notice = false;

    FirebaseIdService firebaseIdService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_activity);

        mContext = this;
        // Must exist before setListeners registers the login callback with it, and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        firebaseIdService = new FirebaseIdService(mContext);
        firebaseIdService.setToken();

        setViews();
        setListeners();

    }


    @Override
    public void onResume() {
        super.onResume();

        // A non-null fbId means the account is already linked; a null fbId leaves both buttons as
        // the layout or an earlier swap set them.
        if (currentUser().fbId != null) {
            connectButton.setVisibility(View.INVISIBLE);
            connectFriends.setVisibility(View.VISIBLE);
        }
    }

    public void setViews() {
        connectButton = (LoginButton) this.findViewById(R.id.fbConnectButton);
        connectFriends = (Button) this.findViewById(R.id.fbFriendsButton);
        username = (EditText) this.findViewById(R.id.user_name);
        add = (Button) this.findViewById(R.id.add_button);
        error = (TextView) this.findViewById(R.id.error);
    }

    public void setListeners() {
        // Callback registration
        connectButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // Lists permissions declined during this login. Email and user_friends each add
                // one explanation line, e.g. declining only user_friends gives one line; any other
                // declined permission still shows the dialog but adds no text.
                Set<String> denied = loginResult.getRecentlyDeniedPermissions();

                String message = "";

                if (denied.contains("email")) {
                    message += "Email is used as identification for your whatup account.\n";
                }
                if (denied.contains("user_friends")) {
                    message += "We would like to show you wich of your FB friends use the app.\n";
                }

                if (denied.size() > 0) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle("Declined Facebook Permissions")
                            .setMessage(message+ "\nWe will be missing data, reconsider permissions?")
                            .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Grant restarts login with the same three permissions, and
                                    // its result returns through this same callback.
                                    LoginManager.getInstance().logInWithReadPermissions(AddFriendActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Skip links the account with the token as granted, accepting
                                    // the declined permissions.
                                    fbConnect(loginResult.getAccessToken());
                                    dialog.dismiss();
                                }
                            }).create();
                    dialog.show();

                } else {
                    fbConnect(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {
                Log.e("mydebug", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("mydebug", "error");
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Toggles: with no current token it starts a login, otherwise it logs out of
                    // Facebook.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        LoginManager.getInstance().logInWithReadPermissions(AddFriendActivity.this, Arrays.asList("public_profile", "user_friends", "email"));
                    }
                    else {
                        LoginManager.getInstance().logOut();
                    }
            }
        });
        connectFriends.setOnClickListener(this);
        username.setOnClickListener(this);
        add.setOnClickListener(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the FacebookCallback registered in setListeners never receives
        // the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void fbConnect(final AccessToken accessToken) {
        // The POST is sent only after the Graph request completes, and it is built from the access
        // token and the current user name, not from the Graph reply.
        FacebookService.meRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The application's registration JSON is the base, with the token and current user
                // name nested under "user".
                JsonObject json = ((BaseApplication)getApplication()).registrationJson();
                JsonObject userJson = new JsonObject();
                userJson.addProperty("fb_token", accessToken.getToken());
                userJson.addProperty("user_id", BaseActivity.currentUser().userName);
                json.add("user", userJson);

                FutureCallback callback = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            // Expects a reply shaped as me.user.fb_id.
                            BaseActivity.currentUser().fbId = result.get("me").getAsJsonObject().get("user").getAsJsonObject().get("fb_id").getAsString();

                            connectButton.setVisibility(View.INVISIBLE);
                            connectFriends.setVisibility(View.VISIBLE);
                        } else {
                            error.setVisibility(View.VISIBLE);
                            // Logging out clears the current token, so the next tap on the connect
                            // button starts a fresh login.
                            LoginManager.getInstance().logOut();
                        }
                    }
                };
                NetworkService.request("POST", mContext, "users", json, callback);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button:
                JsonObject user = new JsonObject();
                // The typed text is sent as is, including an empty string.
                user.addProperty("new_friend_username", username.getText().toString());
                FutureCallback callback = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Toast.makeText(mContext, "Friend was successfully added", Toast.LENGTH_SHORT).show();
                            // Closes the screen only on success; on failure the activity stays
                            // open.
                            finish();
                        } else {
                            // Any request error shows this same not-found message.
                            Toast.makeText(mContext, "That userName was not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                NetworkService.request("POST", mContext, "add_friend", user, callback);
                break;
        }
    }
}
