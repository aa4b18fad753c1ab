// Stand-in for Play services' Places: the entry point to the place data API stand-in.
package com.google.android.gms.location.places;

public class Places {
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
