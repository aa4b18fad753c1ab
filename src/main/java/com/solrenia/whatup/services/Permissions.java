package com.solrenia.whatup.services;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission requests for photos and the camera.
 */
public class Permissions {
    public static final int REQUEST_ACTION_PHOTOS = 2345;

    public static void askPhotos(final Activity activity, final Runnable callback) {
        int permCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int permWriteCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permCamera = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);

        // All three granted run the callback now. When any is missing all three are requested.
        // The callback is then not run; the outcome arrives in onRequestPermissionsResult with
        // REQUEST_ACTION_PHOTOS.
        if (permCheck == PackageManager.PERMISSION_GRANTED
                && permWriteCheck == PackageManager.PERMISSION_GRANTED
                && permCamera == PackageManager.PERMISSION_GRANTED)
            callback.run();
        else {
            String[] items = { Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA };
            ActivityCompat.requestPermissions(activity, items, REQUEST_ACTION_PHOTOS);
        }
    }

}
