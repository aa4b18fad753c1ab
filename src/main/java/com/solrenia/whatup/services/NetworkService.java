/*
 * Builds Ion HTTP calls against the backend, at paths of the form server + "/api/v1/" + slug,
 * where the base address comes from a string resource. A static bearer token, set through
 * setToken, is attached by request, arrayRequest and multipartRequest. For the events and shouts
 * slugs, the last known device location is added as a GeoLocation header. Results arrive
 * asynchronously through the caller's FutureCallback, parsed as a JSON object, a JSON array or a
 * Bitmap depending on the method.
 */
package com.solrenia.whatup.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.solrenia.whatup.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class NetworkService {
    /**
     * Process-wide; setToken replaces it for every later request.
     */
    private static String accessToken;

    /**
     * Sends request to the backend API. Requests for events and shouts carry the device location.
     */
    public static void request(String method, Context context, String slug, JsonObject param, FutureCallback<JsonObject> callback) {
        // With a null context nothing is sent and the callback is never invoked.
        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Without either location permission no fix is read; the request is still sent.
            boolean located = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // GPS is tried first, then the network provider; both return only a cached fix and may
            // return null.
            Location location = located ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            if (location == null && located) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Without a fix the coordinates stay 0 and are still sent.
            double longitude = 0;
            double latitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            if (slug.equals("events") || slug.equals("shouts")) {
                // The header is longitude then latitude joined by a colon; for example, longitude
                // -73.5 and latitude 45.5 give "-73.5:45.5".
                Ion.with(context).load(method, NetworkService.server(context) + "/api/v1/" + slug).setHeader("Authorization", "Bearer " + accessToken).setHeader("GeoLocation", longitude + ":" + latitude).setJsonObjectBody(param).asJsonObject().setCallback(callback);
            } else {
                // Other slugs carry only the token; for example, slug "users/1" goes to server +
                // "/api/v1/users/1".
                Ion.with(context).load(method, NetworkService.server(context) + "/api/v1/" + slug).setHeader("Authorization", "Bearer " + accessToken).setJsonObjectBody(param).asJsonObject().setCallback(callback);
            }
        }
    }

    public static void arrayRequest(String method, Context context, String slug, JsonObject param, FutureCallback<JsonArray> callback) {
                Log.e("mydebug", "ion array request");
        // Same as request but without location, and with the reply parsed as a JSON array.
        Ion.with(context).load(method, NetworkService.server(context) + "/api/v1/" + slug).setHeader("Authorization", "Bearer " + accessToken).setJsonObjectBody(param).asJsonArray().setCallback(callback);
    }

    /**
     * param maps each form field name to a list of values.
     */
    public static void multipartRequest(String method, Context context, String slug, File file, String fieldName, HashMap<String, List<String>> param, FutureCallback<JsonObject> callback) {
        Log.e("mydebug", "ion multipart request");
        if (slug.equals("events") || slug.equals("shouts")) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Unlike request, missing location permission stops the upload entirely for these
            // slugs: nothing is sent and the callback never runs.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            double longitude = 0;
            double latitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            // The file goes under the form field named by fieldName.
            Ion.with(context).load(method, server(context) + "/api/v1/" + slug).setHeader("Authorization", "Bearer " + getToken()).setHeader("GeoLocation", longitude + ":" + latitude).uploadProgressBar(new ProgressBar(context)).setMultipartParameters(param).setMultipartFile(fieldName, file).asJsonObject().setCallback(callback);
        } else {
            Ion.with(context).load(method, server(context) + "/api/v1/" + slug).setHeader("Authorization", "Bearer " + getToken()).uploadProgressBar(new ProgressBar(context)).setMultipartParameters(param).setMultipartFile(fieldName, file).asJsonObject().setCallback(callback);
        }
    }

    /**
     * Sends request to download photos.
     */
    public static void downloadRequest(Context context, String fileName, FutureCallback<Bitmap> callback) {
        // noCache forces a fresh download of the named file each time.
        Ion.with(context).load(server(context) + "/api/v1/download/" + fileName).noCache().withBitmap().asBitmap().setCallback(callback);
    }

    /**
     * Sends request to download photos by path.
     */
    public static void imageRequest(Context context, String path, FutureCallback<Bitmap> callback) {
        // path is loaded as given, not under the API base, and carries no token.
        Ion.with(context).load(path).progressBar(new ProgressBar(context)).withBitmap().asBitmap().setCallback(callback);
    }

    /**
     * Sets authorization token.
     */
    public static void setToken(String inToken) {
        accessToken = inToken;
    }

    /**
     * Returns authorization token.
     */
    public static String getToken() {
        return accessToken;
    }
    public static String appId(Context context) { return context.getString(R.string.app_id); }

    /**
     * Base address prefixed to every API path here; "/api/v1/" is appended directly, so a trailing
     * slash in the resource would double it.
     */
    public static String server(Context context) {
        return context.getString(R.string.server_ip);
    }
}
