/*
 * Models a topic by id and name with a selection flag. topicsFromJson maps an optional topics
 * array through topicFromJson, which needs id and name. findByName and findById search a given
 * Category's topics list.
 */
package com.solrenia.whatup.models;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Topic implements Cloneable {
    public int id;
    public String name;
    /**
     * Starts false; neither the constructors nor parsing set it.
     */
    public boolean selected;

    public Topic(int id, String name) {
        this.id       = id;
        this.name     = name;
    }

    public Topic(int id, String name, int any) {
        this.id       = id;
        this.name     = name;
    }

    public Topic(int id, String name, Context context) {
        this.id       = id;
        this.name     = name;
    }

    public static ArrayList<Topic> topicsFromJson(JsonObject json) {
        ArrayList<Topic> topics = new ArrayList<Topic>();

        if(json.get("topics") != null) {
            for(JsonElement e : json.get("topics").getAsJsonArray()) {
                topics.add(Topic.topicFromJson(e.getAsJsonObject()));
            }
        }

        return topics;
    }
    public static Topic topicFromJson(JsonObject json) {
        return new Topic(json.get("id").getAsInt(),
                json.get("name").getAsString());
    }

    /**
     * Both lookups need category.topics to be loaded, use an exact, case-sensitive name or id
     * match, return the first match in list order, and return null when none matches.
     */
    public static Topic findByName(Category category, String name) {
        for(Topic e : category.topics) {
            if(e.name.compareTo(name) == 0)
                return e;
        }
        return null;
    }
    public static Topic findById(Category category, int id) {
        for(Topic e : category.topics) {
            if(e.id == id)
                return e;
        }
        return null;
    }
}
