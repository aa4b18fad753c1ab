/*
 * Process-wide holder for categories and organizations, created lazily on the first getInstance
 * call and shared by the model lookups.
 */
package com.solrenia.whatup.models;

import java.util.ArrayList;

public class Data {

    static Data data;
    public ArrayList<Category> categories = new ArrayList<>();
    public ArrayList<Organization> organizations = new ArrayList<>();

    public static Data getInstance() {
        if (data == null) {
            data = new Data();
        }
        return data;
    }

    public ArrayList<String> organizationNames() {
        ArrayList<String> names = new ArrayList<>();
        // The list begins with Myself, followed by the organization names in order.
        names.add("Myself");
        for (Organization org : organizations)
            names.add(org.name);
        return names;
    }
}
