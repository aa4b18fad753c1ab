/*
 * Hosts the app's main screen: a pager with four fragment pages (events, shouts, friends, account)
 * under a row of five tab overlays, where the middle overlay opens event creation instead of a
 * page. Page and tab indices differ by one past the middle, so the overlay click handler and
 * onPageSelected convert between them, and selectTab shows or hides overlays to mark the chosen
 * tab. currentFragment tracks the selected page so activity results, permission results and
 * removal broadcasts reach it. While resumed, a broadcast receiver puts notification text in a
 * banner, and an intent carrying an event id switches to the events page and opens that event.
 */
package com.solrenia.whatup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrenia.whatup.adapters.PagerAdapter;
import com.solrenia.whatup.controls.ViewPagerNoScroll;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Status;
import com.solrenia.whatup.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PagerFragmentActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener{
	private PagerAdapter mPagerAdapter;
    ViewPagerNoScroll pager;
    BaseFragment currentFragment;
    String eventId;
    /**
     * Set to the most recently created instance in onCreate and handed out by getInstance.
     */
    static PagerFragmentActivity singleton;
    RelativeLayout eventsTab, shoutsTab, actionTab, friendsTab, accountTab, eventsOverlay, shoutsOverlay, actionOverlay, friendsOverlay, accountOverlay;
    /**
     * Indexed by tab position 0 to 4, in the same order as titles, not by pager page.
     */
    RelativeLayout [] overlays;
    TextView banner;
    TextView title;
    Button actionButton;
    /**
     * The empty third title belongs to the action tab, which has no page.
     */
    String [] titles = {"Events", "Shouts", "", "Friends", "Account"};
    /**
     * Index 1, the shouts page, is shown first; tab and page indices agree for positions below 2.
     */
    int tabStart = 1;
    User currentUser;
    Context mContext;
    /**
     * Friend names already announced for the current status, used to count interest in the banner;
     * names are only ever added.
     */
    public ArrayList<String> interested = new ArrayList<String>();

    public static PagerFragmentActivity getInstance(){
		return singleton;
	}
	
	public static void setInstance(PagerFragmentActivity singleton_){
		singleton = singleton_;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pager_activity);
        setInstance(this);
        mContext = this;
        currentUser = User.getInstance();
        // Must follow setContentView, since initialisePaging looks up views from that layout.
        initialisePaging();
    }

    public void setAction(View.OnClickListener listener){
        actionButton.setOnClickListener(listener);
    }

    private void initialisePaging() {
        title = (TextView)findViewById(R.id.title);
        actionButton = (Button)findViewById(R.id.actionButton);

        eventsTab = (RelativeLayout)findViewById(R.id.eventsTab);
        shoutsTab = (RelativeLayout)findViewById(R.id.shoutsTab);
        actionTab = (RelativeLayout)findViewById(R.id.actionTab);
        friendsTab = (RelativeLayout)findViewById(R.id.friendsTab);
        accountTab = (RelativeLayout)findViewById(R.id.accountTab);

        accountOverlay = (RelativeLayout) findViewById(R.id.accountOverlay);
        friendsOverlay = (RelativeLayout) findViewById(R.id.friendsOverlay);
        actionOverlay = (RelativeLayout) findViewById(R.id.actionOverlay);
        eventsOverlay = (RelativeLayout) findViewById(R.id.eventsOverlay);
        shoutsOverlay = (RelativeLayout) findViewById(R.id.shoutsOverlay);

        overlays = new RelativeLayout[]{eventsOverlay, shoutsOverlay, actionOverlay, friendsOverlay, accountOverlay};

        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, EventsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ShoutsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, FriendsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, AccountFragment.class.getName()));

        mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);

        pager = (ViewPagerNoScroll)super.findViewById(R.id.viewpager);
        pager.setAdapter(mPagerAdapter);

        // Hides the shouts overlay to match the starting tab, as selectTab would.
        shoutsOverlay.setVisibility(View.INVISIBLE);

        pager.setCurrentItem(tabStart);
        // The fragments list order is the page order, so tabStart picks the shouts fragment here.
        currentFragment = (BaseFragment) ((PagerAdapter) pager.getAdapter()).getFragments().get(tabStart);
        title.setText(titles[tabStart]);

        Log.e("mydebug", "initialisePaging");

        for(final RelativeLayout rl:overlays){
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps a tab index to a page: tabs 0 and 1 open the same-numbered page, tab 2
                    // starts EventCreateActivity, and later tabs go to the page one lower, e.g.
                    // the account overlay at 4 selects page 3; calling onPageSelected updates the
                    // title, overlays and current fragment along with the pager.
                    for (int i = 0; i < overlays.length; i++) {
                        if (overlays[i] == v && i < 2) {
                            pager.setCurrentItem(i);
                            onPageSelected(i);
                        }

                        // the action tab opens event creation; tabs after it are shifted by one page
                        if (overlays[i] == v && i == 2) {
                            startActivity(new Intent(mContext, EventCreateActivity.class));
                        } else if (overlays[i] == v && i > 2) {
                            pager.setCurrentItem(i - 1);
                            onPageSelected(i - 1);
                        }
                    }
                }
            });
        }

        pager.beginFakeDrag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("mydebug", "onResume");

        // Checked on every resume as well as in onNewIntent, so an event id in the launching
        // intent is handled once the activity is visible.
        setEventId(this.getIntent());
        // The same receiver is registered for each of the five actions; onReceive tells them apart
        // by action, and onPause unregisters it.
        mContext.registerReceiver(mMessageReceiver,    new IntentFilter("removal_notification"));
        mContext.registerReceiver(mMessageReceiver,    new IntentFilter("follow_notification"));
        mContext.registerReceiver(mMessageReceiver,    new IntentFilter("rsvp_notification"));
        mContext.registerReceiver(mMessageReceiver,    new IntentFilter("interest_notification"));
        mContext.registerReceiver(mMessageReceiver,    new IntentFilter("update_messages"));

        banner = (TextView)findViewById(R.id.banner);
        banner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for events before the lift keeps this gesture coming to the
                // banner; on ACTION_UP the banner hides and the touch is released.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    banner.setVisibility(View.INVISIBLE);
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setEventId(intent);
    }

    void setEventId(Intent intent){
        if(intent.hasExtra("eventId")) {
            eventId = intent.getStringExtra("eventId");
            // Removing the extra stops a later onResume on the same intent from opening the event
            // again.
            intent.removeExtra("eventId");
            Log.e("mydebug", "setEventId");
            pager.setCurrentItem(0);
            title.setText(titles[0]);
            selectTab(overlays[0]);

            // Public events open in the event view, other events in their chat.
            if(Event.findById(User.getInstance().events, eventId).public_b){
                startActivity(new Intent(mContext, EventViewActivity.class).putExtra("eventId", eventId));
            } else {
                startActivity(new Intent(mContext, EventChatActivity.class).putExtra("eventId", eventId));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {
        // position is a pager page index here; it is shifted only after the fragment lookup, so
        // the fragment list is indexed by page.
        currentFragment = (BaseFragment) ((PagerAdapter) pager.getAdapter()).getFragments().get(position);
        if(currentFragment != null)currentFragment.resuming();
        // skip the action tab, which has no page
        if(position>1){position++;}
        // For example, page 2, the friends page, becomes tab 3, so overlay 3 is hidden and the
        // title reads Friends.
        selectTab(overlays[position]);
        title.setText(titles[position]);
    }

    void selectTab(RelativeLayout view){
        // Falls back to tabStart when the view is not one of the overlays; for the action tab at 2
        // nothing changes, so the current tab stays marked.
        int pos = tabStart;
        for(int i = 0; i < overlays.length; i++){
            if(overlays[i]==view){pos = i;}
        }
        if(pos != 2) {
            for(RelativeLayout it : overlays){
                // Exactly the chosen tab's overlay is hidden and every other one is shown.
                it.setVisibility(it == view? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        mContext.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the fragment last recorded as current, which is the one that started the
        // request if the page has not changed since.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().toString().equals("follow_notification")){
                banner.setText(intent.getStringExtra("organization_name").toString()+" posted a new event,\n check out what it's about: "+intent.getStringExtra("event_name").toString());
                banner.setVisibility(View.VISIBLE);
            } else if(intent.getAction().toString().equals("rsvp_notification")){
                banner.setText(intent.getStringExtra("event_name").toString()+" has been updated,\n check out the new info!");
                banner.setVisibility(View.VISIBLE);
            } else if(intent.getAction().toString().equals("interest_notification")){
                String status = intent.getStringExtra("status_text").toString();
                String name = intent.getStringExtra("friend_name").toString();
                // Only a friend not yet counted, whose status text matches the user's current
                // Status, updates the banner.
                if(!interested.contains(name) && Status.getInstance().text.equals(status)) {
                    banner.setVisibility(View.VISIBLE);
                    if(interested.size() > 0) {
                        // The count includes the new name: with one name already in the list, a
                        // second gives "2 people are interested in".
                        banner.setText((interested.size() + 1) + " people are interested in: " + status);
                    } else {
                        banner.setText(name + " is interested in: " + status);
                    }
                    interested.add(name);
                }
            } else if(intent.getAction().toString().equals("update_messages")){
                banner.setText(intent.getStringExtra("event_name").toString()+" has new messages,\n check out what your friends are up to!");
                banner.setVisibility(View.VISIBLE);
            } else if(intent.getAction().toString().equals("removal_notification")){
                // A removal broadcast shows no banner; it only lets the visible fragment refresh
                // through resuming.
                currentFragment.resuming();
            }
        }
    };
}
