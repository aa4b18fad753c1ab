/*
 * Launches gallery, photo capture and video capture activities for a result. Each uses its own
 * request code, so the caller's onActivityResult can tell them apart. The camera and video helpers
 * return a File for the caller to keep and read once the result arrives.
 */
package com.solrenia.whatup.services;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class Intents {
    public static final int GALLERY_CODE = 1234;
    public static final int CAMERA_CODE = 4321;
    public static final int VIDEO_CODE = 1342;

    /**
     * Starts the Gallery picker activity.
     */
    public static void galleryActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent,GALLERY_CODE);
    }

    /**
     * Starts Camera activity and returns the file the photo is written to.
     */
    public static File cameraActivity(Activity activity, boolean front) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri theUri = null;
        File theFile = null;

        if (front) cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);

        try {
            // Newer releases get a unique temp file in the app's external pictures folder, shared
            // through the FileProvider authority; older ones write to a fixed path with a file
            // URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                theFile = File.createTempFile("tmp", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                theUri = FileProvider.getUriForFile(activity,
                        "com.solrenia.whatup.provider", theFile);
            } else {
                theFile = new File("/sdcard/tmp.jpg");
                theUri = Uri.fromFile(theFile);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, theUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.startActivityForResult(cameraIntent, CAMERA_CODE);
        return theFile;
    }

    /**
     * Starts Video activity and returns a temporary file.
     */
    public static File videoActivity(Activity activity) {
        // Recording is capped at 10 seconds.
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        File theFile = new File("/sdcard/tmp.jpg");
        activity.startActivityForResult(cameraIntent, VIDEO_CODE);
        return theFile;
    }
}
