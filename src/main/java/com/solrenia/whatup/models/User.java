/*
 * Holds the current user's profile and the lists shared across the app (friends, groups, events,
 * shouts, notifications), reached through a lazily created singleton. userFromJson fills the
 * profile in place and also replaces the global Status, so parsing a user updates both singletons.
 * userToJson sends the profile back with userName under user_id. nullInstance removes the stored
 * password and drops the singleton, so the next getInstance returns a fresh, empty User.
 */
package com.solrenia.whatup.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class User {
    public String id;
    public String fbId;
    public String userName;
    public String firstName;
    public String lastName;
    public String email;
    public boolean acceptedTerms_b;
    /**
     * Defaults to empty, so role is non-null before userFromJson runs.
     */
    public String role = "";
    public Bitmap image;
    public String url;
    public Bitmap viewingImage;
    public ArrayList<Friend> friends = new ArrayList<Friend>();
    public ArrayList<FriendGroup> friendGroups = new ArrayList<FriendGroup>();

    public ArrayList<Event> events = new ArrayList<Event>();
    public ArrayList<Event> events_by_group = new ArrayList<Event>();

    public ArrayList<Event> my_events = new ArrayList<Event>();
    public ArrayList<Notification> notifications = new ArrayList<Notification>();

    public ArrayList<Shout> current_shouts = new ArrayList<Shout>();
    public ArrayList<Shout> shouts_by_group = new ArrayList<Shout>();

    // Current shouters
    public ArrayList<Friend> shouters = new ArrayList<Friend>();

    public JsonObject userToJson() {
        JsonObject json = new JsonObject();
        json.addProperty("first_name" , this.firstName);
        json.addProperty("last_name" , this.lastName);
        json.addProperty("email" , this.email);
        json.addProperty("accepted_terms" , this.acceptedTerms_b);
        json.addProperty("user_id" , this.userName);
        return json;
    }

    /**
     * The keys id, first_name, last_name, email, accepted_terms, role and status must be present
     * and non-null. fb_id must be present but may be null. user_id and url may be absent or null,
     * and then keep their previous values.
     */
    public void userFromJson(JsonObject json) {
        this.id = json.get("id").getAsString();
        this.firstName = json.get("first_name").getAsString();
        this.lastName = json.get("last_name").getAsString();
        this.email = json.get("email").getAsString();
        this.acceptedTerms_b = json.get("accepted_terms").getAsBoolean();


        if(!json.get("fb_id").isJsonNull())
            this.fbId = json.get("fb_id").getAsString();
        if(json.get("user_id") != null && !json.get("user_id").isJsonNull())
            this.userName = json.get("user_id").getAsString();
        if(json.get("url") != null && !json.get("url").isJsonNull()) {
            this.url = json.get("url").getAsString();
        }
        this.role = json.get("role").getAsString();



        // Status parsing checks upped_by against User.getInstance().id. When this object is the
        // singleton, that id was already set at the top of this method, so the check sees the new
        // user.
        Status status = new Status();
        status.statusFromJson(json.get("status").getAsJsonObject());
        // An empty status text is replaced with a placeholder before the status becomes the global
        // one.
        if(status.text.length() == 0) {
            status.text = "no status set yet";
        }
        Status.setInstance(status);
    }

    /**
     * Stores the given list itself, so later addFriends calls append to the caller's list.
     */
    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
    }
    public void addFriends(ArrayList<Friend> friends) {
        this.friends.addAll(friends);
    }

    public void setFriendGroups(ArrayList<FriendGroup> groups) {
        this.friendGroups = groups;
    }

    public void setEventsByGroup(ArrayList<Event> events) { this.events_by_group = events; }
    public void setShoutsByGroup(ArrayList<Shout> shouts) { this.shouts_by_group = shouts; }

    /**
     * Returns the ids in the friends list's order; an empty friends list gives an empty result.
     */
    public ArrayList<String> getFriendIds(){
        ArrayList<String> ids = new ArrayList<>();
        for(Friend f : friends){
            ids.add(f.id);
        }
        return ids;
    }

    public User() {
    }

    /**
     * Message.messagesFromJson compares senders against this value. A missing part is rendered as
     * the text null by string concatenation.
     */
    public String name() {
        return this.firstName + " " + this.lastName;
    }

    public Friend toFriend() {
        // Integer.parseInt throws NumberFormatException when id is null or not a decimal integer,
        // so this works only after a numeric id has been parsed.
        Friend user = new Friend(Integer.parseInt(this.id), this.firstName, this.lastName);
        user.image = this.image;

        return user;
    }

    static User currentUser;

    public static User getInstance() {
        if(currentUser == null) {
            currentUser = new User();
        }
        return currentUser;
    }

    public static void nullInstance(Context context) {
        // commit writes the preference change synchronously before the singleton is cleared; its
        // boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("password").commit();
        currentUser = null;
    }
}
