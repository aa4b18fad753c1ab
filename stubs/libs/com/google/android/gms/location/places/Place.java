// Stand-in for Play services' Place: a place typed in the place picker stand-in.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Place {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_POINT_OF_INTEREST = 1013;

    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    // A place without a name is only an address.
    public List<Integer> getPlaceTypes() {
        return Collections.singletonList(name.length() == 0 ? TYPE_OTHER : TYPE_POINT_OF_INTEREST);
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
