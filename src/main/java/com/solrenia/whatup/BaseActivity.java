/*
 * Loads everything the app needs before its main screens open, then starts the screen chosen by
 * startPagerTutorialTerms. The loading runs as a chain of asynchronous steps. getUserData fetches
 * categories and organizations in parallel, and the later of the two triggers getUserFriends. That
 * leads to updateFriends, which downloads pictures for newly seen friends and then calls
 * updateEvents. updateEvents downloads event pictures and finally starts the chosen screen. Any
 * failed request ends the chain in loadFailed, and the shared Data and User singletons hold what
 * was loaded. The class also stores the access token and login details in the default preferences
 * and offers a SHA-1 hex helper.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.Organization;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.EventsService;
import com.solrenia.whatup.services.FacebookService;
import com.solrenia.whatup.services.NetworkService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	//Base application available to all activities, once created
	public BaseApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached so that subclasses can reach the application without casting getApplication()
		// each time.
		application = (BaseApplication) getApplication();
	}
    
    //Get the app version code
    public static int getAppVersion(Context context) {
        // The own package is looked up, so NameNotFoundException is not expected; it is rethrown
        // unchecked so callers need no try block.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	//Save the current access token in the preferences
    public void saveAccessToken(String accessToken) {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// commit() writes synchronously, so the token is on disk before it is handed on to
		// NetworkService.
		mySharedPreferences.edit().putString("access_token", accessToken).commit();
        //Sustain the token globally from NetworkService for usage in all network requests.
        NetworkService.setToken(accessToken);
	}
	
	/**
	 * Turns each byte into two lowercase hex digits, high half first, so a 20-byte digest gives 40
	 * characters.
	 */
	private static String convertToHex(byte[] data) { 
        StringBuilder buf = new StringBuilder();
        for (byte element : data) {
            // The unsigned shift plus the mask gives the top four bits even for negative bytes,
            // e.g. 0xA3 gives 10.
            int halfbyte = (element >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop runs exactly twice, because two_halfs++ < 1 is true for 0 and false for 1:
            // first the high half, then the low half.
            do { 
                // Values 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f', so 0xA3 gives
                // "a3".
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = element & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
	
    //SHA-1 hash of the text as lowercase hex
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException { 
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 maps each char up to U+00FF to one byte, so the hash depends on that encoding
        // of the text.
        byte[] textb = text.getBytes("iso-8859-1");
        md.update(textb, 0, textb.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash); 
    }
    
    /**
     * Picks the next screen, then loads all user data before starting it. If the terms are not
     * accepted, the terms screen is chosen whatever eventId holds. If they are accepted, an
     * eventId of "0" opens the tutorial. Any other non-null id opens the pager with that id as the
     * "eventId" extra, and null opens the pager with no extra.
     */
    public void startPagerTutorialTerms(String eventId) {

    	Intent intent;

    	if (currentUser().acceptedTerms_b) {
            if (eventId != null && eventId.equals("0")) {
                intent = new Intent(this, TutorialActivity.class);
            } else {
                intent = new Intent(this, PagerFragmentActivity.class);

                if (eventId != null) {
                    intent.putExtra("eventId", eventId);
                }
            }
    	}
    	else {
    		//Perform user terms activity
    		intent = new Intent(this, TermsActivity.class);
    	}

    	// With a null token, getUserFriends skips the Graph request and sends the friends request
    	// without Facebook ids.
    	AccessToken accessToken = null;
    	getUserData(this, accessToken, intent);
    }

    /**
     * Sends the categories and organizations requests together. Each success decrements the shared
     * counter, so the one that finishes second calls getUserFriends, and only once. A failure
     * calls loadFailed without decrementing, so the chain stops there.
     */
    public static void getUserData(final Context context, final AccessToken accessToken, final Intent intent) {
        //Friends are fetched once, after both categories and organizations have arrived
        final int[] pending = {2};

        FutureCallback<JsonObject> catCallback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    ArrayList<Category> categories = Category.categoriesFromJson(result);
                    // A synthetic "all" category with id 0 is put first and preselected, so the
                    // filter starts with nothing excluded.
                    Category c = new Category(0, "all");
                    c.selected = true;
                    categories.add(0, c);

                    // Data is filled only while its list is empty, so reloading does not duplicate
                    // entries.
                    if (Data.getInstance().categories.size() == 0) {
                        for (Category category : categories) {
                            Data.getInstance().categories.add(category);
                        }
                    }
                    if (--pending[0] == 0) getUserFriends(context, accessToken, intent);
                } else {
                    loadFailed(context);
                }
            }
        };
        NetworkService.request("GET", context, "categories", new JsonObject(), catCallback);

        FutureCallback<JsonObject> orgCallback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    ArrayList<Organization> organizations = Organization.organizationsFromJson(result);

                    if (Data.getInstance().organizations.size() == 0)
                    {
                        for (Organization org: organizations)
                        {
                            Data.getInstance().organizations.add(org);
                        }
                    }
                    if (--pending[0] == 0) getUserFriends(context, accessToken, intent);
                } else {
                    loadFailed(context);
                }
            }
        };
        NetworkService.request("GET", context, "organizations", new JsonObject(), orgCallback);
    }

    /**
     * Collects the ids of the user's Facebook friends from the Graph API and passes them to
     * updateFriends as a JSON string such as ["1","2"]. An entry without an "id" is logged and
     * skipped.
     */
    public static void  getUserFriends(final Context context, AccessToken accessToken, final Intent intent) {
        if (accessToken != null) {
            FacebookService.friendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray array, GraphResponse graphResponse) {
                    ArrayList<String> friends = new ArrayList<String>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friend = null;
                        try {
                            friend = array.getJSONObject(i);
                            String friendId = friend.getString("id");
                            friends.add(friendId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    updateFriends(context, new Gson().toJson(friends), intent);
                }
            });
        }
        else {
            updateFriends(context, null, intent);
        }
    }

    /**
     * Posts the known Facebook friend ids to the "friends" endpoint and merges the returned users
     * into User. A friend already in user.friends only has its status updated. Only unseen friends
     * are added and get their picture downloaded. When no new friends remain, updateEvents runs.
     * The response must hold "users" and "friend_groups" arrays.
     */
    public static void updateFriends(final Context context, String friendsString, final Intent intent) {
        final User user = User.getInstance();

        JsonObject params = new JsonObject();
        if (friendsString != null) {
            params.addProperty("friends_fb_ids", friendsString);
        }
        NetworkService.request("POST", context, "friends", params, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    ArrayList<Friend> friends = new ArrayList<Friend>();
                    final ArrayList<Friend> finalFriendList = new ArrayList<Friend>();
                    ArrayList<String> friendsFBIds = new ArrayList<String>();

                    JsonArray friendsJson = result.get("users").getAsJsonArray();

                    for (JsonElement obj : friendsJson) {
                        Friend friend = new Friend();
                        friend.friendFromJson(obj.getAsJsonObject());
                        friends.add(friend);
                        friendsFBIds.add(friend.id);
                    }

                    for (Friend f : friends) {
                        boolean added = false;
                        // A copy is walked so that the loop works on a snapshot of user.friends.
                        ArrayList<Friend> currentFriends = new ArrayList<Friend>(user.friends);

                        for (Friend currentFriend : currentFriends) {
                            if (currentFriend.id.equals(f.id)) {
                                currentFriend.status = f.status;
                                added = true;
                            }
                        }
                        //Add the friend if not already there
                        if (!added)
                            finalFriendList.add(f);
                    }
                    user.addFriends(finalFriendList);

                    ArrayList<FriendGroup> groups = new ArrayList<FriendGroup>();
                    for (JsonElement obj : result.get("friend_groups").getAsJsonArray()) {
                        FriendGroup group = new FriendGroup();
                        group.friendGroupFromJson(obj.getAsJsonObject());
                        groups.add(group);
                    }
                    user.setFriendGroups(groups);

                    if (finalFriendList.size() == 0) {
                        updateEvents(context, intent);
                    } else {
                        // The loop walks a copy because each download callback removes its friend
                        // from finalFriendList.
                        for (final Friend finalNewFriend : new ArrayList<Friend>(finalFriendList)) {
                            if (finalNewFriend.image == null) {
                                FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, Bitmap result) {
                                        if (e == null && result != null) {
                                            finalNewFriend.image = result;
                                        } else {
                                            // A failed or empty download falls back to the bundled
                                            // profile picture, so the friend still counts as done.
                                            finalNewFriend.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
                                        }
                                        finalFriendList.remove(finalNewFriend);
                                        // Whichever download finishes last empties the list and
                                        // moves on to the events step.
                                        if (finalFriendList.size() == 0) {
                                            updateEvents(context, intent);
                                        }
                                    }
                                };
                                NetworkService.downloadRequest(context, finalNewFriend.url, callback);
                            } else {
                                Log.e("mydebug", finalNewFriend.name());
                            }
                        }
                    }
                } else {
                    loadFailed(context);
                }
            }
        });
    }

    /**
     * Requests events within the distance set in EventsService and stores them on the user. It
     * then downloads pictures for events that have no image or have a non-empty source. The chosen
     * screen starts once the last download has ended, and at once if none were needed. For
     * example, three events with two downloads give a counter of 2, and the second completion
     * starts the intent and finishes the calling activity.
     */
    public static void updateEvents(final Context context, final Intent intent) {
        JsonObject params = new JsonObject();
        EventsService eventsService = new EventsService(context);
        params.addProperty("distance", eventsService.getDistance());
        NetworkService.request("GET", context, "events", params, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result) {
                if (e == null) {
                    final ArrayList<Event> events = Event.eventsFromJson(result);
                    currentUser().events = events;
                    //The next screen starts once every picture download has ended
                    final int[] pending = {0};

                    for (int i = 0; i < events.size(); i++) {
                        final Event event = events.get(i);

                        if (event.image == null || !event.source.equals("")) {
                            pending[0]++;
                            FutureCallback<Bitmap> callback = new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e == null && result != null) {
                                        event.image = result;
                                    }
                                    if (--pending[0] == 0) {
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    }
                                }
                            };
                            NetworkService.downloadRequest(context, event.url, callback);
                        }
                    }
                    if (pending[0] == 0) {
                        context.startActivity(intent);
                    }
                    //Make sure that we set the user events according to group if it is not 'All'
                    User.getInstance().setEventsByGroup(events);
                    FriendGroup group = FriendGroup.getSelected();
                    if (group != null && group.name.compareTo("All") != 0) {
                        User.getInstance().setEventsByGroup(Event.byGroup(events));
                    }
                } else {
                    loadFailed(context);
                }

            }
        });
    }

    //Tells the user that their data could not be loaded; the Login screen gives its form back, and
    //the start screen, which has none, hands on to the Login screen
    static void loadFailed(Context context) {
        Toast.makeText(context, "Your data could not be loaded, please try again", Toast.LENGTH_LONG).show();
        if (context instanceof LoginActivity)
            ((LoginActivity) context).loginVisibility(View.VISIBLE);
        else if (context instanceof StartUpActivity) {
            // The incoming "event_id" extra is passed on as "eventId", so the login screen can
            // still open that event.
            context.startActivity(new Intent(context, LoginActivity.class).putExtra("eventId", ((Activity) context).getIntent().getStringExtra("event_id")));
            ((Activity) context).finish();
        }
    }

    /**
     * Keeps the current user's email and the given password in the default preferences; each value
     * is committed on its own.
     */
    public static void saveUser(String password, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Store the email and the password
    	sharedPrefs.edit().putString("email", currentUser().email).commit();
		sharedPrefs.edit().putString("password", password).commit();
    }

    public static User currentUser() {
		return User.getInstance();
	}
    
    /**
     * Wraps the user JSON inside the device registration JSON from BaseApplication and posts it to
     * "users"; the caller's callback gets the server reply.
     */
    public void loginUser(JsonObject userJson, FutureCallback<JsonObject> callback, Context context){
        JsonObject json = ((BaseApplication) getApplication()).registrationJson();
        json.add("user", userJson);
        NetworkService.request("POST", this, "users", json, callback);
	}

	public void logoutUser() {
        //Fetch the application here too, so logging out never depends on onCreate having run
        BaseApplication application = (BaseApplication) getApplication();
        // getApplication() is cast without a check, so this guard only matters if it returns null.
        if (application != null) {
            application.logout();
        }
	}

}
