/*
 * Stores and reads a single float distance setting in the private preferences file named after
 * StartUpActivity.
 */
package com.solrenia.whatup.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrenia.whatup.StartUpActivity;

public class EventsService {
    private static final String PROPERTY_EVENT_DIST = "event_distance";
    /**
     * Static and set by the constructor, so one instance must be built with a Context before any
     * read or write.
     */
    private static Context mContext;

    public EventsService(Context context) {
        mContext = context;
    }

    public void setDistance(float distance) {
        SharedPreferences prefs = getEventPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putFloat(PROPERTY_EVENT_DIST, distance);
        editor.commit();
    }

    public float getDistance() {
        SharedPreferences prefs = getEventPreferences();
        // Returns 10 when no distance has been saved.
        float miles =  prefs.getFloat(PROPERTY_EVENT_DIST, 10.0f);
        return miles;
    }

    private static SharedPreferences getEventPreferences() {
        return mContext.getSharedPreferences(StartUpActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
