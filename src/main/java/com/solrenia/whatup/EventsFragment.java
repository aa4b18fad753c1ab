/*
 * Lists events from the server in a scrolling list filtered by the selected categories and friend
 * group, and keeps the user's cached event list in step with the server. onCreateView keeps the
 * pager container, and onStart finds the picker and list inside it. resuming runs from onResume
 * and after each category pick; it registers for "update_events" broadcasts and calls
 * updateEvents. updateEvents merges the server's events into User.events, ordered by start time,
 * starts image downloads and rebuilds the adapter through setAdapter. index and top hold the first
 * visible row and its pixel offset; they are saved before each rebuild, on pause and when the page
 * is hidden, and restored after the rebuild and on resume.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.EventsAdapter;
import com.solrenia.whatup.controls.CategoryPicker;
import com.solrenia.whatup.controls.RemovableItemList;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.EventsService;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;

public class EventsFragment extends BaseFragment {
    CategoryPicker catPicker;
    RemovableItemList eventList;
    ArrayList<Event> events;
    /**
     * The ViewGroup passed to onCreateView; views are found through it, and resuming casts it to
     * ViewPager to read the current page.
     */
    ViewGroup mContainer;
    Context mContext;
    EventsAdapter myEventAdapter;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateEvents();
        }
    };
    /**
     * The first visible row position; paired with top, the pixel offset of that row, to restore
     * scrolling after the adapter is replaced.
     */
    int index = 0;
    int top = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false; the framework attaches the returned layout itself.
        LinearLayout emptyScrollingLayout = (LinearLayout) inflater.inflate(R.layout.events_fragment, container, false);
        this.mContainer = container;
        this.mContext = getActivity();
        return emptyScrollingLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setViews();
        setListeners();
    }

    void setViews() {
        // Lookups go through the container rather than the inflated layout, so they work only once
        // the fragment's view is attached, which is why they run in onStart.
        this.catPicker = (CategoryPicker) this.mContainer.findViewById(R.id.catPickerEvents);
        this.eventList = (RemovableItemList) this.mContainer.findViewById(R.id.recyclerEventList);
        this.eventList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        this.eventList.setHasFixedSize(true);
    }

    void setListeners() {
        // Each category pick reruns resuming, which fetches the events again and rebuilds the
        // filtered list.
        this.catPicker.setBlock(new Runnable() {
            @Override
            public void run() {
                resuming();
            }
        });
        this.eventList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only an ACTION_UP on empty space below the rows, once the list has its adapter,
                // is handled; every path returns false so the list still gets the event.
                if (myEventAdapter == null || eventList.findChildViewUnder(event.getX(), event.getY()) != null || event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // Taps on the right half of the empty area call handlePending, and taps on the
                // left half call hasPendingRemoval and then refresh. For example, at a width of
                // 1080 px, x = 600 goes right.
                if (event.getX() > view.getWidth() / 2) {
                    myEventAdapter.handlePending();
                    return false;
                }
                myEventAdapter.hasPendingRemoval();
                myEventAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    public void setAdapter() {
        // A single selected category named "all" shows every event; any other selection, including
        // several categories, filters through Event.byCategories.
        ArrayList<Category> selectedCategories = Category.getAllSelected();
        if (selectedCategories.size() != 1 || !selectedCategories.get(0).name.equals("all")) {
            this.myEventAdapter = new EventsAdapter(this.mContext, this, Event.byCategories(this.events, selectedCategories));
        } else {
            this.myEventAdapter = new EventsAdapter(this.mContext, this, this.events);
        }
        // The scroll position is captured before the adapter is swapped. For example, a first
        // child top of 40 px with 16 px top padding gives top = 24, which the last line of this
        // method restores.
        this.index = ((LinearLayoutManager) this.eventList.getLayoutManager()).findFirstVisibleItemPosition();
        View v = this.eventList.getChildAt(0);
        this.top = v == null ? 0 : v.getTop() - this.eventList.getPaddingTop();
        this.eventList.setAdapter(this.myEventAdapter);
        this.eventList.setupItemTouchHelper("EventView");
        ((LinearLayoutManager) this.eventList.getLayoutManager()).scrollToPositionWithOffset(this.index, this.top);
    }

    @Override
    public void onResume() {
        super.onResume();
        resuming();
        ((LinearLayoutManager) this.eventList.getLayoutManager()).scrollToPositionWithOffset(this.index, this.top);
    }

    @Override
    public void resuming() {
        PagerFragmentActivity pagerFragmentActivity = (PagerFragmentActivity) getActivity();
        // The activity's action button is hidden only while the pager shows page 0.
        if (((ViewPager) this.mContainer).getCurrentItem() == 0) {
            pagerFragmentActivity.actionButton.setVisibility(View.INVISIBLE);
        }
        this.catPicker.updateColor();
        // mContext is assigned in onCreateView; while it is null, no receiver is registered and
        // nothing is fetched.
        if (this.mContext != null) {
            this.mContext.registerReceiver(this.mMessageReceiver, new IntentFilter("update_events"));
            ((BaseApplication) ((Activity) this.mContext).getApplication()).lookingAtEvents = true;
            updateEvents();
        }
    }

    public void updateEvents() {
        // Collects ids of cached events whose image timestamp changed; each finished download
        // removes its id, and the adapter is rebuilt when none remain.
        final ArrayList<String> eventIdsRemaining = new ArrayList<>();
        JsonObject data = new JsonObject();
        // The distance from EventsService is sent as the "distance" request parameter.
        data.addProperty("distance", new EventsService(BaseApplication.context).getDistance());
        NetworkService.request("GET", this.mContext, "events", data, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    return;
                }
                ArrayList<Event> events = Event.eventsFromJson(result);
                // Starts as a copy of the cached list; changed or new fetched events are inserted
                // into it, and stale cached entries are removed from it.
                ArrayList<Event> newEvents = new ArrayList<>(User.getInstance().events);
                for (Event newEvent : events) {
                    int newIdx = 0;
                    boolean fetched = false;
                    for (Event oldEvent : User.getInstance().events) {
                        if (newEvent.id.equals(oldEvent.id)) {
                            // Same updatedAt: the cached object stays and nothing is inserted;
                            // otherwise the cached copy is removed and the fetched one is placed
                            // by its start time.
                            if (oldEvent.updatedAt.equals(newEvent.updatedAt)) {
                                fetched = true;
                            } else {
                                newEvents.remove(oldEvent);
                            }
                            // A changed image timestamp clears the cached bitmap and copies the
                            // new url, so the download loop below fetches the image again.
                            if (!newEvent.imageUpdatedAt.equals(oldEvent.imageUpdatedAt)) {
                                oldEvent.image = null;
                                oldEvent.imageUpdatedAt = newEvent.imageUpdatedAt;
                                oldEvent.url = newEvent.url;
                                eventIdsRemaining.add(oldEvent.id);
                            }
                        }
                        // Insert after every other event that starts earlier
                        if (!newEvent.id.equals(oldEvent.id) && newEvent.startTime.compareTo(oldEvent.startTime) > 0) {
                            newIdx++;
                        }
                    }
                    // newIdx counts the cached events that start earlier. For example, with cached
                    // starts 9, 11 and 13, a new event at 12 gets newIdx 2 and lands before the 13
                    // entry.
                    if (!fetched) {
                        newEvents.add(newIdx, newEvent);
                    }
                }
                // Drops every cached event that the server no longer returns.
                for (Event oldEvent : User.getInstance().events) {
                    boolean stillExists = false;
                    for (Event fetchedEvent : events) {
                        if (fetchedEvent.id.equals(oldEvent.id)) {
                            stillExists = true;
                            break;
                        }
                    }
                    if (!stillExists) {
                        newEvents.remove(oldEvent);
                    }
                }
                // Replaces the cached list object, and the fragment's events field points at the
                // same new list.
                User.getInstance().events = newEvents;
                EventsFragment.this.events = User.getInstance().events;
                for (final Event event : User.getInstance().events) {
                    // Downloads only events with no bitmap whose url is not the literal "url was
                    // null".
                    if (event.image == null && !event.url.equals("url was null")) {
                        //Either first time download or because needs updating.
                        NetworkService.downloadRequest(mContext, event.url, new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                if (e == null && result != null) {
                                    // The bitmap is stored in cropped form through
                                    // Util.getCroppedBitmap.
                                    event.image = Util.getCroppedBitmap(result, mContext);
                                }
                                // A failed download is no longer pending either.
                                eventIdsRemaining.remove(event.id);
                                // "-1" is added after the rebuild so the set never empties again,
                                // and later downloads do not rebuild. With two pending ids, the
                                // first download to end leaves one, the second triggers setAdapter.
                                if (eventIdsRemaining.size() == 0) {
                                    setAdapter();
                                    eventIdsRemaining.add("-1");
                                }
                            }
                        });
                    }
                }
                // The per-group grouping is recomputed from the full list before any group filter
                // is applied.
                User.getInstance().setEventsByGroup(User.getInstance().events);
                FriendGroup group = FriendGroup.getSelected();
                // With no selected group, or the group named "All", the full list is shown;
                // otherwise it is narrowed with Event.byGroup.
                if (group == null || group.name.compareTo("All") == 0) {
                    setAdapter();
                    return;
                }
                EventsFragment.this.events = Event.byGroup(User.getInstance().events);
                User.getInstance().setEventsByGroup(User.getInstance().events);
                setAdapter();
            }
        });
    }

    /**
     * Saves the scroll position when the pager hides this page; eventList is null until onStart
     * has run, so there is nothing to save before then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && this.eventList != null) {
            this.index = ((LinearLayoutManager) this.eventList.getLayoutManager()).findFirstVisibleItemPosition();
            View v = this.eventList.getChildAt(0);
            this.top = v == null ? 0 : v.getTop() - this.eventList.getPaddingTop();
        }
    }

    @Override
    public void onPause() {
        // Undoes the registration made in resuming and clears the application flag before the
        // scroll position is saved.
        this.mContext.unregisterReceiver(this.mMessageReceiver);
        ((BaseApplication) ((Activity) this.mContext).getApplication()).lookingAtEvents = false;
        this.index = ((LinearLayoutManager) this.eventList.getLayoutManager()).findFirstVisibleItemPosition();
        View v = this.eventList.getChildAt(0);
        this.top = v == null ? 0 : v.getTop() - this.eventList.getPaddingTop();
        super.onPause();
    }
}
