/*
 * Lets the user choose which friends are invited to a cached event and save that choice. The list
 * adapter is built from the user's friends and the event. A tap on a group header sets its
 * members, while a tap on a friend changes event.friendIds directly and rebuilds the adapter.
 * Update sends the adapter's friend ids in a PUT to events/<id> and on success stores the server's
 * list in the cached Event. Invite starts a Facebook invite whose result returns through
 * callbackManager.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.MyEventFriendAdapter;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.FacebookService;
import com.solrenia.whatup.services.NetworkService;

public class EventFriendsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	Event event;
	MyEventFriendAdapter eventFriendAdapter;
	Context mContext;
	Button invite, update;
	ListView lvFriends;
	public CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_friends_activity);
		mContext = this;
		// The eventId must name an entry in User.getInstance().events, or in my_events for an
		// event edited from My events.
		event = Event.getById(User.getInstance().events, getIntent().getStringExtra("eventId"));
		if(event == null)
			event = Event.getById(User.getInstance().my_events, getIntent().getStringExtra("eventId"));
		setViews();
		setAdapter();
		setListerners();
		// onActivityResult passes results to this manager.
		callbackManager = CallbackManager.Factory.create();
	}

	void setViews() {
		invite = (Button)findViewById(R.id.invite);
		update = (Button)findViewById(R.id.update);
		lvFriends = (ListView)findViewById(R.id.friend_list);
	}

	void setAdapter() {
		eventFriendAdapter = new MyEventFriendAdapter(mContext, User.getInstance().friends, event);
		lvFriends.setAdapter(eventFriendAdapter);
		lvFriends.setOnItemClickListener(this);
	}

	void setListerners() {
		invite.setOnClickListener(this);
		update.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.invite:
			FacebookService.inviteFbFriends((Activity)mContext);
			break;
		case R.id.update:
			JsonObject json = new JsonObject();
			// Group toggles change only adapter items, so the sent ids come from the adapter
			// rather than from event.friendIds.
			json.addProperty("friend_ids", new Gson().toJson(eventFriendAdapter.getFriendIds()));
			FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					if(e==null) {
						Event created = Event.eventFromJson(result.get("event").getAsJsonObject());
						if(created!=null) {
							// Writes into the shared Event, so the edit screen's next save sends
							// this list.
							event.friendIds = created.friendIds;
						}
						finish();
					}
				}
			};
			NetworkService.request("PUT", this, "events/"+event.id, json, callback);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MyEventFriendAdapter.FriendItem fi = eventFriendAdapter.getList().get(position);
		// A named group header affects the items below it up to the next header; "All" affects
		// every item.
		if(fi.type=="group") {
			if(fi.name!="All") {
				// Apply the group's selection to its members up to the next group header
				for (int i = position+1; i < eventFriendAdapter.getList().size(); i++) {
					MyEventFriendAdapter.FriendItem friend = eventFriendAdapter.getList().get(i);
					if(friend.type=="group") {
						break;
					}
					selectFriendInGroup(friend, fi);
				}
			}
			else {
				for (MyEventFriendAdapter.FriendItem friend : eventFriendAdapter.getList()) {
					selectFriendInGroup(friend, fi);
				}
			}
			// The header flips only after its members were set from its old state: a selected
			// header clears its members, then becomes unselected itself.
			toggleSelected(fi);
			eventFriendAdapter.notifyDataSetChanged();
		}
		else {
			// A single friend's tap adds or removes its id in event.friendIds, and the adapter is
			// rebuilt from the event so the list shows the new selection.
			if(fi.selected){
				event.friendIds.remove(fi.id);
			}
			else {
				event.friendIds.add(fi.id);
			}
			eventFriendAdapter = new MyEventFriendAdapter(mContext, User.getInstance().friends, event);
			lvFriends.setAdapter(eventFriendAdapter);
			eventFriendAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SMS results are not handed to the Facebook callback manager.
		if(requestCode!=FacebookService.SMS_ACTIVITY)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Gives a member the opposite of the header's current state; the header itself is skipped,
	 * which matters in the "All" loop that includes it.
	 */
	void selectFriendInGroup(MyEventFriendAdapter.FriendItem friend, MyEventFriendAdapter.FriendItem fi) {
		if(fi!=friend) {
			if(fi.selected) {
				friend.selected = false;
			}
			else {
				friend.selected = true;
			}
		}
	}

	void toggleSelected(MyEventFriendAdapter.FriendItem fi) {
		if(fi.selected) {
			fi.selected = false;
		}
		else {
			fi.selected = true;
		}
	}
	
}
