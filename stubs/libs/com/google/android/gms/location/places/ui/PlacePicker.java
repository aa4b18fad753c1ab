// Stand-in for Play services' PlacePicker: opens PlacePickerActivity, where the user types the place, and reads the picked place back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    static final String EXTRA_NAME = "place_name";
    static final String EXTRA_ADDRESS = "place_address";
    static final String EXTRA_LATITUDE = "place_latitude";
    static final String EXTRA_LONGITUDE = "place_longitude";

    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_ADDRESS),
                new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0)));
    }

    public static class IntentBuilder {

        public IntentBuilder() {}

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This never throws, unlike Play services, which throws these exceptions when Play
            // services is missing or needs repair.
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
