/*
 * Shows one cached event's details and offers a menu of actions for it whose contents the server
 * decides. onCreate finds the event by id in either the user's events or my_events list, depending
 * on which extra arrived. Each onResume binds and fills the views and registers a receiver that
 * closes the screen on an "event_deleted" broadcast; onPause unregisters it. Tapping the action
 * button asks the server for the RSVP, follow and notify state, then builds an ActionSheet whose
 * titles depend on creator(), the public flag, the user's role and the creator id.
 * onOtherButtonClick re-applies the same conditions to turn the clicked index into a map, edit,
 * delete, leave, RSVP, follow or notification action.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Organization;
import com.solrenia.whatup.models.Topic;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;


public class EventViewActivity extends BaseFragmentActivity implements View.OnClickListener,
        ActionSheet.ActionSheetListener {
    TextView category;
    TextView description;
    /**
     * Set once in onCreate from the intent extra; the rest of the screen reads this object, and
     * the delete and leave callbacks remove this same instance from the cached lists.
     */
    Event event;
    Button eventAction;
    ImageView eventImage;
    TextView location;
    Context mContext;
    TextView name;
    TextView organization;
    TextView time;

    /**
     * Closes the screen when an "event_deleted" broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_view_activity);
        this.mContext = this;
        // "eventId" is looked up in User.events and "myEventId" in User.my_events; eventEdit picks
        // between these same two extra names.
        if (getIntent().hasExtra("eventId")) {
            this.event = Event.getById(User.getInstance().events, getIntent().getStringExtra("eventId"));
        } else if (getIntent().hasExtra("myEventId")) {
            this.event = Event.getById(User.getInstance().my_events, getIntent().getStringExtra("myEventId"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with the unregister in onPause, so no broadcast
        // arrives while the screen is paused.
        this.mContext.registerReceiver(this.mMessageReceiver, new IntentFilter("event_deleted"));
        // setViews must run first because it assigns the view fields that the setText calls below
        // and setListeners use.
        setViews();
        setListeners();
        this.name.setText(this.event.name);
        this.location.setText(this.event.location);
        // Index 0 and index 1 of each returned array are joined into one line shaped like "a b - c
        // d", with the start pair before the dash and the end pair after it.
        String[] start = Util.utcToDateAndTime(this.event.startTime, this.mContext);
        String[] end = Util.utcToDateAndTime(this.event.endAt, this.mContext);
        this.time.setText(start[0] + " " + start[1] + " - " + end[0] + " " + end[1]);
        this.description.setText(this.event.details);
        Category cat = Category.findById(this.event.categoryId);
        // The topic is looked up inside the category found by categoryId, so the label reads
        // "category - topic".
        this.category.setText(cat.name + " - " + Topic.findById(cat, this.event.topicId).name);
    }

    /**
     * When the event has a cached bitmap, it is shown; otherwise the image view keeps a fixed
     * height as a placeholder.
     */
    public void setViews() {
        this.eventAction = (Button) findViewById(R.id.eventActions);
        this.eventImage = (ImageView) findViewById(R.id.eventImage);
        if (this.event.image != null) {
            this.eventImage.setImageBitmap(this.event.image);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.eventImage.getLayoutParams();
            // 300 dp, for example 825 px at density 2.75.
            params.height = (int) (getResources().getDisplayMetrics().density * 300);
            this.eventImage.setLayoutParams(params);
        }
        this.name = (TextView) findViewById(R.id.event_name);
        this.location = (TextView) findViewById(R.id.location);
        this.time = (TextView) findViewById(R.id.eventTime);
        this.description = (TextView) findViewById(R.id.event_description);
        this.description.setMovementMethod(new ScrollingMovementMethod());
        this.category = (TextView) findViewById(R.id.category);
        this.organization = (TextView) findViewById(R.id.organization);
        // The organization label is switched to visible only for a non-empty organizationName;
        // otherwise it keeps the visibility set in the layout.
        if (this.event.organizationName.length() > 0) {
            this.organization.setVisibility(View.VISIBLE);
            this.organization.setText(this.event.organizationName);
        }
    }

    /**
     * For a "User" creator type, compares the current user's id with createdById; for any other
     * type, returns true as soon as some organization in Data matches. The id is turned into a
     * string for the match, so id 12 matches createdById "12".
     */
    boolean creator() {
        if (this.event.createdByType.equals("User")) {
            return User.getInstance().id.equals(this.event.createdById);
        }
        for (Organization organization : Data.getInstance().organizations) {
            if (this.event.createdById.equals(organization.id + "")) {
                return true;
            }
        }
        return false;
    }

    public void setListeners() {
        // The builder is made once per setListeners call and reused on every tap; its titles are
        // set again before each show, so the menu reflects the latest server answer.
        final ActionSheet.Builder actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager()).setListener(this);
        this.eventAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each label names what a tap would do next: rsvp true gives "Un-RSVP", follow
                // false gives "Follow".
                FutureCallback<JsonObject> onCheckAction = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Toast.makeText(mContext, "The event's actions could not be loaded, please try again", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String followPrefix;
                        String notifyState;
                        boolean rsvp = result.get("rsvp").getAsBoolean();
                        String rsvpLabel = (rsvp ? "Un-" : "") + "RSVP";
                        boolean following = result.get("follow").getAsBoolean();
                        if (following) {
                            followPrefix = "Un-";
                        } else {
                            followPrefix = "";
                        }
                        String followLabel = followPrefix + "Follow";
                        boolean notify = result.get("notify").getAsBoolean();
                        // The label states the setting a tap would switch to, so notify true reads
                        // "Notifications: Off".
                        if (notify) {
                            notifyState = "Off";
                        } else {
                            notifyState = "On";
                        }
                        String notification = "Notifications: " + notifyState;
                        User user = User.getInstance();
                        // The title order chosen here must match the index handling in
                        // onOtherButtonClick, with "Map" always at index 0; reordering titles in
                        // one place without the other runs the wrong action.
                        if (creator()) {
                            actionSheet.setOtherButtonTitles("Map", "Edit", "Delete");
                        } else if (event.public_b) {
                            if (user.role.equals("Admin")) {
                                if (event.createdById.equals("75")) {
                                    actionSheet.setOtherButtonTitles("Map", rsvpLabel, "Edit", "Delete");
                                } else {
                                    actionSheet.setOtherButtonTitles("Map", followLabel, rsvpLabel, "Edit", "Delete");
                                }
                            } else if (event.createdById.equals("75")) {
                                actionSheet.setOtherButtonTitles("Map", rsvpLabel);
                            } else {
                                actionSheet.setOtherButtonTitles("Map", followLabel, rsvpLabel);
                            }
                        } else if (user.role.equals("Admin")) {
                            actionSheet.setOtherButtonTitles("Map", notification, "Edit", "Leave", "Delete");
                        } else {
                            actionSheet.setOtherButtonTitles("Map", notification, "Leave");
                        }
                        // Cancel is set apart from the other titles, so it takes no index in the
                        // 0-based list that onOtherButtonClick receives.
                        actionSheet.setCancelableOnTouchOutside(true).setCancelButtonTitle("Cancel").show();
                    }
                };
                // A PUT with an empty body; the menu opens only once the server has answered.
                NetworkService.request("PUT", mContext, "events/" + event.id + "/check_action", new JsonObject(), onCheckAction);
            }
        });
    }

    /**
     * Dismissing the menu needs no extra handling.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    /**
     * index is the position in the title list built in setListeners, and each case re-checks the
     * same conditions to find the action at that position. Example: an admin viewing a public
     * event whose createdById is not "75" sees Map, Follow, RSVP, Edit, Delete, so index 3 runs
     * eventEdit and index 4 runs eventDelete.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        User user = User.getInstance();
        switch (index) {
            case 0:
                eventMap();
                return;
            case 1:
                if (creator()) {
                    eventEdit();
                    return;
                } else if (this.event.public_b) {
                    if (this.event.createdById.equals("75")) {
                        eventRsvp();
                        return;
                    } else {
                        eventFollow();
                        return;
                    }
                } else {
                    eventNotification();
                    return;
                }
            case 2:
                if (creator()) {
                    eventDelete();
                    return;
                } else if (this.event.public_b) {
                    if (this.event.createdById.equals("75")) {
                        eventEdit();
                        return;
                    } else {
                        eventRsvp();
                        return;
                    }
                } else if (user.role.equals("Admin")) {
                    eventEdit();
                    return;
                } else {
                    eventLeave();
                    return;
                }
            // A creator's menu has only three entries, so this case is reached only for
            // non-creators.
            case 3:
                if (this.event.public_b) {
                    if (this.event.createdById.equals("75")) {
                        eventDelete();
                        return;
                    } else {
                        eventEdit();
                        return;
                    }
                } else {
                    eventLeave();
                    return;
                }
            case 4:
                eventDelete();
                return;
            default:
                return;
        }
    }

    /**
     * Asks for confirmation first; on a successful DELETE the event is dropped from the cached
     * lists and the screen closes.
     */
    void eventDelete() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Event Deletion").setMessage("Are you sure you want to proceed?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FutureCallback<JsonObject> onDelete = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            // Removed from both cached lists because either one may hold the
                            // event, depending on how the screen was opened.
                            User.getInstance().events.remove(event);
                            User.getInstance().my_events.remove(event);
                            ((Activity) mContext).finish();
                        }
                    }
                };
                NetworkService.request("DELETE", mContext, "events/" + event.id, new JsonObject(), onDelete);
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Asks for confirmation, then sends a PUT to the leave endpoint; on success, it drops the
     * event from User.events only and closes the screen.
     */
    void eventLeave() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Leave Event").setMessage("Are you sure you want to proceed?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FutureCallback<JsonObject> onLeave = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            User.getInstance().events.remove(event);
                            ((Activity) mContext).finish();
                        }
                    }
                };
                NetworkService.request("PUT", mContext, "events/" + event.id + "/leave", new JsonObject(), onLeave);
            }
        }).setNegativeButton("No", null).show();
    }

    void eventMap() {
        // Latitude and longitude strings go into the URI as they are, while the location text is
        // URI-encoded as the search query.
        Uri gmmIntentUri = Uri.parse("geo:" + this.event.latitude + "," + this.event.longitude + "?q=" + Uri.encode(this.event.location));
        // Coordinates of "200.0" make the map search by location text alone from 0,0.
        if (this.event.latitude.equals("200.0") && this.event.longitude.equals("200.0")) {
            gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(this.event.location));
        }
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * The server toggles the RSVP, and its "action" field says which way it went; any other value,
     * or an error, shows no message.
     */
    void eventRsvp() {
        NetworkService.request("PUT", this.mContext, "events/" + this.event.id + "/rsvp", new JsonObject(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    if (result.get("action").getAsString().equals("rsvp")) {
                        Toast.makeText(mContext, "RSVP successful", Toast.LENGTH_SHORT).show();
                    } else if (result.get("action").getAsString().equals("un-rsvp")) {
                        Toast.makeText(mContext, "Un-RSVP successful", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Toggles following the event's creator and shows the result in a dialog that closes on its
     * own after a delay.
     */
    void eventFollow() {
        NetworkService.request("PUT", this.mContext, "events/" + this.event.id + "/follow_creator", new JsonObject(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                String statusMessage;
                if (e != null) {
                    return;
                }
                if (result.getAsJsonObject().get("followed").getAsBoolean()) {
                    statusMessage = "Now following ";
                } else {
                    statusMessage = "No longer following ";
                }
                final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("Public Event Creator").setMessage(statusMessage + result.getAsJsonObject().get("creator_name").getAsString()).create();
                dialog.show();
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                };
                // If the user dismisses the dialog first, the pending runnable is removed, so it
                // does not run later against a closed dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        handler.removeCallbacks(runnable);
                    }
                });
                // 600 ms after showing, the runnable dismisses the dialog if it is still open.
                handler.postDelayed(runnable, 600);
            }
        });
    }

    /**
     * Chooses the extra name by whether the event is in User.events, falling back to "myEventId",
     * using the same two names that onCreate here reads. When the edit screen returns, onResume
     * fills the views again.
     */
    void eventEdit() {
        String id_name = "eventId";
        if (Event.getById(User.getInstance().events, this.event.id) == null) {
            id_name = "myEventId";
        }
        Intent i = new Intent(this.mContext, EventEditActivity.class).putExtra(id_name, this.event.id);
        startActivityForResult(i, 0);
    }

    void eventNotification() {
        NetworkService.request("PUT", this.mContext, "events/" + this.event.id + "/notify", new JsonObject(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The local notify_b flag is flipped whenever the request completes, whether or
                // not e is set.
                event.notify_b = !event.notify_b;
            }
        });
    }

    /**
     * Only logs the class of the clicked view; the action button has its own listener set in
     * setListeners.
     */
    @Override
    public void onClick(View view) {
        Log.e("mydebug", view.getClass().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mContext.unregisterReceiver(this.mMessageReceiver);
    }
}
