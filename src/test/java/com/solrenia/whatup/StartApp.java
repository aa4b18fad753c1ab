/*
 * Works in a set order: it starts the backend, puts a signature on the package info, then launches
 * StartUpActivity. It takes the activity that StartUpActivity started from Robolectric's record of
 * the intent and builds that activity itself. The built activity is made visible so its decor view
 * can be walked by print and drawn into a fixed-size bitmap.
 */
package com.solrenia.whatup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire runs it only when named): starts the backend replacement, launches
 * StartUpActivity as the launcher icon would, follows the screen it opens, prints that screen's
 * class and visible texts and writes its screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        backend.BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Puts a one-entry signature array on the package's stored info, so code that reads the
        // package signatures finds one.
        info.signatures = new Signature[]{new Signature("00")};

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        // StartUpActivity only starts the next screen. Robolectric does not run that intent, so
        // the class named in its component is built here with the same intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();

        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // Exact measure specs force a 1080 by 1920 layout, the same size as the bitmap, so the
        // drawn view fills the screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and skips any view not VISIBLE together with all its
     * children. A TextView prints its text, or, when the text is empty, its hint in parentheses;
     * for example, an empty field with hint "Email" prints "(Email)". A view with neither prints
     * nothing, and newlines become spaces so each view takes one line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (shown.length() > 0) System.out.println("  " + shown.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
