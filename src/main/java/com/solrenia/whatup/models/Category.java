/*
 * Category model holding an id, a name, its topics and a selected flag, built from server JSON and
 * looked up in the shared Data singleton's categories list. Selection keeps a rule around a
 * category named all: choosing all clears the other flags, choosing another category clears all,
 * and clearing the last chosen one sets all again. The static lookups scan
 * Data.getInstance().categories, so they see whatever that list holds when called.
 */
package com.solrenia.whatup.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

// Represents a category grouping for event topics

public class Category implements Cloneable{

    public int id;
    public String name;
    public ArrayList<Topic> topics = new ArrayList<>();
    public boolean selected;

    public Category(int i, String n){
        id = i;
        name = n;
    }

    /**
     * The context and icon constructors set only id and name, like the two-argument one.
     */
    public Category(int i, String n, Context con){
        id = i;
        name = n;
    }

    public Category(int i, String n, int icon){
        id = i;
        name = n;
    }

    // Collect categories from categories array
    public static ArrayList<Category> categoriesFromJson(JsonObject json) {

        ArrayList<Category> result = new ArrayList<>();
        // A missing categories key yields an empty list; a present value that is not an array
        // throws from getAsJsonArray.
        if (json.get("categories") != null) {
            JsonArray categoriesJson = json.get("categories").getAsJsonArray();
            for (JsonElement ev : categoriesJson) {
                JsonObject category = ev.getAsJsonObject();
                result.add(categoryFromJson(category));
            }
        }
        return result;
    }

    // Get single category from json
    public static Category categoryFromJson(JsonObject categoryJson) {

        // id and name are required; for a missing key get returns null and the chained call
        // throws.
        Category category = new Category(categoryJson.get("id").getAsInt(), categoryJson.get("name").getAsString());
        category.topics = Topic.topicsFromJson(categoryJson);
        return category;
    }

    // Get drawable resource id by its name
    public int getResId(String resName, Class<?> c, Context context) {
        // Looks up a drawable by name in the app's own package; getIdentifier returns 0 when no
        // drawable has that name.
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    // Handle category select/unselect actions
    public static void select(ArrayList<Category> list, Category cat){
        // Requires a category named all in the shared Data list; otherwise all is null and the
        // assignments to it throw.
        Category all = Category.findByName("all");
        if("all".equals(cat.name)){
            // If selected category is all then unselect all other and select all
            for (Category category : list)
                category.selected = false;
            all.selected = true;
        } else {
            if(cat.selected) {
                // If unselect making sure category is not a last selected. Otherwise - make all selected
                cat.selected = false;
                // Example: with only Music selected, unselecting it leaves none set in the list,
                // so all is selected again.
                boolean noneSelected = true;
                for (Category category : list)
                    if(category.selected)
                        noneSelected = false;
                if(noneSelected)
                    all.selected = true;
            } else {
                // If select, then unselect all, and select cat
                all.selected = false;
                cat.selected = true;
            }
        }
    }

    /**
     * Returns the selected categories in list order, or an empty list when none is selected.
     */
    public static ArrayList<Category> getAllSelected(){
        ArrayList<Category> selected = new ArrayList<>();
        for (Category cat : Data.getInstance().categories) {
            if (cat.selected) {
                selected.add(cat);
            }
        }
        return selected;
    }

    /**
     * Returns only the first selected category, or null when none is selected.
     */
    public static Category getSelected(){
        for (Category cat : Data.getInstance().categories) {
            if (cat.selected) {
                return cat;
            }
        }
        return null;
    }

    // Find in data categories by name
    public static Category findByName(String name) {
        for (Category curCategory : Data.getInstance().categories) {
            // Exact, case-sensitive match; among duplicate names the first wins.
            if (curCategory.name.compareTo(name) == 0)
                return curCategory;
        }
        return null;
    }

    // Find in data categories by id
    public static Category findById(int id) {
        for (Category curCategory : Data.getInstance().categories) {
            if (curCategory.id == id)
                return curCategory;
        }
        return null;
    }

    /**
     * Builds copies of the categories whose name differs from name, leaving the shared list
     * unchanged; Object.clone is shallow here, so each copy shares its topics list with the
     * original.
     */
    public static ArrayList<Category> removeCategory(String name){
        ArrayList<Category> categories = Data.getInstance().categories;
        ArrayList<Category> categoriesCopy = new ArrayList<>(categories.size());
        for (Category cur : categories) {
            if(!cur.name.equals(name)) {
                try {
                    categoriesCopy.add((Category) cur.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return categoriesCopy;
    }

}
