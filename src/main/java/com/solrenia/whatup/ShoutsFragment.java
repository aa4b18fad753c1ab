/*
 * Shows shouts for the user's events, fetched from the server and merged into the shared list in
 * User.getInstance().current_shouts. updateShouts sends a GET request. Its callback drops shouts
 * already held by id, loads their images, optionally prunes shouts missing from the latest pull,
 * sorts, applies the selected friend group and rebuilds the list through setAdapter, which also
 * applies the category filter. resuming runs on resume and on a category change: it points the
 * pager's action button at ShoutCreateActivity and reloads with pruning. The scroll position is
 * saved in index and top when the page is hidden or paused, and restored on the next rebuild.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.ShoutsAdapter;
import com.solrenia.whatup.controls.CategoryPicker;
import com.solrenia.whatup.controls.RemovableItemList;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.Shout;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShoutsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    Context mContext;
    RemovableItemList shoutList;
    ShoutsAdapter shoutsAdapter;
    /**
     * Parent passed to onCreateView; views are found through it and it is cast to ViewPager to
     * read the current page.
     */
    ViewGroup mContainer;
    ArrayList<String> inRange;
    PagerFragmentActivity pagerActivity;
    CategoryPicker catPicker;
    File file;
    /**
     * Saved first visible position and its pixel offset, restored by setAdapter unless more shouts
     * were just pulled.
     */
    int index = 0, top = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout mainView = (RelativeLayout) inflater.inflate(R.layout.shouts_fragment, container, false);
        mContainer = container;
        mContext = getActivity();
        inRange = Event.getInRange((Activity) mContext);
        // The first load keeps existing shouts; resuming later reloads with pruning.
        updateShouts(0, false);
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are found through mContainer rather than the inflated view, which is why lookup
        // waits for onStart.
        setViews();
        setListeners();
    }

    private void setViews() {
        shoutList = (RemovableItemList) mContainer.findViewById(R.id.recyclerShoutList);
        catPicker = (CategoryPicker) mContainer.findViewById(R.id.catPicker);
    }

    private void setListeners() {
        // Releasing a tap where no item lies acts on pending swipe removals: on the right half
        // handlePending runs, on the left half hasPendingRemoval is called and the list redrawn.
        // Returning false lets the list still handle every touch.
        shoutList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shoutList.findChildViewUnder(event.getX(), event.getY()) == null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getX() > v.getWidth() / 2) {
                            shoutsAdapter.handlePending();
                        } else {
                            shoutsAdapter.hasPendingRemoval();
                            shoutsAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return false;
            }
        });
        // A category change runs the whole resuming path, so shouts are refetched and refiltered.
        catPicker.setBlock(new Runnable() {
            @Override
            public void run() {
                resuming();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        resuming();
    }

    /**
     * Runs on each resume and category change, so the action button and its action are set up
     * again every time.
     */
    @Override
    public void resuming() {
        pagerActivity = (PagerFragmentActivity) getActivity();
        pagerActivity.actionButton.setText("");
        ViewGroup.LayoutParams layoutParams = pagerActivity.actionButton.getLayoutParams();
        // Width is 35 dp in pixels, e.g. 70 px at density 2.0; the cast drops any fraction.
        layoutParams.width = (int) (35 * getResources().getDisplayMetrics().density);
        pagerActivity.actionButton.setLayoutParams(layoutParams);
        pagerActivity.actionButton.setBackgroundResource(R.drawable.edit_icon);

        inRange = Event.getInRange((Activity) mContext);
        // The button is shown only when the pager is on page 1; it is not hidden here otherwise.
        if (((ViewPager) mContainer).getCurrentItem() == 1) {
            pagerActivity.actionButton.setVisibility(View.VISIBLE);
        }
        Log.e("mydebug", "actionButton visible in shouts frag");
        pagerActivity.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // inRange is refreshed on every resume, so this checks the events in range at that
                // time.
                if (inRange.size() > 0) {
                    startActivity(new Intent(mContext, ShoutCreateActivity.class));
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle("You are not in range of any events to shout in").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
                    alertDialog.show();
                }
            }
        });
        catPicker.updateColor();
        // Reloading from the start with clean_old drops shouts the server no longer returns.
        updateShouts(0, true);
    }

    /**
     * A last_id of 0 asks for the first page and sends no last_id; a positive one asks for more
     * and makes setAdapter scroll to the end. Requests from here never delete file.
     */
    public void updateShouts(int last_id, boolean clean_old) {
        JsonObject params = new JsonObject();
        if (last_id != 0) {
            params.addProperty("last_id", last_id);
        }
        NetworkService.request("GET", mContext, "shouts", params, shoutCallback(last_id, false, clean_old));
    }

    /**
     * The request's arguments are captured in the returned handler; delete_file decides whether
     * file is removed after merging.
     */
    public FutureCallback<JsonObject> shoutCallback(final int last_id, final boolean delete_file, final boolean clean_old) {
        return new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, final JsonObject result) {
                if (e == null) {
                    // Remove dupes from shouts
                    ArrayList<Shout> shouts = Shout.shoutsFromJson(result);
                    // Received shouts whose id is already held are dropped, so newShouts keeps
                    // only unseen ones.
                    ArrayList<Shout> newShouts = new ArrayList<>(shouts);
                    for (Shout ts : User.getInstance().current_shouts) {
                        for (Shout st : shouts) {
                            if (ts.id == st.id) {
                                newShouts.remove(st);
                            }
                        }
                    }
                    // tempShouts tracks image loads still pending. Shouts without a url leave it
                    // at once, and when the last image request returns setAdapter runs again so
                    // the images appear.
                    final ArrayList<Shout> tempShouts = new ArrayList<>(newShouts);
                    for (final Shout shout : new ArrayList<>(newShouts)) {
                        if (shout.url.length() == 0) {
                            tempShouts.remove(shout);
                            continue;
                        }
                        NetworkService.imageRequest(mContext, shout.url,
                                new FutureCallback<Bitmap>() {
                                    @Override
                                    public void onCompleted(Exception e, final Bitmap result) {
                                        tempShouts.remove(shout);
                                        if (e == null
                                                && result != null) {
                                            shout.image = new BitmapDrawable(result);
                                        }
                                        if (tempShouts.size() == 0) {
                                            setAdapter(last_id);
                                        }
                                    }
                                }
                        );
                    }
                    // New shouts join the shared list before any image arrives, so the first
                    // rebuild below shows them without images.
                    User.getInstance().current_shouts.addAll(newShouts);
                    // A held shout survives only if its id is in this response; held ids 3, 5, 8
                    // plus a pull of 5, 8, 9 become 3, 5, 8, 9 above, then 5, 8, 9 here.
                    if (clean_old) {
                        // Remove shouts that are not in the latest pull
                        for (Shout check : new ArrayList<>(User.getInstance().current_shouts)) {
                            boolean remove = true;
                            for (Shout sync : shouts) {
                                if (check.id == sync.id) {
                                    remove = false;
                                    break;
                                }
                            }
                            if (remove) {
                                User.getInstance().current_shouts.remove(check);
                            }
                        }
                    }

                    // Tutorial shouts come first, then higher ids. For example, ids 5 and 7 give 2,
                    // so 5 sorts after 7.
                    Collections.sort(User.getInstance().current_shouts, new Comparator<Shout>() {
                        @Override
                        public int compare(Shout shout, Shout t1) {
                            if (shout.eventName.equals("tutorial") != t1.eventName.equals("tutorial"))
                                return t1.eventName.equals("tutorial") ? 1 : -1;
                            return t1.id - shout.id;
                        }
                    });

                    if (file != null && delete_file) {
                        file.delete();
                        file = null;
                    }
                    // Events are regrouped too; with no group selected or the one named All every
                    // shout is used, otherwise Shout.byGroup filters them.
                    User.getInstance().setEventsByGroup(User.getInstance().events);
                    FriendGroup group = FriendGroup.getSelected();
                    if (group == null || group.name.equals("All")) {
                        User.getInstance().setShoutsByGroup(User.getInstance().current_shouts);
                    } else {
                        ArrayList<Shout> listByGroup = Shout.byGroup(User.getInstance().current_shouts);
                        User.getInstance().setShoutsByGroup(listByGroup);
                    }
                    setAdapter(last_id);
                } else {
                    Toast.makeText(mContext, "Shouts could not be loaded, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void setAdapter() {
        setAdapter(0);
    }

    /**
     * Builds a new adapter, layout manager and touch helper on every call. With shouts held the
     * footer invites pulling more; with none it reports no shouts, or no events when inRange is
     * empty.
     */
    public void setAdapter(int last_id) {
        String defaultText = "Click here to pull more shouts";
        if (User.getInstance().current_shouts.size() == 0) {
            defaultText = "There are no Shouts in range";

            if (inRange.size() == 0) {
                defaultText = "No Events in range to Shout in";
            }
        }
        ArrayList<Category> catList = Category.getAllSelected();
        // A selection of only the category all shows every grouped shout; anything else goes
        // through Shout.byCategories.
        if (catList.size() == 1 && catList.get(0).name.equals("all")) {
            shoutsAdapter = new ShoutsAdapter(mContext, this, User.getInstance().shouts_by_group, defaultText);
        } else {
            shoutsAdapter = new ShoutsAdapter(mContext, this, Shout.byCategories(User.getInstance().shouts_by_group, catList), defaultText);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        shoutList.setAdapter(shoutsAdapter);
        shoutList.setLayoutManager(mLayoutManager);
        shoutList.setupItemTouchHelper("ShoutViewHolder");
        // With no cache of off-screen item views, rows are rebound whenever they scroll back in.
        shoutList.setItemViewCacheSize(0);
        // After pulling more, the list jumps to its last item; otherwise the saved position and
        // offset are restored.
        if (last_id > 0) {
            shoutList.scrollToPosition(shoutsAdapter.getItemCount() - 1);
        } else {
            mLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.getId();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser
                && shoutList != null
                && shoutList.getLayoutManager() != null) {
            // When the page is swiped away, the first visible row and its offset below the top
            // padding are saved; a child top of 40 px with 16 px padding stores 24.
            index = ((LinearLayoutManager) shoutList.getLayoutManager()).findFirstVisibleItemPosition();
            View view = shoutList.getChildAt(0);
            top = (view != null) ?
                    (view.getTop() - shoutList.getPaddingTop()) : 0;
        }
    }

    @Override
    public void onPause() {
        // Saves the position the same way before pausing, since onResume rebuilds the list and
        // restores it.
        if (shoutList != null
                && shoutList.getLayoutManager() != null) {
            index = ((LinearLayoutManager) shoutList.getLayoutManager()).findFirstVisibleItemPosition();
            View view = shoutList.getChildAt(0);
            top = (view != null) ?
                    (view.getTop() - shoutList.getPaddingTop()) : 0;
        }
        super.onPause();
    }
}
