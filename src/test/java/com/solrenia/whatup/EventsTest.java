/*
 * Robolectric tests of the event screens: creating, filtering, viewing, editing, deleting and
 * inviting friends to events. The helpers operate the real forms and dialogs. fill chains
 * pickDate, pickTime, pickPlace and pickItem, and answers started activities such as the place
 * picker, gallery, cropper and camera with shadowOf(...).receiveResult. rows and shown render
 * every adapter item of the Events list into text joined by "|", one row per line, which the tests
 * match against. Switching users goes through Device.prepare and then Device.enterAs.
 * Device.failing names a request path that should fail, and each test resets it to null before
 * retrying.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Static, so it survives from one test to the next in this class. The promoter account is
     * signed up only once, and later calls just enter with its email.
     */
    static boolean promoterSignedUp;

    @Before
    public void setUp() {
        Device.prepare();
    }

    // ---- helpers ----


    /** The promoter of the seeded organization Student Union (named by its user name "studentunion"). */
    static PagerFragmentActivity promoter() {
        if (!promoterSignedUp) {
            Device.signUp("Stu", "studentunion");
            promoterSignedUp = true;
        }
        return Device.enterAs("studentunion@example.com");
    }

    /** Adds the user of email as a friend through the add-friend screen. */
    static void befriend(String email) {
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        Device.type(add, R.id.user_name, email.substring(0, email.indexOf('@')));
        Device.click(add.findViewById(R.id.add_button));
        // The add screen finishing is the sign that the friend was added.
        Device.idleUntil(add::isFinishing);
    }

    static EventCreateActivity newEvent(PagerFragmentActivity pager) {
        Device.click(pager.findViewById(R.id.actionOverlay));
        return Device.next(pager);
    }

    static void pickDate(Activity form, int id, Calendar day) {
        Device.click(form.findViewById(id));
        DatePickerDialog dialog = (DatePickerDialog) Device.dialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so it passes
        // through without adjustment.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static void pickTime(Activity form, int id, int hour) {
        Device.click(form.findViewById(id));
        TimePickerDialog dialog = (TimePickerDialog) Device.dialog();
        // Minutes are always 0, so every picked time falls on the hour.
        dialog.updateTime(hour, 0);
        Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Picks item i of a grid dialog (category, topic, organization) opened by the view id, then OK. */
    static void pickItem(Activity form, int id, int i) {
        Device.click(form.findViewById(id));
        AlertDialog dialog = Device.dialog();
        ((GridView) shadowOf(dialog).getView()).performItemClick(null, i, i);
        Device.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Answers the place picker started by a tap on the location field. */
    static void pickPlace(Activity form, String name, double latitude) {
        Device.click(form.findViewById(R.id.location));
        Intent picker = shadowOf(form).getNextStartedActivity();
        // The place picker must be the activity started. Its answer carries the name, address and
        // latitude given here, and a fixed longitude of -73.98.
        assertEquals("com.google.android.gms.location.places.ui.PlacePickerActivity", picker.getComponent().getClassName());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("place_name", name)
                .putExtra("place_address", "1 Main St").putExtra("place_latitude", latitude).putExtra("place_longitude", -73.98));
    }

    /** Fills the form: name, from 11 PM in `days` days to 11 PM the next day, Sports/Basketball, at the place. */
    static void fill(Activity form, String name, int days, double latitude) {
        Device.type(form, R.id.name, name);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, days);
        pickDate(form, R.id.start_date, start);
        // A start more than 4 days ahead brings up a confirmation dialog, which is accepted here.
        // For example, days = 6 hits this branch.
        if (days > 4)  // "Event is far off"
            Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        pickTime(form, R.id.start_time, 23);
        // The end is the day after the start at the same 11 PM, so the event lasts exactly 24
        // hours.
        start.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(form, R.id.end_date, start);
        pickTime(form, R.id.end_time, 23);
        pickPlace(form, "Hall " + name, latitude);
        pickItem(form, R.id.category, 0);
        pickItem(form, R.id.topic, 1);
    }

    /** Picks a picture from the gallery on the event form. */
    static void picture(Activity form) {
        Device.click(form.findViewById(R.id.picButton));
        // In the picture source dialog, the positive button picks the gallery. camera below takes
        // the negative button instead.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.RED)));
    }

    /** Takes a picture with the camera on the event form: the camera app writes the form's file. */
    static void camera(EventActivity form) {
        Device.click(form.findViewById(R.id.picButton));
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        Device.camera(form, form.file);
    }

    /** The texts of a view and its children, joined by "|". */
    static String texts(View view) {
        // A TextView contributes its own text and is not searched further. Any other ViewGroup
        // concatenates its children in order. For example, a row holding "Picnic" and "2 people
        // going" gives "Picnic|2 people going|".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    /** The Events list's rows as built and bound by its adapter. */
    @SuppressWarnings("unchecked")
    static List<View> rows(PagerFragmentActivity pager) {
        RecyclerView list = pager.findViewById(R.id.recyclerEventList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position, so each item is rendered
            // even if the list has not laid it out or it lies off screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    static String shown(PagerFragmentActivity pager) {
        StringBuilder s = new StringBuilder();
        for (View row : rows(pager))
            s.append(texts(row)).append("\n");
        return s.toString();
    }

    static void eventsTab(PagerFragmentActivity pager) {
        Device.click(pager.findViewById(R.id.eventsOverlay));
    }

    /** Opens the action sheet of an event view and returns its titles. */
    static AlertDialog actions(EventViewActivity view) {
        // Clearing the dialogs recorded so far makes Device.dialog return this sheet and not an
        // earlier dialog.
        ShadowDialog.reset();
        Device.click(view.findViewById(R.id.eventActions));
        return Device.dialog();
    }

    static String titles(AlertDialog sheet) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < sheet.getListView().getAdapter().getCount(); i++)
            s.append(sheet.getListView().getAdapter().getItem(i)).append(",");
        return s.toString();
    }

    static void choose(AlertDialog sheet, String title) {
        for (int i = 0; i < sheet.getListView().getAdapter().getCount(); i++)
            if (sheet.getListView().getAdapter().getItem(i).equals(title)) {
                shadowOf(sheet).clickOnItem(i);
                // Idling the main looper runs the work that the chosen item posts before the
                // caller continues.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        // A missing title fails the test, listing the titles that were there.
        throw new AssertionError(title + " not in " + titles(sheet));
    }

    // ---- jobs ----

    @Test
    public void createPrivateEventWithPictureAndInviteFriend() {
        String ann = Device.signUp("Ann");
        Device.enter("Bob");
        // Bob adds Ann, so Ann has exactly one friend to invite later.
        befriend(ann);
        // Device.prepare runs again before entering as a different user.
        Device.prepare();
        PagerFragmentActivity pager = Device.enterAs(ann);
        EventCreateActivity form = newEvent(pager);
        assertEquals("New Event", ((TextView) form.findViewById(R.id.title)).getText().toString());
        fill(form, "Picnic", 0, 40.76);
        picture(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.picCrop).getVisibility());
        // the cropper answers with its square picture, as the stand-in saves it
        Device.click(form.findViewById(R.id.picCrop));
        Intent crop = shadowOf(form).getNextStartedActivity();
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", crop.getComponent().getClassName());
        // A 300x300 PNG written to the cache directory is returned as the cropper's result. The
        // form's picture must then change to a new drawable.
        java.io.File square = new java.io.File(form.getCacheDir(), "cropped.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(square)) {
            android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        android.widget.ImageView shown = form.findViewById(R.id.picture);
        android.graphics.drawable.Drawable before = shown.getDrawable();
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(square)));
        assertTrue(shown.getDrawable() != null && shown.getDrawable() != before);
        // the connection lost, save can be tapped again
        Device.failing = "events";
        Device.click(form.findViewById(R.id.eventSave));
        Device.idleUntil(() -> form.findViewById(R.id.eventSave).isClickable());
        assertEquals("The event could not be saved, please try again", ShadowToast.getTextOfLatestToast());
        Device.failing = null;
        Device.click(form.findViewById(R.id.eventSave));
        EventFriendsActivity friends = Device.next(form);
        ListView list = friends.findViewById(R.id.friend_list);
        // Bob is the only friend listed. Ticking him and tapping update finishes the invite
        // screen.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Device.click(friends.findViewById(R.id.update));
        Device.idleUntil(friends::isFinishing);

        eventsTab(pager);
        // "2 people going" counts Ann together with the invited Bob.
        Device.idleUntil(() -> shown(pager).contains("Picnic|2 people going"));
        assertTrue(shown(pager).startsWith("Your events|"));
        for (com.solrenia.whatup.models.Event e : User.getInstance().events)
            assertTrue(!e.name.equals("Picnic") || e.url.startsWith("event_"));  // its picture reached the server
    }

    /** The promoter publishes an event of Student Union at the latitude (Sports/Basketball). */
    static void publish(String name, double latitude) {
        PagerFragmentActivity pager = promoter();
        EventCreateActivity form = newEvent(pager);
        // Toggling the switch makes this event public. It then appears under "Upcoming near you",
        // and opening it shows the event view rather than a chat.
        Device.click(form.findViewById(R.id.privateSwitch));
        fill(form, name, 0, latitude);
        pickItem(form, R.id.organization, 0);
        picture(form);
        Device.click(form.findViewById(R.id.eventSave));
        Device.idleUntil(form::isFinishing);
        // Device.prepare and clearing the organizations keep the promoter's organizations from
        // showing for the next user.
        Device.prepare();
        Data.getInstance().organizations.clear();
    }

    @Test
    public void eventsTabShowsNearbyAndOwnEventsFiltersAndOpensThem() {
        String near = "Match" + System.nanoTime(), far = "Race" + System.nanoTime();
        publish(near, 40.76);
        publish(far, 40.90);
        PagerFragmentActivity pager = Device.enter("Cid");
        EventCreateActivity form = newEvent(pager);
        fill(form, "Supper", 0, 40.75);
        Device.click(form.findViewById(R.id.eventSave));
        Device.next(form);
        eventsTab(pager);
        assertEquals("Events", ((TextView) pager.findViewById(R.id.title)).getText().toString());
        Device.idleUntil(() -> shown(pager).contains("Supper|"));
        String shown = shown(pager);
        // The own-events header comes first, with the current range of 10.0mi, followed by Supper.
        assertTrue(shown, shown.startsWith("Your events|10.0mi|\nSupper|1 people going|"));
        assertTrue(shown, shown.contains("Upcoming near you|"));
        assertTrue(shown, shown.contains("Basketball|" + near + "|"));
        for (View row : rows(pager))  // with its picture
            assertTrue(!texts(row).contains(near) || ((android.widget.ImageView) row.findViewById(R.id.eventImage)).getDrawable() != null);
        // The far event stays out of the list at the default range.
        assertFalse(shown, shown.contains(far));

        // the range: 20 miles reaches the far event
        Device.click(rows(pager).get(0).findViewById(R.id.range));
        // Item 2 of the range dialog widens the search so that the far event appears.
        shadowOf(Device.dialog()).clickOnItem(2);
        Device.idleUntil(() -> shown(pager).contains(far));
        // the category filter: Music leaves no Sports event
        Device.click((View) pager.findViewById(R.id.catPickerEvents).findViewWithTag("Music").getParent());
        Device.idleUntil(() -> !shown(pager).contains(near));
        Device.click((View) pager.findViewById(R.id.catPickerEvents).findViewWithTag("all").getParent());
        Device.idleUntil(() -> shown(pager).contains(near));

        // opening: a public event shows its view, a private one its chat
        View row = rows(pager).get(rows(pager).size() - 1);
        // The search starts at index 3 to pass the leading header rows. The last row whose text
        // names the near event wins, and the last row overall is the fallback.
        for (int i = 3; i < rows(pager).size(); i++)
            if (texts(rows(pager).get(i)).contains(near))
                row = rows(pager).get(i);
        Device.click(row);
        EventViewActivity view = Device.next(pager);
        assertEquals(near, ((TextView) view.findViewById(R.id.event_name)).getText().toString());
        assertEquals("Student Union", ((TextView) view.findViewById(R.id.organization)).getText().toString());
        // Row 1 holds the own-events scroller. Its first tile is the private Supper, which must
        // open a chat instead of the event view.
        Device.click(((ViewGroup) ((ViewGroup) rows(pager).get(1).findViewById(R.id.myEventsScroller)).getChildAt(0)).getChildAt(0));
        assertEquals(EventChatActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyEventsTabAndRefreshOnUpdateEvents() {
        // At 10, 10 no published event is nearby, so the list shows only the "Upcoming near you"
        // header with the 10.0mi range.
        Device.setLocation(10.0, 10.0);
        PagerFragmentActivity pager = Device.enter("Dee");
        // a tap below the rows before any events have come
        Device.failing = "events";
        PagerFragmentActivity offline = Robolectric.buildActivity(PagerFragmentActivity.class).setup().get();
        eventsTab(offline);
        // A second activity is built while "events" requests fail. A touch on its list, which has
        // no rows yet, must be handled so that the test goes on.
        offline.findViewById(R.id.recyclerEventList).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        Device.failing = null;
        eventsTab(pager);
        Device.idleUntil(() -> rows(pager).size() == 1);
        assertEquals("Upcoming near you|10.0mi|", texts(rows(pager).get(0)));
        EventCreateActivity form = newEvent(pager);
        fill(form, "Tea", 0, 10.0);
        Device.click(form.findViewById(R.id.eventSave));
        Device.next(form);
        // Emptying the cached events means "Tea" can only show again if the broadcast makes the
        // app fetch them.
        User.getInstance().events.clear();
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_events"));
        Device.idleUntil(() -> shown(pager).contains("Tea|1 people going"));
        // moved to 10 PM tomorrow from another device, it keeps its row
        String before = User.getInstance().events.get(0).startTime;
        com.google.gson.JsonObject later = new com.google.gson.JsonObject();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 22);
        // The new start time is sent in the form produced by calendarDateToUtc. The row must keep
        // showing Tea once the reload carries the changed startTime.
        later.addProperty("start_time", com.solrenia.whatup.services.Util.calendarDateToUtc(tomorrow.getTime()));
        boolean[] moved = new boolean[1];
        com.solrenia.whatup.services.NetworkService.request("PUT", pager, "events/" + User.getInstance().events.get(0).id, later, (e, result) -> moved[0] = true);
        Device.idleUntil(() -> moved[0]);
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_events"));
        Device.idleUntil(() -> !User.getInstance().events.get(0).startTime.equals(before));
        Device.idleUntil(() -> shown(pager).contains("Tea|1 people going"));
    }

    @Test
    public void eventFormRefusesMissingFieldsAndEndBeforeStart() {
        PagerFragmentActivity pager = Device.enter("Eve");
        EventCreateActivity form = newEvent(pager);
        Device.click(form.findViewById(R.id.eventSave));
        assertEquals("Name must be set", ShadowToast.getTextOfLatestToast());
        fill(form, "Brunch", 0, 40.75);
        pickDate(form, R.id.end_date, Calendar.getInstance());
        pickTime(form, R.id.end_time, 22);
        Device.click(form.findViewById(R.id.eventSave));
        assertEquals("End time must happen after start time", ShadowToast.getTextOfLatestToast());
        // After the refusal the end date field is cleared, and the form stays open.
        assertEquals("", ((TextView) form.findViewById(R.id.end_date)).getText().toString());
        assertFalse(form.isFinishing());
        // a new form knows none of the last form's dates
        form = newEvent(pager);
        Device.type(form, R.id.name, "Brunch");
        Device.click(form.findViewById(R.id.eventSave));
        assertEquals("Start Date must be set", ShadowToast.getTextOfLatestToast());

        // at 3 PM a morning time moves only today's date to the next day
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        int hour = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes local time 3 PM. UTC hour 10 gives (15-10+36)%24-12 = 5, so GMT+5 and
        // 15:00. Hour 20 gives (31%24)-12 = -5, so GMT-5 and again 15:00. The +36 keeps the
        // operand positive.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+d", (15 - hour + 36) % 24 - 12)));
        try {
            pickTime(form, R.id.start_time, 9);  // no date yet
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, 6);
            pickDate(form, R.id.start_date, day);
            Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));  // "Event is far off"
            pickTime(form, R.id.start_time, 9);
            // 9 AM is earlier than 3 PM. A start set for today would move to the next day, but the
            // date picked six days ahead must stay as shown, matching the stored "start_date_str".
            assertEquals(text(form, R.id.start_date), EventActivity.timeStrings.get("start_date_str"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** Opens the event of that name from the Events tab. */
    static <T extends Activity> T open(PagerFragmentActivity pager, String name) {
        eventsTab(pager);
        Device.idleUntil(() -> shown(pager).contains(name + "|"));
        for (View row : rows(pager))
            if (texts(row).contains(name + "|"))
                Device.click(row);
        return Device.next(pager);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void viewPublicEventMapFollowAndRsvp() {
        String name = "Game" + System.nanoTime();
        publish(name, 40.76);
        EventViewActivity view = open(Device.enter("Gus"), name);
        assertEquals("Sports - Basketball", text(view, R.id.category));
        // The regex matches the check_action request of any event id, so loading the sheet fails
        // once and shows the retry toast.
        Device.failing = "events/\\d+/check_action";
        Device.click(view.findViewById(R.id.eventActions));
        Device.idleUntil(() -> "The event's actions could not be loaded, please try again".equals(ShadowToast.getTextOfLatestToast()));
        Device.failing = null;
        assertEquals("Hall " + name + " 1 Main St", text(view, R.id.location));
        assertTrue(text(view, R.id.eventTime).endsWith("11:00 PM"));
        AlertDialog sheet = actions(view);
        assertEquals("Map,Follow,RSVP,", titles(sheet));
        choose(sheet, "Map");
        // The map intent is a geo URI holding the coordinates and the place and address as a
        // query, with spaces encoded as %20.
        assertEquals("geo:40.76,-73.98?q=Hall%20" + name + "%201%20Main%20St", shadowOf(view).getNextStartedActivity().getData().toString());
        choose(actions(view), "Follow");
        // Appending "" turns the dialog message, which may be null, into a String before it is
        // compared.
        Device.idleUntil(() -> "Now following Student Union".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() + ""));
        choose(actions(view), "RSVP");
        Device.idleUntil(() -> "RSVP successful".equals(ShadowToast.getTextOfLatestToast()));
        sheet = actions(view);
        // After following and RSVPing, those two entries change to their undo titles.
        assertEquals("Map,Un-Follow,Un-RSVP,", titles(sheet));
        choose(sheet, "Un-RSVP");
        Device.idleUntil(() -> "Un-RSVP successful".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void creatorEditsFromViewAndDeletes() {
        String name = "Fair" + System.nanoTime();
        publish(name, 40.76);
        PagerFragmentActivity pager = promoter();
        EventViewActivity view = open(pager, name);
        AlertDialog sheet = actions(view);
        // For the event's creator, the sheet offers Edit and Delete instead of Follow and RSVP.
        assertEquals("Map,Edit,Delete,", titles(sheet));
        choose(sheet, "Edit");
        EventEditActivity edit = Device.next(view);
        assertEquals("Edit Event", text(edit, R.id.title));
        assertEquals(name, text(edit, R.id.name));
        assertEquals("Student Union", text(edit, R.id.organization));
        Device.click(edit.findViewById(R.id.topic));
        // Tapping OK without picking an item keeps the current topic, Basketball.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Basketball", text(edit, R.id.topic));
        Device.type(edit, R.id.name, name + "!");
        // This regex matches the update request of any event id, so the first save fails and the
        // button comes back.
        Device.failing = "events/\\d+";
        Device.click(edit.findViewById(R.id.eventSave));
        Device.idleUntil(() -> edit.findViewById(R.id.eventSave).isClickable());
        assertEquals("The event could not be saved, please try again", ShadowToast.getTextOfLatestToast());
        Device.failing = null;
        Device.click(edit.findViewById(R.id.eventSave));
        Device.idleUntil(edit::isFinishing);
        view = open(pager, name + "!");
        choose(actions(view), "Delete");
        // Deleting asks for confirmation, and the view finishes only after it is accepted.
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Device.idleUntil(view::isFinishing);
        eventsTab(pager);
        Device.idleUntil(() -> !shown(pager).contains(name));
    }

    @Test
    public void inviteeViewsPrivateEventTogglesNotificationsAndLeaves() {
        // Both users are signed up first, so Bob can find Ann by user name.
        String bob = Device.signUp("Bob"), ann = Device.signUp("Ann");
        Device.enterAs(bob);
        befriend(ann);
        Device.prepare();
        EventCreateActivity form = newEvent(Device.enterAs(bob));
        fill(form, "Movie", 0, 40.75);
        Device.click(form.findViewById(R.id.eventSave));
        EventFriendsActivity friends = Device.next(form);
        ((ListView) friends.findViewById(R.id.friend_list)).performItemClick(null, 0, 0);
        Device.click(friends.findViewById(R.id.update));
        Device.idleUntil(friends::isFinishing);
        Device.prepare();

        PagerFragmentActivity pager = Device.enterAs(ann);
        eventsTab(pager);
        Device.idleUntil(() -> shown(pager).contains("Movie|2 people going"));
        // As an invitee, Ann sees the event among her own events in the scroller of row 1, where
        // it opens a chat.
        Device.click(((ViewGroup) ((ViewGroup) rows(pager).get(1).findViewById(R.id.myEventsScroller)).getChildAt(0)).getChildAt(0));
        EventChatActivity chat = Device.next(pager);
        Device.click(chat.findViewById(R.id.view_event));
        EventViewActivity view = Device.next(chat);
        AlertDialog sheet = actions(view);
        assertEquals("Map,Notifications: Off,Leave,", titles(sheet));
        choose(sheet, "Notifications: Off");
        // The sheet is reopened on each poll, until the server's new notification setting shows in
        // its title.
        Device.idleUntil(() -> titles(actions(view)).equals("Map,Notifications: On,Leave,"));
        choose(actions(view), "Leave");
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Device.idleUntil(view::isFinishing);
        eventsTab(pager);
        Device.idleUntil(() -> !shown(pager).contains("Movie|"));
    }

    @Test
    public void friendRowRecycledForAFriendWithoutPictureDropsTheOldPicture() {
        String ann = Device.signUp("Ann"), cid = Device.signUp("Cid"), bob = Device.signUp("Bob");
        Device.enterAs(bob);
        befriend(ann);
        befriend(cid);
        Device.prepare();
        PagerFragmentActivity pager = Device.enterAs(bob);
        List<com.solrenia.whatup.models.Friend> friends = User.getInstance().friends;
        Device.idleUntil(() -> friends.size() == 2 && friends.get(0).image != null && friends.get(1).image != null);
        // Friend 1's picture is set to null. Then row 0's view is reused for friend 1, and its
        // icon must be cleared instead of keeping Ann's picture.
        friends.get(1).image = null;  // as while its picture is still on the way
        EventCreateActivity form = newEvent(pager);
        fill(form, "Party", 0, 40.75);
        Device.click(form.findViewById(R.id.eventSave));
        ListView list = ((EventFriendsActivity) Device.next(form)).findViewById(R.id.friend_list);
        View row = list.getAdapter().getView(0, null, list);
        ImageView icon = row.findViewById(R.id.icon);
        assertTrue(icon.getDrawable() != null);
        list.getAdapter().getView(1, row, list);
        assertNull(icon.getDrawable());
    }

    @Test
    public void myEventsOpensEditWithPictureAndInvite() {
        String bob = Device.signUp("Bob"), ann = Device.signUp("Ann");
        PagerFragmentActivity pager = Device.enterAs(bob);
        befriend(ann);
        Device.click(pager.findViewById(R.id.accountOverlay));
        // With "my_events" failing, the list screen shows the retry toast. The second tap below
        // opens it normally.
        Device.failing = "my_events";
        Device.click(pager.findViewById(R.id.myEvents));
        Device.next(pager);
        Device.idleUntil(() -> "Your events could not be loaded, please try again".equals(ShadowToast.getTextOfLatestToast()));
        Device.failing = null;
        Device.click(pager.findViewById(R.id.myEvents));
        MyEventsActivity mine = Device.next(pager);
        ListView list = mine.findViewById(R.id.eventsList);
        // With no events, the list holds one placeholder row carrying the message.
        Device.idleUntil(() -> list.getAdapter().getCount() == 1 && texts(list.getAdapter().getView(0, null, list)).equals("You have no events yet|"));
        EventCreateActivity form = newEvent(pager);
        fill(form, "Gala", 6, 40.75);
        Device.click(form.findViewById(R.id.eventSave));
        Device.next(form);
        Device.prepare();

        pager = Device.enterAs(bob);  // now knows Ann as a friend; the far-off Gala is not among the Events tab's events
        Device.click(pager.findViewById(R.id.accountOverlay));
        Device.click(pager.findViewById(R.id.myEvents));
        MyEventsActivity mine2 = Device.next(pager);
        ListView list2 = mine2.findViewById(R.id.eventsList);
        Device.idleUntil(() -> list2.getAdapter().getCount() == 1 && texts(list2.getAdapter().getView(0, null, list2)).contains("Gala|"));
        View row = list2.getAdapter().getView(0, null, list2);
        list2.performItemClick(row, 0, 0);
        EventViewActivity view = Device.next(mine2);
        assertEquals("Gala", text(view, R.id.event_name));
        choose(actions(view), "Edit");
        // The edit screen is built from the intent the view started, through a controller, so the
        // test can pause and resume it later.
        ActivityController<EventEditActivity> editing = Robolectric.buildActivity(EventEditActivity.class, shadowOf(view).getNextStartedActivity()).setup();
        EventEditActivity edit = editing.get();
        assertEquals("Gala", text(edit, R.id.name));
        Device.type(edit, R.id.name, "Gala night");
        Device.click(edit.findViewById(R.id.eventFriends));
        EventFriendsActivity friends = Device.next(edit);
        ((ListView) friends.findViewById(R.id.friend_list)).performItemClick(null, 0, 0);
        Device.click(friends.findViewById(R.id.update));
        Device.idleUntil(friends::isFinishing);
        // Pausing and resuming the form must not reset the typed name or leave the friends button
        // disabled.
        editing.pause().resume();  // back on the form, the typed name stays and friends open again
        assertEquals("Gala night", text(edit, R.id.name));
        assertTrue(edit.findViewById(R.id.eventFriends).isClickable());
        camera(edit);
        Device.click(edit.findViewById(R.id.eventSave));
        Device.idleUntil(edit::isFinishing);

        MyEventsActivity mine3 = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        ListView list3 = mine3.findViewById(R.id.eventsList);
        // A new MyEventsActivity fetches my_events again. Polling stops once the first event's url
        // shows its uploaded picture.
        Device.idleUntil(() -> User.getInstance().my_events.get(0).url.startsWith("event_"));  // fetched again, with its picture
        assertTrue(texts(list3.getAdapter().getView(0, null, list3)).contains("Gala night|"));
        // The edited event records two friend ids after the invite.
        assertEquals(2, User.getInstance().my_events.get(0).friendIds.size());
    }
}
