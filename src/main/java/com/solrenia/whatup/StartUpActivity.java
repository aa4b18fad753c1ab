/*
 * Launch screen that starts crash reporting, logs any inbound app link target and a Base64 SHA
 * digest of each signing certificate, and checks Google Play services. On every resume it checks
 * Play services again and then routes on. A user with the application's logged-in flag and a
 * Facebook access token is passed to updateEvents with a pager intent; everyone else goes straight
 * to login. An "event_id" extra from the launching intent is forwarded as "eventId".
 */
package com.solrenia.whatup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import bolts.AppLinks;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StartUpActivity extends BaseActivity {
    /**
     * Request code given to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Log.e("package name:", getPackageName());
            // GET_SIGNATURES fills info.signatures, and each certificate is hashed and logged
            // separately, so several lines can appear.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());

        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        }
        context = this;
        if (!checkPlayServices()) {
            Log.e("mydebug", "service check fails");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here, so routing goes ahead even when Play services are
        // unavailable.
        checkPlayServices();
        firstActivity();
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the library's dialog, an
     * unrecoverable one finishes this activity, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("mydebug", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void firstActivity() {
        Intent i;
        if (((BaseActivity) context).application.isLoggedIn && AccessToken.getCurrentAccessToken() != null) { //the user already logged in
            i = new Intent(this, PagerFragmentActivity.class);
        } else {
            i = new Intent(this, LoginActivity.class);
        }
        if (getIntent().hasExtra("event_id"))
            i.putExtra("eventId", getIntent().getStringExtra("event_id"));
        // When logged in, updateEvents receives the prepared intent and this method starts nothing
        // itself. Otherwise it starts login and finishes, so back does not return here.
        if (((BaseActivity) context).application.isLoggedIn && AccessToken.getCurrentAccessToken() != null)
            updateEvents(context, i);
        else {
            startActivity(i);
            finish();
        }
    }
}
