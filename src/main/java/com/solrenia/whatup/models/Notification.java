/*
 * Parses notifications from JSON. notificationsFromJson maps each element of an optional
 * notifications array through notificationFromJson, which needs id, text and created_at to be
 * present.
 */
package com.solrenia.whatup.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Notification implements Cloneable  {

    public int id;
    public String text;
    /**
     * Kept as the received string; it is never parsed into a date.
     */
    public String createdAt;

    public Notification(int id, String text, String createdAt) {
        this.id = id;
        this.text = text;
        this.createdAt = createdAt;
    }

    public static ArrayList<Notification> notificationsFromJson(JsonObject json) {
        ArrayList<Notification> notifications = new ArrayList<Notification>();

        // Only an absent key yields an empty list; a key that is present must hold an array.
        if(json.get("notifications") != null) {
            for(JsonElement e : json.get("notifications").getAsJsonArray()) {
                notifications.add(Notification.notificationFromJson(e.getAsJsonObject()));
            }
        }
        return notifications;
    }

    public static Notification notificationFromJson(JsonObject json) {
        return new Notification(json.get("id").getAsInt(),
                                json.get("text").getAsString(),
                                json.get("created_at").getAsString());
    }
}
