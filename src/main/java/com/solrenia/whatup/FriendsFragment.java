/*
 * Shows the user's own status header and the friend list on one ViewPager page, and keeps friends'
 * statuses current. Each onResume sets up the pager's action button when page 2 is showing,
 * registers one receiver for two broadcasts, then fills the header, rebuilds the adapter and
 * refreshes friends. refreshFriends collects Facebook friend ids when a Facebook token exists and
 * posts them to the server; the reply updates statuses in the list. onPause unregisters the
 * receiver and clears the application's lookingAtFriends flag.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.FriendListAdapter;
import com.solrenia.whatup.controls.FriendListView;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.Status;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.FacebookService;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsFragment extends BaseFragment implements View.OnClickListener {

    Context mContext;
    TextView tvUserName, tvUserStatus;
    ImageView ivUserImage, ivFriendGroups;
    FriendListView lvFriendList;
    FriendListAdapter friendListAdapter = null;
    /**
     * resuming casts this container to ViewPager, so the fragment must sit directly in one.
     */
    ViewGroup mContainer;
    FriendGroup activeGroup;
    FriendsFragment mFragment;
    User currentUser;
    int index, top;
    boolean created;
    PagerFragmentActivity pagerActivity;
    public CallbackManager callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout llFriendsFrag = (LinearLayout) inflater.inflate(R.layout.friends_fragment, container, false);

        mContainer = container;
        mContext = getActivity();
        mFragment = this;

        currentUser = User.getInstance();
        created = true;

        // Receives the activity results that onActivityResult forwards.
        callbackManager = CallbackManager.Factory.create();

        setViews(llFriendsFrag);

        return llFriendsFrag;
    }

    private void setViews(View llFriendsFrag) {
        lvFriendList = (FriendListView) llFriendsFrag.findViewById(R.id.friendsList);
        tvUserName = (TextView) llFriendsFrag.findViewById(R.id.userName);
        tvUserStatus = (TextView) llFriendsFrag.findViewById(R.id.userStatus);
        ivUserImage = (ImageView) llFriendsFrag.findViewById(R.id.userImage);
        ivFriendGroups = (ImageView) llFriendsFrag.findViewById(R.id.friendGroups);
        tvUserStatus.setOnClickListener(this);
        ivFriendGroups.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resuming();
    }

    @Override
    public void resuming() {
        pagerActivity = (PagerFragmentActivity) getActivity();
        ViewPager vp = (ViewPager) mContainer;
        // The action button is set up only when page index 2 is the current page.
        if (vp.getCurrentItem() == 2) {
            pagerActivity.actionButton.setText("");
            ViewGroup.LayoutParams lp = pagerActivity.actionButton.getLayoutParams();
            // 35 density-independent pixels converted to pixels: at density 2.0 the button is 70
            // px wide.
            lp.width = (int) (35f * getResources().getDisplayMetrics().density);
            pagerActivity.actionButton.setLayoutParams(lp);
            pagerActivity.actionButton.setBackgroundResource(R.drawable.add_friends_icon);
            pagerActivity.actionButton.setVisibility(View.VISIBLE);
            Log.e("mydebug", "actionButton visible in friends frag");
            pagerActivity.setAction(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FacebookService.inviteFbFriends((Activity) mContext);
                }
            });
        }

        // Both actions share one receiver; the single unregisterReceiver in onPause removes both
        // filters.
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("update_friends"));
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("update_status_ups"));

        if (currentUser.image != null) {
            ivUserImage.setImageBitmap(currentUser.image);
        }

        ((BaseApplication) ((Activity) mContext).getApplication()).lookingAtFriends = true;
        finishViewLoad();
    }

    /**
     * setAdapter rebuilds the list before refreshFriends, whose reply then updates the new
     * adapter's entries.
     */
    public void finishViewLoad() {
        setValues();
        setAdapter();
        refreshFriends();
    }

    private void setValues() {
        if (currentUser != null) {
            // "no status set yet" is the text of an unset status, and the header then prompts the
            // user by first name.
            if (Status.getInstance().text.equals("no status set yet")) {
                tvUserName.setText(currentUser.firstName + ", what do you want to do?");
                tvUserStatus.setText(mContext.getString(R.string.no_status));
            } else {
                tvUserStatus.setText(Status.getInstance().text);

                // Topic 0 leaves the name line empty; a topic id with no matching category leaves
                // the previous text in place.
                if (Status.getInstance().topicId == 0) {
                    tvUserName.setText("");
                } else {
                    Category c = Category.findById(Status.getInstance().topicId);
                    if (c != null) {
                        tvUserName.setText(currentUser.firstName + " is interested in " + c.name);
                    }
                }
            }

            // The colour follows the status's ups count through Util.getStatusColor.
            tvUserStatus.setTextColor(Util.getStatusColor(Status.getInstance().ups));
        }
    }

    @Override
    public void setAdapter() {
        if (mContext != null) {
            activeGroup = FriendGroup.getSelected();
            ArrayList<Friend> friends = currentUser.friends;
            // Each call makes a new adapter over the friends sorted by name, and postGetFriends
            // later edits that adapter's list.
            friendListAdapter = new FriendListAdapter(mContext, this, Friend.sortByName(friends));
            lvFriendList.setAdapter(friendListAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userStatus:
                Intent intent = new Intent(mContext, StatusCreateActivity.class);
                startActivity(intent);
                break;
            case R.id.friendGroups:
                startActivity(new Intent(mContext, FriendGroupsActivity.class));
                break;
            default:
                break;
        }
    }

    public void refreshFriends() {
        final JsonObject jsonBody = new JsonObject();
        // Without a Facebook token the request goes out with an empty body.
        if(AccessToken.getCurrentAccessToken() != null) {
            GraphRequest.GraphJSONArrayCallback callback = new GraphRequest.GraphJSONArrayCallback() {
                @Override
                public void onCompleted(JSONArray array, GraphResponse response) {
                    // When the Graph request yields no array, no server request is sent at all.
                    if (array == null) {
                        return;
                    }
                    ArrayList<String> fbIds = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // An entry without an "id" is skipped after its stack trace is
                            // printed.
                            fbIds.add(array.getJSONObject(i).getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Gson gson = new Gson();
                    // The id list is sent as one JSON-encoded string property, such as ["1","2"],
                    // not as an array.
                    jsonBody.addProperty("friends_fb_ids", gson.toJson(fbIds));

                    postGetFriends(jsonBody);
                }
            };
            FacebookService.friendsRequest(AccessToken.getCurrentAccessToken(), callback);
        } else {
            postGetFriends(jsonBody);
        }
    }

    void postGetFriends(JsonObject body){
        FutureCallback<JsonObject> cb = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A reply without a "status" key carries the user list; a "status" of "failure"
                // logs the user out instead.
                if (e == null && !result.has("status")) {
                    for (JsonElement je : result.get("users").getAsJsonArray()) {
                        Friend parsedUser = new Friend();
                        parsedUser.friendFromJson(je.getAsJsonObject());

                        // only the status of already listed friends is refreshed
                        for (Friend existingFriend : friendListAdapter.list) {
                            // Each parsed user is compared by id with every listed friend, and
                            // every match takes the new status.
                            if (existingFriend.id.equals(parsedUser.id)) {
                                existingFriend.status = parsedUser.status;
                            }
                        }
                    }
                    friendListAdapter.notifyDataSetChanged();
                    // Redraws rows, since only status fields inside existing objects changed.
                    lvFriendList.invalidateViews();
                } else if (result != null && result.get("status").getAsString().equals("failure")) {
                    ((BaseApplication) ((Activity) mContext).getApplication()).logout();
                    // The new task clears the back stack, so back does not return here after
                    // logout.
                    startActivity(new Intent(mContext, StartUpActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            }
        };
        NetworkService.request("POST",mContext,"friends",body,cb);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than update_friends is handled as update_status_ups.
            if (intent.getAction().toString().equals("update_friends")) {
                refreshFriends();
            } else {
                // Only a broadcast about the user's own status recolours the header; ups arrives
                // as a string extra and is parsed as an int.
                if (Status.getInstance().id.equals(intent.getStringExtra("status_id"))) {
                    tvUserStatus.setTextColor(Util.getStatusColor(Integer.parseInt(intent.getStringExtra("ups").toString())));
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the SMS activity are not passed to the Facebook callback manager; all
        // others are.
        if(requestCode == FacebookService.SMS_ACTIVITY){
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both registrations made in resuming, and the flag below goes back to false while
        // the list is off screen.
        mContext.unregisterReceiver(mMessageReceiver);
        ((BaseApplication) ((Activity) mContext).getApplication()).lookingAtFriends = false;
    }
}
