/*
 * Shows the current user's events in a list. On each resume it binds the cached User.my_events
 * right away and asks the server for "my_events"; a successful reply replaces both the cache and
 * the adapter. Tapping a row opens EventViewActivity with the event id kept in that row's view
 * holder.
 */
package com.solrenia.whatup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.MyEventsAdapter;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.util.ArrayList;

public class MyEventsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    Context mContext;
    Category selected;
    MyEventsAdapter eventsAdapter;

    ListView lvEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_events_activity);

        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views, adapter and listener are set again on every resume, so the list is fetched again
        // each time the screen returns.
        setViews();
        setAdapter();
        setListerners();

    }

    void setViews() {
        lvEvents = (ListView) findViewById(R.id.eventsList);

    }

    void setAdapter() {

        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonResponse) {
                // On a failure the cached events stay listed.
                if (e != null) {
                    Toast.makeText(mContext, "Your events could not be loaded, please try again", Toast.LENGTH_SHORT).show();
                    return;
                }
                User currentUser = User.getInstance();
                currentUser.my_events = Event.eventsFromJson(jsonResponse);

                // An empty reply is shown as a single placeholder Event with id "0" rather than an
                // empty list.
                if (User.getInstance().my_events.size() > 0) {
                    eventsAdapter = new MyEventsAdapter(mContext, User.getInstance().my_events);
                } else {
                    eventsAdapter = new MyEventsAdapter(mContext, new ArrayList<Event>() {{
                        add(new Event("0", "", "", 0, 0, "", "", "", "", "", "", "", "", "", "", "", "", false, false, null));
                    }});
                }
                lvEvents.setAdapter(eventsAdapter);
            }
        };

        // The request only starts here. Its callback runs later, so the cached list bound below is
        // what shows first.
        NetworkService.request("GET", this, "my_events", new JsonObject(), callback);


        eventsAdapter = new MyEventsAdapter(mContext, User.getInstance().my_events);
        lvEvents.setAdapter(eventsAdapter);

    }

    void setListerners() {

        lvEvents.setOnItemClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The event id comes from the holder that the adapter stored as the row's tag.
        startActivity(new Intent(this, EventViewActivity.class)
                .putExtra("myEventId", ((MyEventsAdapter.EventViewHolder)view.getTag()).eventId));
    }
}
