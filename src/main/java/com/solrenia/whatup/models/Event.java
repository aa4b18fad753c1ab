/*
 * Event model parsed from server JSON, plus static filters over event lists. eventsFromJson passes
 * each array element through eventFromJson, which drops events missing any required field. The
 * filters byGroup, byCategories and ifPublic each build a new list and leave their input
 * unchanged. getInRange reads the device's last known location and returns the names of the
 * current user's nearby public events whose start is less than four hours away, or shows a dialog
 * when no location is available.
 */
package com.solrenia.whatup.models;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrenia.whatup.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Model to represent event

public class Event{

    public String id;
    public String name;
    public String details;
    public int    topicId;
    public int    categoryId;
    public String createdById;
    public String createdByType;
    public String organizationName;
    public String location;
    public String latitude;
    public String longitude;
    public String url;
    public String source;
    public String startTime;
    public String updatedAt;
    public String endAt;
    public String imageUpdatedAt;
    public boolean public_b;
    public boolean notify_b;
    public Bitmap image = null;
    public ArrayList<String> friendIds;

    // Range configuration params
    static double toMile = 68.703;
    /**
     * Each coordinate difference is multiplied by toMile and compared with dist separately, so a
     * square box is tested rather than a circle: 0.57 / 68.703 ≈ 0.0083 degrees each way.
     */
    static double dist = 0.57;

    public Event(String id, String name, String details, int topicId, int categoryId,
                 String createdById, String createdByType, String organizationName, String location,
                 String latitude, String longitude, String url, String source, String startTime, String updatedAt, String endAt,
                 String imageUpdatedAt, boolean isPublic, boolean isNotify, ArrayList<String> friendIds) {

        this.id = id;
        this.name = name;
        this.details = details;
        this.topicId = topicId;
        this.categoryId = categoryId;
        this.createdById = createdById;
        this.createdByType = createdByType;
        this.organizationName = organizationName;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
        this.source = source;
        this.endAt = endAt;
        this.updatedAt = updatedAt;
        this.imageUpdatedAt = imageUpdatedAt;
        this.startTime = startTime;
        this.public_b = isPublic;
        this.notify_b = isNotify;
        this.friendIds = friendIds;

    }

    /**
     * Minimal event with only a name and a public flag; every other field stays null, zero or
     * false.
     */
    public Event(String name, boolean isPublic) {

        this.name = name;
        this.public_b = isPublic;
    }

    // Get single event object from its json object
    public static Event eventFromJson(JsonObject json) {

        // participants must be present and an array, and each participant needs an id; otherwise
        // this throws before any null check runs.
        JsonArray participantsJson = json.get("participants").getAsJsonArray();
        ArrayList<String> friendsIds = new ArrayList<>();
        for (JsonElement participantElem : participantsJson)
            friendsIds.add(participantElem.getAsJsonObject().get("id").getAsString());
        // topic_id and category_id are parsed as integers, so a missing or null value reaches
        // parseInt as null and throws NumberFormatException; public and notify are required
        // booleans.
        Event result = new Event(jsonNullCheck(json, "id"), jsonNullCheck(json, "name"),
                jsonNullCheck(json, "details"), Integer.parseInt(jsonNullCheck(json, "topic_id")),
                Integer.parseInt(jsonNullCheck(json, "category_id")),
                jsonNullCheck(json, "created_by_id"), jsonNullCheck(json, "created_by_type"),
                jsonNullCheck(json, "organization_name"), jsonNullCheck(json, "location"),
                jsonNullCheck(json, "latitude"), jsonNullCheck(json, "longitude"),
                jsonNullStringCheck(json, "url"), jsonNullCheck(json, "source"),
                jsonNullCheck(json, "start_time"), jsonNullStringCheck(json, "updated_at"),
                jsonNullCheck(json, "end_at"),
                jsonNullStringCheck(json, "image_updated_at"), json.get("public").getAsBoolean(),
                json.get("notify").getAsBoolean(), friendsIds);
        // A missing required string discards the whole event; url, updated_at and image_updated_at
        // are not checked because jsonNullStringCheck never returns null.
        if (result.id == null ||
                result.name == null ||
                result.details == null ||
                result.createdById == null ||
                result.createdByType == null ||
                result.organizationName == null ||
                result.location == null ||
                result.latitude == null ||
                result.longitude == null ||
                result.source == null ||
                result.startTime == null ||
                result.endAt == null)
            return null;
        return result;
    }

    // null safe check
    @Nullable
    static String jsonNullCheck(JsonObject json, String key) {
        // Returns null for an absent key or a JSON null; other values go through getAsString, so a
        // number such as 12 comes back as the text 12.
        if (json.has(key)){
            JsonElement val = json.get(key);
            if (!val.isJsonNull())
                return val.getAsString();
        }
        return null;
    }

    // null safe check
    static String jsonNullStringCheck(JsonObject json, String key) {
        if (json.has(key)){
            JsonElement val = json.get(key);
            if (!val.isJsonNull())
                return val.getAsString();
        }
        // Returns the four-letter text null instead of a null reference, so callers detect a
        // missing value by comparing with that string.
        return "null";
    }

