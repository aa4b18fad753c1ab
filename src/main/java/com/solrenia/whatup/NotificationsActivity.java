/*
 * Shows the user's notifications in a swipe-to-remove list. Each time the screen resumes, it looks
 * up the list view, requests the notifications over the network and, once the reply arrives,
 * stores them on the shared User instance and builds the adapter and layout. It also attaches a
 * touch listener that settles pending removals when a finger lifts over empty space. The adapter
 * field stays null until a first reply succeeds, and the touch listener checks for that before
 * using it.
 */
package com.solrenia.whatup;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.NotificationsAdapter;
import com.solrenia.whatup.controls.RemovableItemList;
import com.solrenia.whatup.models.Notification;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.util.ArrayList;

public class NotificationsActivity extends BaseActivity {

    RemovableItemList lvNotifications;
    NotificationsAdapter notificationsAdapter;
    /**
     * Kept so the anonymous callbacks below can reach the activity as a Context.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        this.mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so returning to the screen fetches
        // the notifications again and rebuilds the adapter; setViews must come first because the
        // other two use lvNotifications.
        setViews();
        setAdapter();
        setListeners();
    }

    void setViews(){
        lvNotifications = (RemovableItemList)findViewById(R.id.notificationsList);
    }

    void setAdapter(){
        lvNotifications.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int i = recyclerView.computeVerticalScrollOffset();
                if(i == 0){
                    recyclerView.findChildViewUnder(i, 0);
                }
            }
        });

        NetworkService.request("GET", NotificationsActivity.this, "notifications", new JsonObject(),
            new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jres) {
                    // On a failed request any earlier adapter stays in place and only a short
                    // message is shown.
                    if (e != null) {
                        Toast.makeText(mContext, "Notifications could not be loaded, please try again", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The parsed list replaces the one on the shared User, so other code reading
                    // it sees this reply.
                    User.getInstance().notifications = Notification.notificationsFromJson(jres);
                    if(User.getInstance().notifications.size() > 0){
                        notificationsAdapter = new NotificationsAdapter(mContext, User.getInstance().notifications);
                    } else {
                        // placeholder entry shown when there are no notifications
                        notificationsAdapter = new NotificationsAdapter(mContext, new ArrayList<Notification>(){
                            {
                                add(new Notification(0,"",""));
                            }
                        });
                    }
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
                    lvNotifications.setAdapter(notificationsAdapter);
                    lvNotifications.setLayoutManager(layoutManager);
                    lvNotifications.setupItemTouchHelper("NotificationViewHolder");
                    // With a cache size of zero no off-screen rows are kept aside, so rows
                    // scrolled back into view are bound again from the adapter.
                    lvNotifications.setItemViewCacheSize(0);
                    notificationsAdapter.notifyDataSetChanged();
                }
            });
    }

    void setListeners(){
        lvNotifications.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Until the list has come there is nothing to remove or redraw.
                if(notificationsAdapter != null && lvNotifications.findChildViewUnder(event.getX(), event.getY()) == null){
                    // Only the finger lifting counts, and half the view's width picks the action:
                    // on a 1080-pixel-wide list a release at x = 700 is past 540 and calls
                    // handlePending, while x = 300 takes the other branch.
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        if(event.getX() > v.getWidth()/2){
                            notificationsAdapter.handlePending();
                        } else {
                            notificationsAdapter.hasPendingRemoval();
                            notificationsAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Returning false leaves the event to the list, so scrolling and item swipes still
                // work.
                return false;
            }
        });
    }
}
