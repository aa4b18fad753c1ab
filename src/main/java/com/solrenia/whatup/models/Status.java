/*
 * Holds a status plus a process-wide current status set by setInstance; getInstance lazily creates
 * an empty placeholder with id "0". statusFromJson fills this instance in place and returns it,
 * setting upped when the current user's id appears in upped_by. statusToJson sends the current
 * user's id and leaves out the status id and the upped flag.
 */
package com.solrenia.whatup.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Status {
    public String id;
    public int topicId;
    public String text;
    public int ups;
    public boolean upped;
    public String valid_until;

    public Status(){}

    public Status(String id, int topicId, String text, int ups, String validUntil) {
        this.id          = id;
        this.topicId     = topicId;
        this.text        = text;
        this.ups         = ups;
        this.valid_until = validUntil;
    }

    public Status statusFromJson(JsonObject json) {
        // A missing or JSON-null id becomes "0", the same id the placeholder uses.
        if(json.get("id") != null && !json.get("id").isJsonNull())
            this.id = json.get("id").getAsString();
        else
            this.id = "0";
        this.topicId = json.get("topic_id").getAsInt();
        this.text = json.get("text").getAsString();
        this.ups = json.get("ups").getAsInt();
        this.upped = false;
        // A null valid_until leaves the previous value in place, but the key must exist.
        if(!json.get("valid_until").isJsonNull())
            this.valid_until = json.get("valid_until").getAsString();

        // User.getInstance().id must be set, because equals is called on it. An empty upped_by
        // array leaves upped false.
        for(JsonElement e : json.get("upped_by").getAsJsonArray()) {
            if(User.getInstance().id.equals(e.getAsString()))
                upped = true;
        }
        return this;
    }

    public JsonObject statusToJson() {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", User.getInstance().id);
        json.addProperty("topic_id", this.topicId);
        json.addProperty("text" , this.text);
        json.addProperty("ups" , this.ups);
        json.addProperty("valid_until" , this.valid_until);
        return json;
    }

    /**
     * A package-private static shared by every caller of getInstance and setInstance.
     */
    static Status currentStatus;

    public static Status getInstance() {
        if(currentStatus == null) {
            currentStatus = new Status("0", 0, "", 0, "");
        }
        return currentStatus;
    }

    public static void setInstance(Status status) {
        currentStatus = status;
    }
}
