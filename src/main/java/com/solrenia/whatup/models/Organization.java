/*
 * Parses organizations from JSON and manages a multi-select over Data's shared organizations list,
 * where an entry named all stands for every organization. select keeps all and the specific
 * choices exclusive: picking all clears the others, picking a specific one unflags all, and
 * unflagging the last specific one flags all again. The lookup methods all scan
 * Data.getInstance().organizations, so that list must be loaded first.
 */
package com.solrenia.whatup.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class Organization implements Cloneable {

    public int id;
    public String name;
    public boolean selected;

    public Organization(int id, String name) {
        this.id       = id;
        this.name     = name;
    }

    public static ArrayList<Organization> organizationsFromJson(JsonObject json) {
        ArrayList<Organization> list = new ArrayList<Organization>();

        if(json.get("organizations") != null) {
            for(JsonElement e : json.get("organizations").getAsJsonArray()) {
                list.add(Organization.organizationFromJson(e.getAsJsonObject()));
            }
        }
        return list;
    }
    public static Organization organizationFromJson(JsonObject json) {
        return new Organization(json.get("id").getAsInt(),
                                json.get("name").getAsString());
    }

    /**
     * Needs an organization named exactly all in Data's list, because allOrganizations is looked
     * up there, not in the list passed in, and its flag is written in every branch except the one
     * that deselects while another remains flagged.
     */
    public static void select(ArrayList<Organization> organizations, Organization organization) {
        // Grab pointer for 'all' organization
        Organization allOrganizations = Organization.findByName("all");

        // If 'all' was selected, then deselect everything, and select 'all'
        if("all".equals(organization.name)) {
            for(Organization org : organizations)
                org.selected = false;

            // Select allOrganizations
            allOrganizations.selected = true;
        } else {
            if(organization.selected) {
                // Deselect
                organization.selected = false;

                // If all organizations are deselected, also select 'all' organization
                boolean isEmpty = true;
                // Example: with only B flagged, deselecting B leaves no flags, so all is flagged.
                // If C is still flagged, all stays off.
                for(Organization org : organizations) {
                    if(org.selected)
                        isEmpty = false;
                }

                if(isEmpty)
                    allOrganizations.selected = true;
            } else {
                // Deselect all organizations
                allOrganizations.selected = false;

                // Then select chosen organization, along with others
                organization.selected = true;
            }
        }
    }
    /**
     * Returns every flagged organization in list order; the list is empty when none are flagged.
     */
    public static ArrayList<Organization> getAllSelected() {
        ArrayList<Organization> selected = new ArrayList<Organization>();
        for(Organization e : Data.getInstance().organizations) {
            if(e.selected)
                selected.add(e);
        }
        return selected;
    }
    /**
     * Returns the first flagged organization in list order, or null when none is flagged.
     */
    public static Organization getSelected() {
        for(Organization e : Data.getInstance().organizations) {
            if(e.selected)
                return e;
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive match; the first match wins.
     */
    public static Organization findByName(String name) {
        for(Organization e : Data.getInstance().organizations) {
            if(e.name.compareTo(name) == 0)
                return e;
        }
        return null;
    }
    public static Organization findById(int id) {
        for(Organization e : Data.getInstance().organizations) {
            if(e.id == id)
                return e;
        }
        return null;
    }
}
