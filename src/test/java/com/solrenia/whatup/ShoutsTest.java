/*
 * Robolectric tests of the Shouts feed and shout creation against the backend reached through
 * NetworkService. Before each test the device is prepared and moved to coordinates of its own.
 * Events and shouts are posted directly through call() and shout(). The test then enters the app
 * as some user and finds feed rows by their text. Answers arrive asynchronously, so every check
 * that depends on them waits with Device.idleUntil. The list() helper rebinds and lays out the
 * RecyclerView before each lookup; row() and pullText() read the laid-out children, so they depend
 * on it.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrenia.whatup.services.NetworkService;

import com.solrenia.whatup.controls.RemovableItemList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShoutsTest {
    /**
     * place starts between 0 and 39 from nanoTime, and setUp bumps it once per test. Being static,
     * it runs on across the fresh instances JUnit makes, so each test gets a distinct spot. If
     * place is 7, the first test sits at (17, 107) and the next at (18, 108).
     */
    static int place = (int) (System.nanoTime() % 40);
    /**
     * Static so that the "campusradio" promoter account is signed up at most once per JVM run.
     */
    static boolean promoterSignedUp;
    /**
     * The device's current position; event() posts at exactly this point.
     */
    double lat, lon;

    /** A fresh device in a place of its own, so no other test's events or shouts are in range. */
    @Before
    public void setUp() {
        Device.prepare();
        // Post-increment: this test uses the current place, and the next test gets place + 1.
        moveTo(10 + place, 100 + place++);
    }

    /**
     * Keeps the fields and the device location in step, so posted events are where the device
     * reports being.
     */
    void moveTo(double latitude, double longitude) {
        lat = latitude;
        lon = longitude;
        Device.setLocation(lat, lon);
    }

    /**
     * Turns the asynchronous request into a blocking call by waiting until the callback sets done.
     * Single-element arrays are used because lambdas can only capture effectively final locals.
     * The error argument is dropped, so a failed request just returns whatever result the callback
     * passed, possibly null.
     */
    static JsonObject call(String method, String slug, JsonObject json) {
        JsonObject[] out = new JsonObject[1];
        boolean[] done = new boolean[1];
        NetworkService.request(method, RuntimeEnvironment.getApplication(), slug, json, (e, result) -> {
            out[0] = result;
            done[0] = true;
        });
        Device.idleUntil(() -> done[0]);
        return out[0];
    }

    /** A public event here, with the body EventCreateActivity sends; returns its id. */
    String event(String name) {
        return Device.postEvent(name, true, "5", lat, lon);
    }

    /** A shout as ShoutCreateActivity posts it without a picture. */
    static void shout(String eventId, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("text", text);
        json.addProperty("shouter_type", "User");
        json.addProperty("shouter_id", "");
        json.addProperty("event_id", eventId);
        json.addProperty("flag", 0);
        json.addProperty("ups", 0);
        call("POST", "shouts", json);
    }


    /**
     * Rebinding every row first means a row's text reflects its current shout. Laying out into a
     * 30000-pixel-tall area makes the rows children of the list, and row() only searches among
     * children.
     */
    static RecyclerView list(Activity pager) {
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.recyclerShoutList);
        // rows bound afresh from their shouts, as after a scroll: an answer may have updated a row
        // that was bound to another shout meanwhile
        if (list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 30000);
        return list;
    }

    /** The row of the shout with this text, or null. */
    static View row(Activity pager, String text) {
        RecyclerView list = list(pager);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.shoutText);
            if (t != null && t.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the last laid-out child is the footer row holding the pullShouts text.
     */
    static String pullText(Activity pager) {
        RecyclerView list = list(pager);
        return text(list.getChildAt(list.getChildCount() - 1), R.id.pullShouts);
    }

    /** The middle pixel of a picture (JPEG upload shifts colours slightly). */
    static int center(android.graphics.drawable.Drawable d) {
        // Any drawable that is not a BitmapDrawable, including null, yields 0. Colour checks on
        // that fail, so waits on them keep going until the picture has loaded.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static void yes() {
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void feedShowsShoutsNearTheDeviceWithShouterPicture() {
        Device.signUp("Ida");
        String fair = "Fair" + System.nanoTime();
        shout(event(fair), "Near one");
        // One degree north holds the far shout. Moving back by one degree returns to the original
        // spot, where only the near event is in range.
        moveTo(lat + 1, lon);
        shout(event("Far" + System.nanoTime()), "Far one");
        moveTo(lat - 1, lon);
        PagerFragmentActivity pager = Device.enter("Jon");
        Device.idleUntil(() -> row(pager, "Near one") != null);
        assertNull(row(pager, "Far one"));
        assertEquals("Ida Tester @ " + fair, text(row(pager, "Near one"), R.id.shoutInfo));
        assertEquals("Click here to pull more shouts", pullText(pager));
        // Waits for the shouter's picture to load, judged by a strongly blue middle pixel.
        Device.idleUntil(() -> Color.blue(center(((ImageView) row(pager, "Near one").findViewById(R.id.friendImage)).getDrawable())) > 240);
    }

    @Test
    public void pullsMoreShoutsAfterTheLastOne() {
        Device.signUp("Kim");
        String id = event("Race" + System.nanoTime());
        for (int i = 1; i <= 22; i++)
            shout(id, "shout " + i);
        PagerFragmentActivity pager = Device.enter("Lou");
        Device.idleUntil(() -> list(pager).getAdapter() != null && list(pager).getAdapter().getItemCount() == 21);
        assertNull(row(pager, "shout 1"));
        Device.click(list(pager).getChildAt(list(pager).getChildCount() - 1));
        Device.idleUntil(() -> list(pager).getAdapter().getItemCount() == 23);
        assertTrue(row(pager, "shout 1") != null);
    }

    @Test
    public void likeReportAndBlock() {
        Device.signUp("Mia");
        String id = event("Expo" + System.nanoTime());
        shout(id, "like me");
        // Mia posts two shouts and Ned one. Oli likes, reports and blocks, so blocking Ned must
        // remove only Ned's shout while Mia's "like me" stays.
        shout(id, "report me");
        Device.signUp("Ned");
        shout(id, "block me");
        PagerFragmentActivity pager = Device.enter("Oli");
        Device.idleUntil(() -> row(pager, "block me") != null && row(pager, "like me") != null);
        assertEquals("Report", text(row(pager, "like me"), R.id.flagLabel));
        Device.click(row(pager, "like me").findViewById(R.id.upShout));
        Device.idleUntil(() -> text(row(pager, "like me"), R.id.likeLabel).equals("Liked"));
        assertEquals("1 Like", text(row(pager, "like me"), R.id.likes));
        // Reporting asks for confirmation; the row disappears only after yes().
        Device.click(row(pager, "report me").findViewById(R.id.flagShout));
        yes();
        Device.idleUntil(() -> row(pager, "report me") == null);
        Device.click(row(pager, "block me").findViewById(R.id.blockUser));
        yes();
        Device.idleUntil(() -> row(pager, "block me") == null);
        assertTrue(row(pager, "like me") != null);
    }

    @Test
    public void swipedShoutIsReportedAndGoes() throws Exception {
        Device.signUp("Sal");
        shout(event("Fete" + System.nanoTime()), "swipe me");
        PagerFragmentActivity pager = Device.enter("Tia");
        Device.idleUntil(() -> row(pager, "swipe me") != null);
        // The feed's RecyclerView is a RemovableItemList. The AccountTest helpers swipe the row
        // and then tap empty space, after which the shout must leave the feed.
        RemovableItemList shouts = (RemovableItemList) list(pager);
        AccountTest.swipe(shouts, shouts.getChildAdapterPosition(row(pager, "swipe me")));
        AccountTest.tapEmpty(shouts, true);
        Device.idleUntil(() -> row(pager, "swipe me") == null);
    }

    @Test
    public void deleteOwnShoutAndOpenItsEvent() {
        // signUp returns the account identifier that enterAs takes.
        String me = Device.signUp("Pat");
        String expo = "Gala" + System.nanoTime();
        shout(event(expo), "mine");
        PagerFragmentActivity pager = Device.enterAs(me);
        Device.idleUntil(() -> row(pager, "mine") != null);
        // On one's own shout the flag control reads "Delete" instead of "Report", and the block
        // button is hidden.
        assertEquals("Delete", text(row(pager, "mine"), R.id.flagLabel));
        assertEquals(View.INVISIBLE, row(pager, "mine").findViewById(R.id.blockUser).getVisibility());
        // Tapping a shout's info line opens EventViewActivity for the event it was posted in.
        Device.click(row(pager, "mine").findViewById(R.id.shoutInfo));
        EventViewActivity view = Device.next(pager);
        assertEquals(expo, ((TextView) view.findViewById(R.id.event_name)).getText().toString());
        Device.click(row(pager, "mine").findViewById(R.id.flagShout));
        yes();
        Device.idleUntil(() -> row(pager, "mine") == null);
        // Once the only shout is deleted, the footer switches to the empty-feed message.
        assertEquals("There are no Shouts in range", pullText(pager));
    }

    @Test
    public void tutorialShoutComesFirst() {
        Device.signUp("Uma");
        // An event named "tutorial" is sorted first, even though the "Newer" shout was posted
        // after it.
        shout(Device.postEvent("tutorial", true, "5", lat, lon), "Welcome");
        shout(event("Party" + System.nanoTime()), "Newer");
        PagerFragmentActivity pager = Device.enter("Val");
        Device.idleUntil(() -> row(pager, "Welcome") != null && row(pager, "Newer") != null);
        assertEquals("Welcome", text(list(pager).getChildAt(0), R.id.shoutText));
        assertEquals("Newer", text(list(pager).getChildAt(1), R.id.shoutText));
    }

    @Test
    public void emptyTextsAndNotInRange() {
        PagerFragmentActivity pager = Device.enter("Quin");
        Device.idleUntil(() -> list(pager).getAdapter() != null);
        // With no events near the device, both the footer and the action button's dialog say so.
        assertEquals("No Events in range to Shout in", pullText(pager));
        Device.click(pager.findViewById(R.id.actionButton));
        assertEquals("You are not in range of any events to shout in", shadowOf(Device.dialog()).getTitle().toString());
    }

    ShoutCreateActivity create(PagerFragmentActivity pager) {
        // On the Shouts tab the action button starts ShoutCreateActivity, which Device.next
        // returns.
        Device.click(pager.findViewById(R.id.actionButton));
        return Device.next(pager);
    }

    /** Back on the Shouts tab, the list is fetched again. */
    static View shown(PagerFragmentActivity pager, String text) {
        // Switching to the Shouts tab refetches the list, which is why newly posted shouts can
        // then be awaited.
        Device.click(pager.findViewById(R.id.shoutsOverlay));
        Device.idleUntil(() -> row(pager, text) != null);
        return row(pager, text);
    }

    @Test
    public void createTextShoutInTheOnlyEventInRange() {
        String me = Device.signUp("Rae");
        String name = "Jam" + System.nanoTime();
        event(name);
        PagerFragmentActivity pager = Device.enterAs(me);
        ShoutCreateActivity create = create(pager);
        // Validation order: an empty message is rejected first, then a missing check-in. With
        // exactly one event in range, tapping the event field selects it without a chooser.
        Device.click(create.findViewById(R.id.shoutPost));
        assertEquals("Message or Picture must be set for shout", ShadowToast.getTextOfLatestToast());
        Device.type(create, R.id.shoutMessage, "Hello jam");
        Device.click(create.findViewById(R.id.shoutPost));
        assertEquals("Check in to event first", ShadowToast.getTextOfLatestToast());
        Device.click(create.findViewById(R.id.shoutEvent));
        assertEquals(name, text(create.findViewById(android.R.id.content), R.id.shoutEvent));
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(create::isFinishing);
        assertEquals("Rae @ " + name, text(shown(pager, "Hello jam"), R.id.shoutInfo));
    }

    @Test
    public void failedShoutPostIsToldAndCanBeSentAgain() {
        String me = Device.signUp("Ray");
        event("Gig" + System.nanoTime());
        PagerFragmentActivity pager = Device.enterAs(me);
        ShoutCreateActivity create = create(pager);
        Device.click(create.findViewById(R.id.shoutEvent));
        Device.type(create, R.id.shoutMessage, "Second try");
        // While Device.failing names "shouts", the post fails. The test expects the error toast
        // and a post button that is still enabled, then a successful resend once the flag is
        // cleared.
        Device.failing = "shouts";
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(() -> "The shout could not be posted, please try again".equals(ShadowToast.getTextOfLatestToast()));
        Device.failing = null;
        assertTrue(create.findViewById(R.id.shoutPost).isEnabled());
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(create::isFinishing);
        shown(pager, "Second try");
    }

    @Test
    public void createPictureShoutInAChosenEvent() {
        String me = Device.signUp("Sam");
        event("First" + System.nanoTime());
        String second = "Second" + System.nanoTime();
        event(second);
        PagerFragmentActivity pager = Device.enterAs(me);
        ShoutCreateActivity create = create(pager);
        Device.click(create.findViewById(R.id.shoutEvent));
        // With two events in range a chooser opens; item 1 is the second event posted.
        shadowOf(Device.dialog()).clickOnItem(1);
        assertEquals(second, text(create.findViewById(android.R.id.content), R.id.shoutEvent));
        Device.click(create.findViewById(R.id.shoutPicChanger));
        // The negative button of the picture dialog starts the activity whose result supplies a
        // picture URI.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent camera = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.GREEN)));
        assertTrue(((ImageView) create.findViewById(R.id.shoutPicture)).getDrawable() != null);
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(create::isFinishing);
        // A picture-only shout has empty text, so its row is found by "".
        View row = shown(pager, "");
        assertEquals("Sam @ " + second, text(row, R.id.shoutInfo));
        Device.idleUntil(() -> ((ImageView) row(pager, "").findViewById(R.id.shoutMedia)).getDrawable() != null);
        Device.click(row(pager, "").findViewById(R.id.shoutMedia));
        ViewImageActivity viewer = Device.next(pager);
        // The uploaded picture is JPEG, which shifts colours slightly, so green is checked against
        // a threshold rather than for exact equality.
        assertTrue(Color.green(center(((ImageView) viewer.findViewById(R.id.viewingImage)).getDrawable())) > 240);
    }

    @Test
    public void createVideoShoutThatPlays() throws IOException {
        String me = Device.signUp("Tom");
        event("Show" + System.nanoTime());
        PagerFragmentActivity pager = Device.enterAs(me);
        ShoutCreateActivity create = create(pager);
        Device.click(create.findViewById(R.id.shoutEvent));
        Device.type(create, R.id.shoutMessage, "Watch this");
        Device.click(create.findViewById(R.id.shoutPicChanger));
        // The positive button starts video capture; its result is answered below with a picked
        // URI.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent video = shadowOf(create).getNextStartedActivity();
        android.net.Uri uri = Device.galleryPicture(Color.RED);
        // A small clip file is written to the cache dir and Device.Gallery.path is pointed at it.
        // A red frame is registered for it at time 0 with ShadowMediaMetadataRetriever, so a
        // thumbnail can be drawn.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Device.Gallery.path = clip.getAbsolutePath();
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 0, frame);
        shadowOf(create).receiveResult(video, Activity.RESULT_OK, new Intent().setData(uri));
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(create::isFinishing);
        shown(pager, "Watch this");
        Device.idleUntil(() -> ((ImageView) row(pager, "Watch this").findViewById(R.id.playImage)).getDrawable() != null
                && ((ImageView) row(pager, "Watch this").findViewById(R.id.shoutMedia)).getDrawable() != null);
        Device.click(row(pager, "Watch this").findViewById(R.id.shoutMedia));
        // Tapping a video shout's media starts VideoPlayerActivity with a download URL; the player
        // is then built with that intent to check it starts.
        Intent started = shadowOf(pager).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("url").contains("/api/v1/download/"));
        Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
    }

    /** "campusradio" promotes Campus Radio and Riverside Arena in the backend's seed. */
    @Test
    public void promoterShoutsAsOrganizationWithGalleryPicture() {
        // Guarded by the static flag, so a second run of this test in the same JVM reuses the
        // account.
        if (!promoterSignedUp) {
            Device.signUp("Cam", "campusradio");
            promoterSignedUp = true;
        }
        String name = "Radio night" + System.nanoTime();
        event(name);
        PagerFragmentActivity pager = Device.enterAs("campusradio@example.com");
        ShoutCreateActivity create = create(pager);
        assertEquals(View.VISIBLE, create.findViewById(R.id.shoutPostAs).getVisibility());
        Device.click(create.findViewById(R.id.shoutAsInput));
        // The post-as chooser offers three entries, and index 2 is Riverside Arena.
        assertEquals(3, Device.dialog().getListView().getCount());
        shadowOf(Device.dialog()).clickOnItem(2);
        assertEquals("Riverside Arena", text(create.findViewById(android.R.id.content), R.id.shoutAsInput));
        Device.click(create.findViewById(R.id.shoutEvent));
        Device.click(create.findViewById(R.id.shoutPicChanger));
        // The neutral button of the picture dialog picks from the gallery.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent pick = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.YELLOW)));
        Device.type(create, R.id.shoutMessage, "On air");
        Device.click(create.findViewById(R.id.shoutPost));
        Device.idleUntil(create::isFinishing);
        // A shout posted as an organisation shows that organisation's name before the event name.
        assertEquals("Riverside Arena @ " + name, text(shown(pager, "On air"), R.id.shoutInfo));
    }
}
