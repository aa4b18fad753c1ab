/*
 * Screen for creating a new event, built on EventActivity's form fields and picked image. Save
 * goes ahead only when checkInputs returns false; it then posts the form to "events", as JSON, or
 * as a multipart request when an image file is set. On success a private event is added to the
 * user's events and the friends screen opens for it, and any successful reply closes this screen.
 * The location field opens the place picker, and other clicks go to EventActivity.
 */
package com.solrenia.whatup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCreateActivity extends EventActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        event = null;
        // setViews and setListeners are this class's overrides, and each calls the EventActivity
        // version first.
        setViews();
        setListeners();
    }

    @Override
    void setViews() {
        super.setViews();
        title.setText("New Event");
    }

    @Override
    void setListeners() {
        super.setListeners();
        // Save is made clickable here; onClick disables it while a request is out.
        save.setClickable(true);
        save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eventSave:
                // Goes ahead only when checkInputs returns false.
                if(!checkInputs()){
                    // Save stays unclickable while the request is out; it comes back if the request fails.
                    v.setClickable(false);
                    JsonObject json = new JsonObject();
                    json.addProperty("name", name.getText().toString());
                    json.addProperty("details", details.getText().toString());
                    // Topic and category fall back to id 1 when none is selected.
                    json.addProperty("topic_id", selectedTopic != null ? selectedTopic.id : 1);
                    json.addProperty("category_id", selectedCat != null ? selectedCat.id : 1);
                    // A public event is created by the selected organization, with its id as a
                    // string; a private one by the current user.
                    json.addProperty("created_by_id", public_event ? selectedOrg.id + "" : User.getInstance().id);
                    json.addProperty("created_by_type", public_event ? "Organization" : "User");
                    // Start and end come from the stored date and 12-hour time strings, converted
                    // by Util.dateAndTwelveHourToUtc.
                    json.addProperty("start_time", Util.dateAndTwelveHourToUtc(timeStrings.get("start_date_str"), timeStrings.get("start_time_str"), mContext));
                    json.addProperty("end_at", Util.dateAndTwelveHourToUtc(timeStrings.get("end_date_str"), timeStrings.get("end_time_str"), mContext));
                    json.addProperty("location", location.getText().toString());
                    json.addProperty("latitude", latitude);
                    json.addProperty("longitude", longitude);
                    json.addProperty("source", "");
                    // The public flag is sent as the string "true" or "false".
                    json.addProperty("public", public_event ? "true" : "false");

                    // The same fields as strings for the multipart form, except that source
                    // carries filePath instead of an empty string.
                    HashMap<String, List<String>> params = new HashMap<String, List<String>>() {{
                        put("name", new ArrayList<String>() {{add(name.getText().toString());}});
                        put("details", new ArrayList<String>() {{add(details.getText().toString());}});
                        put("topic_id", new ArrayList<String>() {{add(EventActivity.selectedTopic != null ? EventActivity.selectedTopic.id + "" : "1");}});
                        put("category_id", new ArrayList<String>() {{add(EventActivity.selectedCat != null ? EventActivity.selectedCat.id + "" : "1");}});
                        put("created_by_id", new ArrayList<String>() {{add(public_event ? EventActivity.selectedOrg.id + "" : User.getInstance().id);}});
                        put("created_by_type", new ArrayList<String>() {{add(public_event ? "Organization" : "User");}});
                        put("start_time", new ArrayList<String>() {{add( Util.dateAndTwelveHourToUtc(timeStrings.get("start_date_str"), timeStrings.get("start_time_str"), mContext));}});
                        put("end_at", new ArrayList<String>() {{add(Util.dateAndTwelveHourToUtc(timeStrings.get("end_date_str"), timeStrings.get("end_time_str"), mContext));}});
                        put("location", new ArrayList<String>() {{add(location.getText().toString());}});
                        put("latitude", new ArrayList<String>() {{add(latitude);}});
                        put("longitude", new ArrayList<String>() {{add(longitude);}});
                        put("source", new ArrayList<String>() {{add(filePath);}});
                        put("public", new ArrayList<String>() {{add(public_event ? "true" : "false");}});
                    }};
                    FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e == null) {
                                // The reply's "event" object is parsed into the new event.
                                Event created = Event.eventFromJson(result.get("event").getAsJsonObject());
                                if (created != null) {
                                    // Only private events join the user's list and open the
                                    // friends screen; public ones just close this screen.
                                    if(!public_event) {
                                        User.getInstance().events.add(created);
                                        startActivity(new Intent(mContext, EventFriendsActivity.class).putExtra("eventId", created.id));
                                    }
                                    // The picked bitmap is attached to the new event, and the
                                    // uploaded file is deleted.
                                    if(created != null)
                                        created.image = bitmap;
                                    if(file != null)
                                        file.delete();
                                }
                                // Any successful response closes the screen. On an error the
                                // screen stays open, and save can be tapped again.
                                finish();
                            } else {
                                Toast.makeText(mContext, "The event could not be saved, please try again", Toast.LENGTH_SHORT).show();
                                save.setClickable(true);
                            }
                        }
                    };
                    // With no file the form goes as JSON; otherwise as multipart, with the file
                    // under "image".
                    if(file == null)
                        NetworkService.request("POST", mContext, "events", json, callback);
                    else
                        NetworkService.multipartRequest("POST", mContext, "events", file, "image", params, callback);
                }

                break;
            case R.id.location:
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    // PLACES_REQUEST marks the place picker. If Play services are missing or need
                    // repair, the error is only logged and the picker doesn't open.
                    startActivityForResult(builder.build(this), PLACES_REQUEST);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onClick(v);
        }//switch
    }//OnClick
}
