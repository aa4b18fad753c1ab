/*
 * Robolectric tests of what the app does with Firebase push messages and related plumbing. Each
 * test starts from Device.prepare(). Most tests then deliver a messaging intent straight to
 * FcmService and check the screen: the pager banner's text, the status colour on the friends tab,
 * and whether an open event chat finishes. The other tests check the token stored by
 * FirebaseIdService and the registration JSON built from it, the refresh log line, the launch
 * chain started by a notification tap, and place autocomplete fed by the place picker.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.solrenia.whatup.adapters.GooglePlacesAdapter;
import com.solrenia.whatup.services.FcmService;
import com.solrenia.whatup.services.FirebaseIdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() {
        Device.prepare();
    }

    /**
     * Arguments must come in key/value pairs; an odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void push(String... keysAndValues) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Hands the intent to the service as the system would, with flags 0 and start id 1, so
        // FcmService handles it like a real push.
        Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
        Device.idleUntil(() -> true);
    }

    @Test
    public void pushesShowTheirBannersOnTheMainPager() {
        PagerFragmentActivity pager = Device.enter("Pia");
        TextView banner = pager.findViewById(R.id.banner);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // A followed name with an event name shows the banner as "<followed> posted a new event".
        push("followed_name", "Campus Club", "event_name", "Quiz night");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().startsWith("Campus Club posted a new event"));
        // With an event id, the presence of updated_at picks the "has been updated" text; without
        // it, as on the next push, the same event id gives "has new messages".
        push("event_id", "3", "updated_at", "now", "event_name", "Quiz night");
        assertTrue(banner.getText().toString().startsWith("Quiz night has been updated"));
        push("event_id", "3", "event_name", "Quiz night");
        assertTrue(banner.getText().toString().startsWith("Quiz night has new messages"));
        // an interest in another text than my status shows nothing new
        push("friend_name", "Bo", "status_text", "something else");
        assertTrue(banner.getText().toString().startsWith("Quiz night has new messages"));
    }

    @Test
    public void upsOnMyStatusRecolourItOnTheFriendsTab() {
        PagerFragmentActivity pager = Device.enter("Sue");
        // The status view lives on the friends tab, so that tab is opened first through its
        // overlay.
        Device.click(pager.findViewById(R.id.friendsOverlay));
        TextView status = pager.findViewById(R.id.userStatus);
        int before = status.getCurrentTextColor();
        // Ups for a status id other than the user's current status must leave the colour alone.
        push("status_id", "another", "ups", "9");
        assertEquals(before, status.getCurrentTextColor());
        // Only a push carrying the current Status id recolours the view, to the colour
        // Util.getStatusColor gives for the same 9 ups.
        push("status_id", com.solrenia.whatup.models.Status.getInstance().id, "ups", "9");
        assertEquals(com.solrenia.whatup.services.Util.getStatusColor(9), status.getCurrentTextColor());
    }

    @Test
    public void registrationSendsTheStoredTokenAndRefreshRuns() {
        Context context = RuntimeEnvironment.getApplication();
        // The token is read back through a second instance, so setToken must persist it beyond the
        // instance that stored it.
        new FirebaseIdService(context).setToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new FirebaseIdService(context).getToken());
        // Android 10 and newer give an app neither an IMEI nor a MEID: the Android ID stands for the device
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The registration JSON carries the token under device.registration_id and the Android ID
        // set above under device.uuid.
        JsonObject registration = ((BaseApplication) context).registrationJson();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.getAsJsonObject("device").get("registration_id").getAsString());
        assertEquals("9774d56d682e549c", registration.getAsJsonObject("device").get("uuid").getAsString());

        // The refresh is confirmed only through the exact message logged under the "mydebug" tag.
        Robolectric.buildService(FirebaseIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("mydebug").stream().anyMatch(log -> log.msg.equals("FCM Refreshed Token: received")));
    }

    @Test
    public void notificationOpensItsPrivateEventInTheChat() {
        Device.enter("Nia");
        // Passing false posts a private event, owned by the signed-in user's id.
        final String[] eventId = {Device.postEvent("Board games", false, com.solrenia.whatup.models.User.getInstance().id, 40.75, -73.98)};

        // the tap on the push notification starts the launcher with the event's id
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), StartUpActivity.class).putExtra("event_id", eventId[0]);
        // Device.next yields the activity started by the one given: StartUp leads to Login, then
        // the pager, then the chat, which receives the id as "eventId".
        LoginActivity login = Device.next(Robolectric.buildActivity(StartUpActivity.class, tap).setup().get());
        PagerFragmentActivity main = Device.next(login);
        EventChatActivity chat = Device.next(main);
        assertEquals(eventId[0], chat.getIntent().getStringExtra("eventId"));

        // A deleted_at push for the event shown in the open chat must close that chat.
        push("event_id", eventId[0], "deleted_at", "now");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void autocompleteSuggestsPlacesPickedBefore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker's first four form fields take name, address, latitude and longitude; the
        // fifth child submits the form.
        Activity picker = Robolectric.buildActivity(com.google.android.gms.location.places.ui.PlacePickerActivity.class).setup().get();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        String[] values = {"Blue Cafe", "5 Main St", "40.7", "-73.9"};
        for (int i = 0; i < values.length; i++) ((EditText) form.getChildAt(i)).setText(values[i]);
        Device.click(form.getChildAt(4));
        assertEquals("Blue Cafe", PlacePicker.getPlace(picker, shadowOf(picker).getResultIntent()).getName().toString());

        // Suggestions come from places picked earlier. "main st" matches the stored address, and
        // the description joins name and address with a space. "harbour" matches nothing, so the
        // filter must drop to zero results.
        GooglePlacesAdapter adapter = new GooglePlacesAdapter(activity, android.R.layout.simple_list_item_1, null, null, null);
        adapter.getFilter().filter("main st");
        Device.idleUntil(() -> adapter.getCount() == 1);
        assertEquals("Blue Cafe 5 Main St", adapter.getItem(0).description);
        adapter.getFilter().filter("harbour");
        Device.idleUntil(() -> adapter.getCount() == 0);
    }
}
