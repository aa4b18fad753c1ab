/*
 * Reads the current Firebase registration token and keeps it in the same private preferences file
 * that EventsService uses, so it can be read back later.
 */
package com.solrenia.whatup.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solrenia.whatup.StartUpActivity;

public class FirebaseIdService extends FirebaseInstanceIdService {
        private static final String PROPERTY_REG_ID = "registration_id";
        /**
         * Static and set only by the Context constructor; setToken and getToken need an instance
         * built with a Context first, since the no-argument constructor leaves this unset.
         */
        private static Context mContext;

        public FirebaseIdService() {}

        public FirebaseIdService(Context context) {
            mContext = context;
        }

        @Override
        public void onTokenRefresh() {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // The refreshed token is not stored here; setToken must be called to save it.
            Log.d("mydebug", "FCM Refreshed Token: " + (refreshedToken != null ? "received" : "none"));
        }

        public void setToken() {
            SharedPreferences prefs = getFCMPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            String token = FirebaseInstanceId.getInstance().getToken();

            Log.d("mydebug", "FCM Token: " + (token != null ? "received" : "none"));

            editor.putString(PROPERTY_REG_ID, token);
            editor.commit();
        }

        public String getToken() {
            SharedPreferences prefs = getFCMPreferences();
            // Returns an empty string when setToken has never stored a value.
            return prefs.getString(PROPERTY_REG_ID, "");
        }

        private static SharedPreferences getFCMPreferences() {
            return mContext.getSharedPreferences(StartUpActivity.class.getSimpleName(), MODE_PRIVATE);
        }


}
