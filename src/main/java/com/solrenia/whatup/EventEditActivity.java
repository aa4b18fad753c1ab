/*
 * Views or edits one event taken from the user's cached event lists, reusing the form and
 * inherited state of EventActivity. onCreate finds the event from an intent extra and sets the
 * fixed labels, and the first onResume fills the editable fields. Save sends the fields in a PUT
 * to events/<id>: as JSON when no new image file is set, otherwise as a multipart upload with the
 * image. On success the server's values are copied into the cached Event and the screen closes.
 * The friends button opens EventFriendsActivity, which edits the friendIds of the same cached
 * Event that a later save sends.
 */
package com.solrenia.whatup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Organization;
import com.solrenia.whatup.models.Topic;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventEditActivity extends EventActivity implements View.OnClickListener{

	/**
	 * Shown only for non-public events, and set by setViews before setListeners uses it.
	 */
	Button eventFriends;
	boolean filled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Which extra is present decides which cached list is searched; the lines after this read
		// the event's fields, so one of the extras must name a cached event.
		if(getIntent().hasExtra("eventId")) {
			event = Event.getById(User.getInstance().events, getIntent().getStringExtra("eventId"));
		}
		else if(getIntent().hasExtra("myEventId")){
			event = Event.getById(User.getInstance().my_events, getIntent().getStringExtra("myEventId"));
		}
		// Copied into the inherited fields so the form starts from the event's own visibility and
		// category.
		public_event = event.public_b; 
		selectedCat = Category.findById(event.categoryId);
		setViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Whether the name field accepts input decides between view and edit wording.
		if(!name.isEnabled()) {
			title.setText("View Event");
		}
		else {
			title.setText("Edit Event");
		}
		// The friends button, blocked while the friends screen opens, works again on return.
		eventFriends.setClickable(true);
		// Fields are filled from the cached event on the first resume only; later resumes (back
		// from the place picker or the friends screen) keep what the user has changed.
		if(filled)
			return;
		filled = true;
		name.setText(event.name);
		location.setText(event.location);
		// The helper returns the date at index 0 and the time at index 1, split into the two date
		// and time fields.
		String[] start = Util.utcToDateAndTime(event.startTime, mContext);
		startDate.setText(start[0]);
		startTime.setText(start[1]);
		String[] end = Util.utcToDateAndTime(event.endAt, mContext);
		endDate.setText(end[0]);
		endTime.setText(end[1]);
		details.setText(event.details);
	}
	@Override
	void setViews() {
		super.setViews();
		save.setText("Save");
		picture = (ImageView)findViewById(R.id.picture);
		picture.setImageBitmap(event.image);
		Category cat = Category.findById(event.categoryId);
		tvCategory.setText(cat.name);
		tvTopic.setVisibility(View.VISIBLE);
		// The topic is searched within the event's category, so topicId must belong to categoryId.
		tvTopic.setText(Topic.findById(cat, event.topicId).name);
		if(public_event) {
			// For public events createdById holds an organization's numeric id; parseInt throws
			// NumberFormatException on any other text.
			selectedOrg = Organization.findById(Integer.parseInt(event.createdById));
			tvOrganization.setText(selectedOrg.name);
		}
		eventFriends = (Button) findViewById(R.id.eventFriends);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		eventFriends.setVisibility(event.public_b ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	void setListeners() {
		super.setListeners();
		save.setClickable(true);
		save.setOnClickListener(this);
		eventFriends.setClickable(true);
		eventFriends.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		JsonObject json;
		// Save, friends and location are handled here; any other id goes to EventActivity's
		// handler.
		switch(v.getId()) {
		case R.id.eventSave:
			// The text is copied into timeStrings before checkInputs so the check sees the current
			// fields; a true result stops the save.
			timeStrings.put("start_date_str", startDate.getText().toString());
    		timeStrings.put("start_time_str", startTime.getText().toString());
    		timeStrings.put("end_date_str", endDate.getText().toString());
    		timeStrings.put("end_time_str", endTime.getText().toString());
			if(checkInputs())
				return;
			// Blocks a second tap from sending another PUT while this one is in flight; a failed
			// PUT makes it clickable again.
			v.setClickable(false);
			// Ids are sent as strings, e.g. a topicId of 4 goes as "4".
			json = new JsonObject();
			json.addProperty("name", name.getText().toString());
			json.addProperty("details", details.getText().toString());
			json.addProperty("topic_id", ""+event.topicId);
			json.addProperty("category_id", ""+event.categoryId);
			json.addProperty("created_by_id", public_event ? ""+selectedOrg.id : User.getInstance().id);
			json.addProperty("created_by_type", public_event ? "Organization" : "User");
			json.addProperty("start_time", Util.dateAndTwelveHourToUtc(startDate.getText().toString(), startTime.getText().toString(), mContext));
			json.addProperty("end_at", Util.dateAndTwelveHourToUtc(endDate.getText().toString(), endTime.getText().toString(), mContext));
			json.addProperty("location", location.getText().toString());
			// The coordinates go into the JSON body only when both are set; otherwise both keys
			// are left out.
			boolean validGps = true;
			validGps &= latitude!=null;
            validGps &= longitude!=null;
            if(validGps){
				json.addProperty("latitude", latitude);
				json.addProperty("longitude", longitude);
			}
			json.addProperty("source", "");
			json.addProperty("public", public_event ? "true" : "false");
			// The id list is serialized to one JSON array string, e.g. ["3","7"], not a nested
			// array.
			json.addProperty("friend_ids", new Gson().toJson(event.friendIds));
			// Holds the same fields as one-element lists, used only by the multipart request; here
			// latitude, longitude and source are added even when null.
			HashMap<String, List<String>> params = new HashMap<String,List<String>>() {{
				put("name", new ArrayList<String>() {{
					add(name.getText().toString());
				}});
				put("details", new ArrayList<String>() {{
					add(details.getText().toString());
				}});
				put("topic_id", new ArrayList<String>() {{
					add(""+event.topicId);
				}});
				put("category_id", new ArrayList<String>() {{
					add(""+event.categoryId);
				}});
				put("created_by_id", new ArrayList<String>() {{
					add(public_event ? ""+selectedOrg.id : User.getInstance().id);
				}});
				put("created_by_type", new ArrayList<String>() {{
					add(public_event ? "Organization" : "User");
				}});
				put("start_time", new ArrayList<String>() {{
					add(Util.dateAndTwelveHourToUtc(startDate.getText().toString(), startTime.getText().toString(), mContext));
				}});
				put("end_at", new ArrayList<String>() {{
					add(Util.dateAndTwelveHourToUtc(endDate.getText().toString(), endTime.getText().toString(), mContext));
				}});
				put("location", new ArrayList<String>() {{
					add(location.getText().toString());
				}});
				put("latitude", new ArrayList<String>() {{
					add(latitude);
				}});
				put("longitude", new ArrayList<String>() {{
					add(longitude);
				}});
				put("source", new ArrayList<String>() {{
					add(filePath);
				}});
				put("public", new ArrayList<String>() {{
					add(public_event ? "true": "false");
				}});
				put("friend_ids", new ArrayList<String>() {{
					add(new Gson().toJson(event.friendIds));
				}});
			}};
			FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {
					if(e==null) {
						// The edited fields are copied into the cached Event instance so any list
						// holding it shows the new values without a reload.
						Event created = Event.eventFromJson(result.get("event").getAsJsonObject());
						if(created!=null) {
							event.name = created.name;
							event.location = created.location;
							event.startTime = created.startTime;
							event.endAt = created.endAt;
							event.details = created.details;
							title.setText("View Event");
						}
						finish();
						if(event!=null)
							event.image = bitmap;
						// The image file is removed once the upload has succeeded.
						if(file!=null)
							file.delete();
					}
					else {
						Toast.makeText(mContext, "The event could not be saved, please try again", Toast.LENGTH_SHORT).show();
						save.setClickable(true);
					}
				}
			};
			// Without a new image the plain JSON PUT is used; with one, the same fields travel as
			// form parts beside the image.
			if(file==null) {
				NetworkService.request("PUT", mContext, "events/"+event.id, json, callback);
			}
			else {
				NetworkService.multipartRequest("PUT", mContext, "events/"+event.id, file, "image", params , callback);
			}
			break;
		case R.id.eventFriends:
            v.setClickable(false);
            // The friends screen looks up the same cached Event by this id and changes its
            // friendIds in place.
            startActivity(new Intent(mContext, EventFriendsActivity.class).putExtra("eventId", event.id));
            break;
		case R.id.location:
			// In read-only mode the location opens a map; in edit mode it opens the place picker.
			if(!name.isEnabled()) {
				// Builds a URI such as geo:1.5,2.5?q=Main%20St, with the address encoded for the
				// query.
				Uri gmmIntentUri = Uri.parse("geo:" + event.latitude + "," + event.longitude + "?q=" + Uri.encode(event.location));
				// Without stored coordinates, search the map by address only
				if(event.latitude.equals("200.0") && event.longitude.equals("200.0"))
					gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(event.location));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				// Restricts the intent to the Google Maps app.
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			}
			else {
				try {
					PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
					Intent intent = builder.build(this);
			        // The picker's result comes back with PLACES_REQUEST.
			        startActivityForResult(intent, PLACES_REQUEST);
				} catch (GooglePlayServicesRepairableException e) {
					// Play services errors are only logged, so no picker opens.
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			super.onClick(v);
		}
	}

}
