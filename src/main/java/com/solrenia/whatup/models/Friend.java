/*
 * Friend model of a user contact, filled in place from server JSON by friendFromJson and searched
 * or grouped by static helpers. The lookups work on whatever list is passed in, while getAll
 * builds a fresh list that starts with the current user as a Friend, followed by the user's
 * friends. randomGroup creates friends with random lowercase names and ids from 1000 upward.
 */
package com.solrenia.whatup.models;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

// Model of the user friend

public class Friend{

    public String id;
    public String fbId;
    public String userName;
    public String url;
    public String firstName;
    public String lastName;
    public String imageUpdatedAt;
    public Status status;
    public Bitmap image;
    public Friend() {
    }

    public Friend(String firstName, String url) {
        this.firstName = firstName;
        this.url = url;
    }

    /**
     * The numeric id is stored as its decimal text, so 1005 becomes the string 1005.
     */
    public Friend(int id, String firstName, String lastName) {
        this.id = "" + id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static List<Friend> sortByName(List<Friend> friends) {
        // Sorts the given list in place by first name, a space and last name, and returns that
        // same list; a null name part appears as the word null in the sort key.
        Collections.sort(friends, new Comparator<Friend>() {
            @Override
            public int compare(Friend u1, Friend u2) {
                return u1.name().compareTo(u2.name());
            }
        });
        return friends;
    }

    public void friendFromJson(JsonObject json) {

        // first_name, last_name, fb_id, id and status must be present; fb_id may be JSON null but
        // not absent, while image_updated_at, user_id and url may be missing or null.
        this.firstName = json.get("first_name").getAsString();
        this.lastName = json.get("last_name").getAsString();
        if (json.get("image_updated_at") != null && !json.get("image_updated_at").isJsonNull())
            this.imageUpdatedAt = json.get("image_updated_at").getAsString();
        if (!json.get("fb_id").isJsonNull())
            this.fbId = json.get("fb_id").getAsString();
        if (json.get("user_id") != null && !json.get("user_id").isJsonNull())
            this.userName = json.get("user_id").getAsString();

        if (json.get("url") != null && !json.get("url").isJsonNull())
            this.url = json.get("url").getAsString();
        this.id = json.get("id").getAsString();
        this.status = new Status().statusFromJson(json.get("status").getAsJsonObject());
    }

    public String getIds(ArrayList<Friend> friends) {
        // Builds text such as [3,7,] with a comma after each id; an empty list gives [].
        String result = "[";

        for (Friend friend : friends) {
            result = result + friend.id + ",";
        }
        result += "]";

        return result;
    }

    // Get whole name as single string
    public String name() {
        return this.firstName + " " + this.lastName;
    }

    // Get friends from X by their ids
    public static ArrayList<Friend> getByIds(ArrayList<Friend> X, ArrayList<String> ids) {
        ArrayList<Friend> result = new ArrayList<>();
        // Keeps the order of ids; unknown ids are dropped and a repeated id yields the friend
        // twice.
        for (String id : ids) {
            Friend friend = Friend.findById(X, id);
            if(friend != null)
                result.add(friend);
        }
        return result;
    }

    // Builds a group of friends with random names
    public static ArrayList<Friend> randomGroup(int length){
        Friend friend;
        ArrayList<Friend> result = new ArrayList<>();
        for (int i = 0; i < length; i++) {

            Random r = new Random();
            int Low = 2;
            int High = 10;
            // nextInt(10) gives 0 to 9 and the loops start at 2, so a name gets R - 2 letters when
            // R is above 2 and none otherwise, at most 7 letters from a to x.
            int R = r.nextInt(High);
            int R2 = r.nextInt(High);
            String firstName = "";
            String lastName = "";

            for (int x = Low; x < R; x++)
                firstName = firstName + String.valueOf(Character.toChars(r.nextInt(25) + 97));

            for (int x = Low; x < R2; x++)
                lastName = lastName + String.valueOf(Character.toChars(r.nextInt(25) + 97));

            // Ids start at 1000, so the third friend gets 1002.
            friend = new Friend(i + 1000, firstName, lastName);

            result.add(friend);
        }
        return result;
    }

    public static ArrayList<Friend> getAll(){
        ArrayList<Friend> all = new ArrayList<>();
        all.add(User.getInstance().toFriend());
        all.addAll(User.getInstance().friends);
        return all;
    }

    // Will be not more than one, if any
    public static Friend findById(ArrayList<Friend> friends, String idToFind){
        // Returns the first exact id match; every friend in the list must have a non-null id.
        for (Friend friend: friends) {
            if(friend.id.equals(idToFind)) {
                return friend;
            }
        }
        return null;
    }

    public static Friend findByUrl(ArrayList<Friend> friends, String url) {
        // A null url returns null without scanning, and friends without a url are skipped.
        if (url != null) {
            for (Friend curFriend : friends)
                if (curFriend.url != null && curFriend.url.equals(url))
                    return curFriend;
        }
        return null;
    }
}
