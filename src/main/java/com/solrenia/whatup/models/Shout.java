/*
 * Models a shout posted to an event. shoutFromJson parses one shout, shoutsFromJson maps an
 * optional shouts array through it, and shoutToMap builds a map of string lists from it. Three
 * static filters narrow a list. byCategory goes through each shout's event in the user's events to
 * reach that event's topic. byCategories matches the shout's own categoryId. byGroup keeps shouts
 * whose userId is in the selected friend group. shouterImage and image start null, and parsing
 * never fills them.
 */
package com.solrenia.whatup.models;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Shout {
    public int id;
    public String source;
    public String shouter;
    public String shouter_url;
    public Bitmap shouterImage = null;
    public String userId;
    public String eventId;
    public String eventName;
    public String latitude;
    public String longitude;
    public int categoryId;
    public String flag;
    public boolean flagged_by;
    /**
     * Read with getAsString, so a numeric ups value is kept as its text, such as "3", not as a
     * count.
     */
    public String ups;
    public boolean upped_by;
    public String text;
    public String url;
    public String vidUrl;
    public BitmapDrawable image = null;


    public Shout(int id, String source, String shouter, String shouter_url, String userId, String eventId,
                 String eventName, String latitude, String longitude, int categoryId, String flag,
                 boolean flagged_by, String ups, boolean upped_by, String text, String url, String vidUrl) {
        this.id          = id;
        this.source      = source;
        this.shouter     = shouter;
        this.shouter_url = shouter_url;
        this.userId      = userId;
        this.eventId     = eventId;
        this.eventName   = eventName;
        this.latitude    = latitude;
        this.longitude   = longitude;
        this.categoryId  = categoryId;
        this.flag        = flag;
        this.flagged_by  = flagged_by;
        this.ups         = ups;
        this.upped_by    = upped_by;
        this.text        = text;
        this.url         = url;
        this.vidUrl      = vidUrl;
    }

    /**
     * The url, video_url and shouter_url values may be JSON null and then become empty strings,
     * but each key must exist: a missing key makes get return null, and the isJsonNull call then
     * throws. Every other key must exist and hold a non-null value.
     */
    public static Shout shoutFromJson(JsonObject json) {
        String url = "";
        if(!json.get("url").isJsonNull())
            url = json.get("url").getAsString();

        String vidUrl = "";
        if(!json.get("video_url").isJsonNull())
            vidUrl = json.get("video_url").getAsString();

        String shouter_url = "";
        if(!json.get("shouter_url").isJsonNull())
            shouter_url = json.get("shouter_url").getAsString();

        return new Shout(json.get("id").getAsInt(),
                json.get("source").getAsString(),
                json.get("shouter").getAsString(),
                shouter_url,
                json.get("user_id").getAsString(),
                json.get("event_id").getAsString(),
                json.get("event_name").getAsString(),
                json.get("latitude").getAsString(),
                json.get("longitude").getAsString(),
                json.get("category_id").getAsInt(),
                json.get("flag").getAsString(),
                json.get("flagged_by").getAsBoolean(),
                json.get("ups").getAsString(),
                json.get("upped_by").getAsBoolean(),
                json.get("text").getAsString(),
                url,
                vidUrl);
    }

    public static ArrayList<Shout> shoutsFromJson(JsonObject json) {
        ArrayList<Shout> shouts = new ArrayList<Shout>();

        if(json.get("shouts") != null) {
            for(JsonElement e : json.get("shouts").getAsJsonArray()) {
                shouts.add(Shout.shoutFromJson(e.getAsJsonObject()));
            }
        }

        return shouts;
    }

    public HashMap<String, List<String>> shoutToMap(){
        HashMap<String, List<String>> hashMap = new HashMap<>();
        // Each value is a one-element list made with an anonymous ArrayList subclass. The shouter
        // key carries userId, not the shouter's name, and the event id goes under eventId rather
        // than event_id.
        hashMap.put("url", new ArrayList<String>(){{add(url);}});
        hashMap.put("text", new ArrayList<String>(){{add(text);}});
        hashMap.put("shouter", new ArrayList<String>(){{add(userId);}});
        hashMap.put("eventId", new ArrayList<String>(){{add(eventId);}});

        return hashMap;
    }

    // get all shouts by given category
    public static ArrayList<Shout> byCategory(ArrayList<Shout> shouts, Category category){
        ArrayList<Shout> found = new ArrayList<>();
        for(Shout s : shouts){
            if(Event.findById(User.getInstance().events, s.eventId).topicId == category.id){
                found.add(s);
            }
        }
        return found;
    }

    // get all shouts by given categories
    public static ArrayList<Shout> byCategories(ArrayList<Shout> shouts, ArrayList<Category> cats){
        // The outer loop runs over the categories, so results are grouped in category order.
        // Example: for cats with ids [2, 5] and shouts s1 (5) and s2 (2), the result is [s2, s1].
        // A category id listed twice adds its shouts twice.
        ArrayList<Shout> found = new ArrayList<>();
        for(Category c : cats){
            for(Shout s : shouts){
                if(s.categoryId == c.id) found.add(s);
            }
        }
        return found;
    }

    // Get all shouts by certain selected friend_group
    public static ArrayList<Shout> byGroup(ArrayList<Shout> shouts) {
        ArrayList<Shout> selectedShouts = new ArrayList<>();
        // FriendGroup.getSelected returns null when no groups are loaded, so friend groups must be
        // loaded before this is called.
        ArrayList<String> groupIds = FriendGroup.getSelected().friendIds;

        // Iterate through shouts and pick only shouts whose user ids exist in group
        for(Shout s : shouts) {
            if(s.userId == null) continue;
            // Shout does not override equals, so this contains check drops only the same object
            // appearing twice, not two equal-looking shouts.
            if(groupIds.contains(s.userId) && !selectedShouts.contains(s))
                selectedShouts.add(s);
        }

        return selectedShouts;
    }

}
