/*
 * Robolectric tests that drive the event chat screen end to end. Each test enters as a user
 * through Device.enter, creates an event with createEvent, opens its chat from the Events tab with
 * openChat, and then types, taps and reads the message RecyclerView. Most steps act and then poll
 * with Device.idleUntil until the state fetched over the network shows up. post sends a message
 * straight through NetworkService's "fcm_message" request, as if it came from elsewhere. An
 * "update_messages" broadcast then makes the open chat fetch its messages again. Event names end
 * in System.nanoTime(), so each test finds its own event among earlier ones.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class EventChatTest {
    @Before
    public void setUp() {
        Device.prepare();
    }

    /** Creates a private event of mine, then refreshes the Events tab. */
    static Event createEvent(String name) {
        // The event is posted straight to the server. The "update_events" broadcast then makes the
        // app reload User.getInstance().events, and the lookup below returns non-null only once
        // that reload has landed, which is why the test polls for it before returning.
        Device.postEvent(name, false, User.getInstance().id, 40.75, -73.98);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_events"));
        Device.idleUntil(() -> Event.findByName(User.getInstance().events, name) != null);
        return Event.findByName(User.getInstance().events, name);
    }

    static EventChatActivity openChat(PagerFragmentActivity pager, String name) {
        createEvent(name);
        Device.click(pager.findViewById(R.id.eventsOverlay));
        Device.idleUntil(() -> pager.findViewById(R.id.myEventsScroller) != null);
        // myEventsScroller wraps a ViewGroup whose first child is the first own-event tile.
        // openChat expects the event it just created to be that tile.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) pager.findViewById(R.id.myEventsScroller)).getChildAt(0);
        Device.click(scroller.getChildAt(0));
        // Device.next hands back the activity that the tap started from pager, here the chat.
        return Device.next(pager);
    }

    static RecyclerView list(EventChatActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.messageList);
    }

    static String texts(EventChatActivity chat) {
        StringBuilder all = new StringBuilder();
        RecyclerView list = list(chat);
        // Measuring and laying out at 1000x5000 makes the RecyclerView create and bind rows for
        // its items, so they can be read as children. For two messages "a" and "b" the result is
        // "a|b|".
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.message);
            all.append(t.getText()).append('|');
        }
        return all.toString();
    }

    static void post(Activity activity, String eventId, String text) {
        post(activity, eventId, text, "none");
    }

    static void post(Activity activity, String eventId, String text, String media) {
        JsonObject json = new JsonObject();
        json.addProperty("event_id", eventId);
        json.addProperty("text", text);
        json.addProperty("media", media);
        json.addProperty("source", "");
        // The one-element array lets the callback lambda set a flag, because captured locals must
        // be effectively final. idleUntil polls it until the callback has run, whether or not e
        // reports an error.
        boolean[] done = new boolean[1];
        NetworkService.request("POST", activity, "fcm_message", json, (e, result) -> done[0] = true);
        Device.idleUntil(() -> done[0]);
    }

    static int count(EventChatActivity chat) {
        // Before the first fetch the list may have no adapter yet, which counts as zero messages.
        return list(chat).getAdapter() == null ? 0 : list(chat).getAdapter().getItemCount();
    }

    @Test
    public void sendsTextAndReadsItBack() {
        EventChatActivity chat = openChat(Device.enter("Cara"), "Picnic" + System.nanoTime());
        // Both the emoji panel and the picture panel start hidden when a chat opens.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.emojicons).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.imageWrapper).getVisibility());
        Device.type(chat, R.id.messageText, "Hello there");
        Device.click(chat.findViewById(R.id.btnSend));
        Device.idleUntil(() -> count(chat) == 1);
        assertEquals("Hello there|", texts(chat));
        // A send clears the input field once the message is shown.
        assertEquals("", ((TextView) chat.findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void pagesOlderMessagesAtTheTop() {
        PagerFragmentActivity pager = Device.enter("Dan");
        Event event = createEvent("Long talk" + System.nanoTime());
        // All 53 messages exist before the chat opens. The chat first shows 50 of them, and
        // scrolling to position 0 has it load the remaining 3 older ones, giving 53.
        for (int i = 1; i <= 53; i++)
            post(pager, event.id, "line " + i);
        Device.click(pager.findViewById(R.id.eventsOverlay));
        Device.idleUntil(() -> pager.findViewById(R.id.myEventsScroller) != null);
        Device.click(((ViewGroup) ((ViewGroup) pager.findViewById(R.id.myEventsScroller)).getChildAt(0)).getChildAt(0));
        EventChatActivity chat = Device.next(pager);
        Device.idleUntil(() -> count(chat) == 50);
        list(chat).scrollToPosition(0);
        Device.idleUntil(() -> count(chat) == 53);
    }

    @Test
    public void emojiPanelTypesAndDeletes() {
        EventChatActivity chat = openChat(Device.enter("Eve"), "Brunch" + System.nanoTime());
        Device.click(chat.findViewById(R.id.btnEmoji));
        // Advancing the main looper clock by 150 ms runs tasks posted with up to that delay before
        // the panel's visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.emojicons).getVisibility());
        android.widget.GridView grid = grid(chat.findViewById(R.id.emojicons));
        // Tapping the first emoji cell should put that emoji into the message field.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        String emoji = ((TextView) chat.findViewById(R.id.messageText)).getText().toString();
        assertTrue(emoji.length() > 0);
        View backspace = chat.findViewById(R.id.emojis_backspace);
        // The backspace key is pressed with a raw down/up touch pair. The field must end empty, so
        // a single press removes the whole emoji even if it spans more than one char.
        backspace.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        backspace.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("", ((TextView) chat.findViewById(R.id.messageText)).getText().toString());
        // With the panel open, back only hides the panel, and the activity must keep running.
        chat.onBackPressed();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.emojicons).getVisibility());
        assertTrue(!chat.isFinishing());
        Device.click(chat.findViewById(R.id.btnEmoji));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        // Tapping the text field while the panel shows hides the panel again.
        Device.click(chat.findViewById(R.id.messageText));
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.emojicons).getVisibility());
    }

    static android.widget.GridView grid(View v) {
        // Depth-first search for the first GridView whose adapter has items. A matching child is
        // searched a second time to return its result. It returns null when nothing under v
        // qualifies.
        if (v instanceof android.widget.GridView && ((android.widget.GridView) v).getAdapter().getCount() > 0)
            return (android.widget.GridView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (grid(((ViewGroup) v).getChildAt(i)) != null)
                return grid(((ViewGroup) v).getChildAt(i));
        return null;
    }

    @Test
    public void sendsGalleryPictureThatOpensInViewer() {
        EventChatActivity chat = openChat(Device.enter("Fay"), "Hike" + System.nanoTime());
        Device.click(chat.findViewById(R.id.btnImages));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageWrapper).getVisibility());
        Device.click(chat.findViewById(R.id.btnGallery));
        Intent pick = shadowOf(chat).getNextStartedActivity();
        // The gallery pick is answered with a red picture URI, which fills the preview wrapper and
        // closes the picture panel.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.RED)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.msgImgWrapper).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.imageWrapper).getVisibility());
        Device.click(chat.findViewById(R.id.btnSend));
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.msgImgWrapper).getVisibility());
        Device.idleUntil(() -> count(chat) == 1);
        // texts is called inside the condition so the row is laid out and bound on each poll. The
        // image gets its click listener only once its picture is loaded.
        Device.idleUntil(() -> { texts(chat); return list(chat).getChildAt(0).findViewById(R.id.messageImage).hasOnClickListeners(); });
        Device.click(list(chat).getChildAt(0).findViewById(R.id.messageImage));
        ViewImageActivity viewer = Device.next(chat);
        assertTrue(((android.widget.ImageView) viewer.findViewById(R.id.viewingImage)).getDrawable() != null);
    }

    @Test
    public void pictureRowRecycledForAPictureNotDownloadedShowsNone() {
        EventChatActivity chat = openChat(Device.enter("Ida"), "Fair" + System.nanoTime());
        Device.click(chat.findViewById(R.id.btnImages));
        Device.click(chat.findViewById(R.id.btnGallery));
        Intent pick = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.RED)));
        Device.click(chat.findViewById(R.id.btnSend));
        Device.idleUntil(() -> { texts(chat); return count(chat) == 1 && list(chat).getChildAt(0).findViewById(R.id.messageImage).hasOnClickListeners(); });
        // a second picture message, whose picture is not there to download
        post(chat, chat.eventId, "", "image");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_messages").putExtra("event_name", "Fair"));
        Device.idleUntil(() -> count(chat) == 2);
        texts(chat);
        RecyclerView.ViewHolder row = list(chat).findViewHolderForAdapterPosition(0);
        android.widget.ImageView image = row.itemView.findViewById(R.id.messageImage);
        assertTrue(image.getDrawable() != null && image.hasOnClickListeners());
        // Binding row 0's holder to position 1 acts as recycling. Because the second picture
        // cannot be downloaded, the row must drop the first picture and its click listener rather
        // than keep showing them.
        list(chat).getAdapter().bindViewHolder(row, 1);
        assertNull(image.getDrawable());
        assertFalse(image.hasOnClickListeners());
    }

    @Test
    public void sendsCameraPicture() {
        EventChatActivity chat = openChat(Device.enter("Cid"), "Walk" + System.nanoTime());
        Device.click(chat.findViewById(R.id.btnImages));
        Device.click(chat.findViewById(R.id.btnCam));
        // Device.camera is handed the activity's file, the target that the camera result is
        // written to.
        Device.camera(chat, chat.file);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.msgImgWrapper).getVisibility());
        Device.click(chat.findViewById(R.id.btnSend));
        Device.idleUntil(() -> { texts(chat); return count(chat) == 1 && list(chat).getChildAt(0).findViewById(R.id.messageImage).hasOnClickListeners(); });
    }

    @Test
    public void refreshesOnUpdateAndClosesWhenDeleted() {
        EventChatActivity chat = openChat(Device.enter("Gus"), "Gig" + System.nanoTime());
        post(chat, chat.eventId, "from elsewhere");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_messages").putExtra("event_name", "Gig"));
        Device.idleUntil(() -> count(chat) == 1);
        assertEquals("from elsewhere|", texts(chat));
        post(chat, chat.eventId, "second");
        post(chat, chat.eventId, "third");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_messages").putExtra("event_name", "Gig"));
        Device.idleUntil(() -> count(chat) == 3);
        assertEquals("from elsewhere|second|third|", texts(chat));
        // An "event_deleted" broadcast must make the open chat finish.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("event_deleted"));
        Device.idleUntil(chat::isFinishing);
    }

    @Test
    public void viewEventOpensTheEventsView() {
        String name = "Quiz" + System.nanoTime();
        EventChatActivity chat = openChat(Device.enter("Hal"), name);
        // The chat's title shows the event's full name.
        assertEquals(name, ((TextView) chat.findViewById(R.id.title)).getText().toString());
        Device.click(chat.findViewById(R.id.view_event));
        EventViewActivity view = Device.next(chat);
        assertEquals(name, ((TextView) view.findViewById(R.id.event_name)).getText().toString());
    }
}