    // Collect user's events from events array
    public static ArrayList<Event> eventsFromJson(JsonObject json) {

        ArrayList<Event> result = new ArrayList<>();
        // No events key gives an empty list; elements that fail the required-field check are
        // skipped without notice.
        if (json.get("events") != null) {
            JsonArray eventsArray = json.get("events").getAsJsonArray();
            for (JsonElement ev : eventsArray) {
                JsonObject eventj = ev.getAsJsonObject();
                Event event = eventFromJson(eventj);
                if(event != null) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    // Get by id in X if has one
    @Nullable
    public static Event getById(ArrayList<Event> X, String id) {
        // Exact match on id, skipping events whose id is null; the id argument must not be null.
        for (Event cur : X) {
            if(cur.id != null && cur.id.compareTo(id) == 0)
                return cur;
        }
        return null;
    }

    // Public events and events with friends from the selected group, from X
    public static ArrayList<Event> byGroup(ArrayList<Event> X){
        ArrayList<Event> byGroup = new ArrayList<>();
        // Uses the friend ids of the group returned by FriendGroup.getSelected, which must not be
        // null.
        ArrayList<String> group = FriendGroup.getSelected().friendIds;
        for (Event event : X) {
            // Public events always pass; a private event passes when any participant id is in the
            // group, and the break stops at the first match.
            if(event.public_b) {
                byGroup.add(event);
            } else{
                if(event.friendIds != null) {
                    for (String id : event.friendIds) {
                        if (group.contains(id)) {
                            // The contains check keeps an event from being added twice when X
                            // holds it more than once.
                            if (!byGroup.contains(event))
                                byGroup.add(event);
                            break;
                        }
                    }
                }
            }
        }
        return byGroup;
    }

    // Events from X in the given categories
    public static ArrayList<Event> byCategories(ArrayList<Event> X, ArrayList<Category> categories){
        ArrayList<Event> byCategories = new ArrayList<>();
        // The outer loop runs over categories, so results come grouped in category order, and the
        // same category listed twice yields its events twice.
        for (Category cur : categories) {
            for (Event event : X) {
                if(event.categoryId == cur.id)
                    byCategories.add(event);
            }
        }
        return byCategories;
    }

    // From X, but only public ones
    public static ArrayList<Event> ifPublic(ArrayList<Event> X){
        ArrayList<Event> ifPublic = new ArrayList<>();
        for (Event event : X) {
            if(event.public_b) {
                ifPublic.add(event);
            }
        }
        return ifPublic;
    }

    // Find in data events by id
    @Nullable
    public static Event findById(ArrayList<Event> X, String id) {
        for (Event curEvent : X) {
            if(curEvent.id != null && curEvent.id.compareTo(id) == 0)
                return curEvent;
        }
        return null;
    }

    // Find in data events by name
    @Nullable
    public static Event findByName(ArrayList<Event> X, String name) {
        for (Event curEvent : X) {
            // Every event in X must have a non-null name; the first exact match is returned.
            if(curEvent.name.compareTo(name) == 0)
                return curEvent;
        }
        return null;
    }

    // Get user location first
    // Then collect names of nearby public events starting within four hours
    public static ArrayList<String> getInRange(final Activity activity){

        ArrayList<String> inrangenames = new ArrayList<>();
        if (activity != null) {
            LocationManager locmngr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // located is true when either fine or coarse location permission is granted.
            boolean located = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Tries GPS first, then network; both are last known fixes and may be old. Without either
            // location permission neither is read, and the dialog below shows.
            Location location = located ? locmngr.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            if (location == null && located)
                location = locmngr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();

                Date eventDate;
                inrangenames = new ArrayList<>();
                // Only public events of the shared user are tested against the location.
                ArrayList<Event> eventsAll = ifPublic(User.getInstance().events);
                for (Event event : eventsAll) {
                    // Degree differences are scaled by toMile; a latitude of 40.000 against an
                    // event at 40.005 gives 0.005 * 68.703 ≈ 0.34, inside 0.57.
                    double tolat = Math.abs((Double.parseDouble(event.latitude) - latitude) * toMile);
                    double tolong = Math.abs((Double.parseDouble(event.longitude) - longitude) * toMile);

                    if (tolat < dist && tolong < dist) {

                        // Start times must be UTC text with milliseconds and a literal Z; an
                        // unparsable time is only printed and that event is skipped.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            eventDate = format.parse(event.startTime);
                            // Passes when the start is less than 4 * 60 * 60 * 1000 = 14,400,000
                            // ms from now; an event that already started has a negative difference
                            // and also passes.
                            if (((eventDate.getTime() - Calendar.getInstance().getTime().getTime()) < (4 * 60 * 60 * 1000)))
                                inrangenames.add(event.name);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Without a location, including when permission is missing, a dialog with a single
                // dismiss button is shown and the empty list is returned.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("Location Manager Issues");
                builder.setMessage("Could not get user location through GPS or Network");
                builder.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}});
                builder.show();
            }
        }
        // A null activity also yields an empty list.
        return inrangenames;
    }
}
