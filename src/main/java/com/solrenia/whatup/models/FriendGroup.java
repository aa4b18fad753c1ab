/*
 * Models a named group of friend ids with a display symbol and a selection flag, built from a JSON
 * object whose members array is reduced to its id strings. Selection is shared through the
 * singleton User's friendGroups list: select clears every flag in that list before setting its
 * own, and the no-argument getSelected reads the flag back, falling back to the first group when
 * none is flagged.
 */
package com.solrenia.whatup.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendGroup {
    public String id;
    public String name;
    public ArrayList<String> friendIds;
    /**
     * A boxed Boolean, so a group made with the no-argument constructor and never parsed or
     * selected holds null here, and unboxing it in getSelected(from) throws a
     * NullPointerException.
     */
    public Boolean selected;
    public Category symbol;

    public FriendGroup() {}

    public FriendGroup(String id, String name, ArrayList<String> friendIds, Boolean selected) {
        this.id          = id;
        this.name        = name;
        this.friendIds   = friendIds;
        this.selected    = selected;
    }

    /**
     * After this call symbol is never null: an id with no matching category gets a placeholder
     * Category(0, "", 0) instead.
     */
    public void setSymbol(int symbolId) {
        this.symbol = Category.findById(symbolId);

        if(this.symbol == null)
            this.symbol = new Category(0, "", 0);
    }

    /**
     * Fills this instance in place. The keys members, id, name and symbol_id must all be present.
     * Only each member object's id is kept, in array order. selected is reset to false, so
     * reparsing a group drops its selection.
     */
    public void friendGroupFromJson(JsonObject fgObject) {
        JsonArray friendsArray = fgObject.get("members").getAsJsonArray();
        ArrayList<String> friendIds = new ArrayList<>();

        for(int i = 0; i < friendsArray.size(); i++) {
            JsonObject friendObject = friendsArray.get(i).getAsJsonObject();
            String friendId = friendObject.get("id").getAsString();
            friendIds.add(friendId);
        }

        this.id = fgObject.get("id").getAsString();
        this.name = fgObject.get("name").getAsString();
        this.setSymbol(fgObject.get("symbol_id").getAsInt());
        this.friendIds = friendIds;
        this.selected = false;
    }

    /**
     * Keeps the groups whose flag is true, in list order; an empty input gives an empty list.
     */
    public static ArrayList<FriendGroup> getSelected(ArrayList<FriendGroup> from){
        ArrayList<FriendGroup> selected = new ArrayList<>();
        for(FriendGroup fg : from){
            if(fg.selected){
                selected.add(fg);
            }
        }
        return selected;
    }

    /**
     * Uses an exact, case-sensitive name match; with duplicate names the earliest group wins, and
     * null is returned when nothing matches.
     */
    public static FriendGroup findByName(ArrayList<FriendGroup> groups, String groupName){
        for(FriendGroup fg : groups){
            if(fg.name.compareTo(groupName) == 0){
                return fg;
            }
        }
        return null;
    }

    // Select only one friend group
    public void select() {
        for(FriendGroup fg : User.getInstance().friendGroups) {
            fg.selected = false;
        }
        this.selected = true;
    }

    /**
     * Returns null only when no groups are loaded, so a caller such as Shout.byGroup always gets a
     * group once the list has any entries.
     */
    public static FriendGroup getSelected() {
        ArrayList<FriendGroup> groups = User.getInstance().friendGroups;

        // Check if groups has been loaded yet
        if(groups.size() == 0)
            return null;

        // Check if a group has been selected
        for(FriendGroup group : groups) {
            if(group.selected)
                return group;
        }

        // Fall back to the first group
        return User.getInstance().friendGroups.get(0);
    }
}
