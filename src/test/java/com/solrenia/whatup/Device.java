package com.solrenia.whatup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Test helper: what the device answers (permissions, a GPS fix, the gallery), the backend
 * replacement, and a user who signed up and logged in through the app's own screens.
 */
public class Device {
    public static final String PASSWORD = "secret12";
    static int users = 0;

    /** A fresh device: the backend runs, permissions are granted, the GPS has a fix in New York. */
    public static void prepare() {
        backend.BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("00")};
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        setLocation(40.75, -73.98);
        // a fresh app process: no user, categories, organizations or Facebook log-in kept from another one
        User.nullInstance(app);
        com.solrenia.whatup.models.Data.getInstance().categories.clear();
        com.solrenia.whatup.models.Data.getInstance().organizations.clear();
        ShoutCreateActivity.shoutOrg = null;
        if (com.facebook.FacebookSdk.isInitialized()) com.facebook.AccessToken.setCurrentAccessToken(null);
        try {
            // the file provider's paths, which point into the files of the previous test's device
            java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        BaseApplication.isLoggedIn = false;
        NetworkService.setToken(null);
        failing = null;
        com.koushikdutta.async.http.AsyncHttpClient client = com.koushikdutta.ion.Ion.getDefault(app).getHttpClient();
        if (!client.getMiddleware().contains(CONNECTION))
            client.insertMiddleware(CONNECTION);
    }

    /** While set, the device's connection fails for the backend paths (after /api/v1/) that match it. */
    public static volatile String failing;

    private static final com.koushikdutta.async.http.SimpleMiddleware CONNECTION = new com.koushikdutta.async.http.SimpleMiddleware() {
        @Override
        public com.koushikdutta.async.future.Cancellable getSocket(GetSocketData data) {
            String path = data.request.getUri().getPath();
            if (failing == null || !path.startsWith("/api/v1/") || !path.substring(8).matches(failing))
                return null;
            data.connectCallback.onConnectCompleted(new IOException("connection lost"), null);
            return com.koushikdutta.async.future.SimpleCancellable.COMPLETED;
        }
    };

    public static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Runs the main looper until the condition holds (the server answers on other threads). The
     * device's clock goes on meanwhile, so what the app or Ion posts for later runs too, and Ion's
     * I/O thread is woken each round, as a request now and then waits for a wake-up it missed.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).getServer().post(() -> { });
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Waits for the activity to start another one, and starts that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(started[0].getComponent().getClassName()), started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static AlertDialog dialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A picture in the gallery: the media provider answers its file path. */
    public static Uri galleryPicture(int color) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + color + ".png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    }

    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        // picture 1 is the gallery's; a picture the camera took is kept as picture 2, in one file
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "2");
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = uri.getLastPathSegment().equals("1") ? new File(path) : new File(getContext().getCacheDir(), "media.jpg");
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Answers the camera the activity started: the camera app writes its picture into the file. */
    public static void camera(Activity activity, File file) {
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Posts an event, under way for three more hours, with the body EventCreateActivity sends; returns its id. */
    public static String postEvent(String name, boolean isPublic, String creatorId, double latitude, double longitude) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("name", name);
        json.addProperty("details", "Details");
        json.addProperty("topic_id", 1);
        json.addProperty("category_id", 1);
        json.addProperty("created_by_id", creatorId);
        json.addProperty("created_by_type", isPublic ? "Organization" : "User");
        json.addProperty("start_time", com.solrenia.whatup.services.Util.calendarDateToUtc(new java.util.Date(System.currentTimeMillis() - 3600000)));
        json.addProperty("end_at", com.solrenia.whatup.services.Util.calendarDateToUtc(new java.util.Date(System.currentTimeMillis() + 3 * 3600000)));
        json.addProperty("location", "Midtown");
        json.addProperty("latitude", latitude + "");
        json.addProperty("longitude", longitude + "");
        json.addProperty("source", "");
        json.addProperty("public", isPublic ? "true" : "false");
        String[] id = new String[1];
        NetworkService.request("POST", RuntimeEnvironment.getApplication(), "events", json, (e, result) -> id[0] = result.getAsJsonObject("event").get("id").getAsString());
        idleUntil(() -> id[0] != null);
        return id[0];
    }

    /** Signs a new user up on the sign-up screen, with a gallery picture; returns the email. */
    public static String signUp(String firstName) {
        return signUp(firstName, firstName.toLowerCase() + (++users) + System.nanoTime() % 100000);
    }

    /** Signs the user of this user name up, with a gallery picture; returns the email. */
    public static String signUp(String firstName, String name) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.user_name, name);
        type(signUp, R.id.email, name + "@example.com");
        type(signUp, R.id.first_name, firstName);
        type(signUp, R.id.last_name, "Tester");
        type(signUp, R.id.password, PASSWORD);
        type(signUp, R.id.password_confirm, PASSWORD);
        click(signUp.findViewById(R.id.profile_pic));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent pick = shadowOf(signUp).getNextStartedActivity();
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture(Color.BLUE)));
        click(signUp.findViewById(R.id.createButton));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Ok"));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        idleUntil(signUp::isFinishing);
        return name + "@example.com";
    }

    /** Starts the app as the launcher does and logs in with email and password on its Login screen. */
    public static <T extends Activity> T logIn(String email) {
        LoginActivity login = next(Robolectric.buildActivity(StartUpActivity.class).setup().get());
        type(login, R.id.email, email);
        type(login, R.id.password, PASSWORD);
        click(login.findViewById(R.id.loginButton));
        return next(login);
    }

    /** A new user, signed up, logged in, terms accepted, through the tutorial to the main pager. */
    public static PagerFragmentActivity enter(String firstName) {
        return enterAs(signUp(firstName));
    }

    /** Logs in and goes through terms and tutorial when they come, to the main pager. */
    public static PagerFragmentActivity enterAs(String email) {
        Activity next = logIn(email);
        if (next instanceof TermsActivity) {
            click(next.findViewById(R.id.accept));
            next = next(next);
        }
        if (next instanceof TutorialActivity) {
            ((android.support.v4.view.ViewPager) next.findViewById(R.id.tutorialPager)).setCurrentItem(7);
            next = next(next);
        }
        return (PagerFragmentActivity) next;
    }
}
