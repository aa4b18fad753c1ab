/*
 * Robolectric tests for the Friends tab and the screens it opens. They cover the friend list with
 * statuses, likes and refresh on the `update_friends` broadcast, posting your own status with or
 * without a confirmed category, the friends-page flag, refusing an empty status, the invite sent
 * by SMS or offered through Messenger, and adding a friend by username. The static helpers switch
 * users by calling `Device.prepare` before each login, open the tab through its overlay and drive
 * the add-friend and status screens; `FriendGroupsTest` reuses them. The nested `Messenger`
 * provider makes Messenger look installed. The test that registers it clears the Facebook SDK's
 * cached versions afterwards.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state this call prepares.
        Device.prepare();
    }

    static String username(String email) {
        // Takes the text before the first '@'. An email with no '@' gives `indexOf` -1, and
        // `substring` then throws `StringIndexOutOfBoundsException`.
        return email.substring(0, email.indexOf('@'));
    }

    /** Another user on the device: the app starts again and logs in. */
    static <T extends android.app.Activity> T logIn(String email) {
        // Preparing first lets one device switch users. `T` is inferred from the caller's
        // assignment, e.g. `TermsActivity` or `PagerFragmentActivity`.
        Device.prepare();
        return Device.logIn(email);
    }

    /** First login of a signed-up user: terms, tutorial, main pager. */
    static PagerFragmentActivity enter(String email) {
        Device.prepare();
        return Device.enterAs(email);
    }

    static FriendsFragment friendsTab(PagerFragmentActivity pager) {
        // Tapping the overlay moves the pager to the Friends page, whose fragment is then read
        // from `currentFragment`.
        Device.click(pager.findViewById(R.id.friendsOverlay));
        return (FriendsFragment) pager.currentFragment;
    }

    static View row(FriendsFragment f, int position) {
        // A null recycled view makes a fresh row on every call, so re-read a row after the data
        // changes instead of reusing an old one.
        return f.friendListAdapter.getView(position, null, f.lvFriendList);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The add-friend row below the list opens AddFriendActivity; the name is typed and sent. */
    static AddFriendActivity addFriend(PagerFragmentActivity pager, String name) {
        FriendsFragment f = friendsTab(pager);
        // `list` also holds the header at index 0, since Bob is read at `list.get(1)`. With two
        // friends its size is 3, and position 3 is the add-friend row below the last friend.
        Device.click(row(f, f.friendListAdapter.list.size()));
        AddFriendActivity add = Device.next(pager);
        Device.type(add, R.id.user_name, name);
        Device.click(add.findViewById(R.id.add_button));
        return add;
    }

    static StatusCreateActivity openStatus(PagerFragmentActivity pager, String text) {
        Device.click(friendsTab(pager).tvUserStatus);
        StatusCreateActivity create = Device.next(pager);
        Device.type(create, R.id.statusMessage, text);
        ((Spinner) create.findViewById(R.id.hoursSpinner)).setSelection(2);
        return create;
    }

    /** Taps the category at this position in the screen's category dialog, then the dialog's button. */
    static void pickCategory(StatusCreateActivity create, int position, int button) {
        // The category label on the status screen opens the category dialog.
        Device.click(create.findViewById(R.id.statusEvent));
        AlertDialog picker = Device.dialog();
        ((GridView) shadowOf(picker).getView()).performItemClick(null, position, position);
        Device.click(picker.getButton(button));
    }

    static void post(StatusCreateActivity create) {
        Device.click(create.findViewById(R.id.statusPost));
        // The status screen finishes only after the post went through, so waiting on it covers the
        // server round trip.
        Device.idleUntil(create::isFinishing);
    }

    @Test
    public void friendsTabShowsFriendsByNameWithStatusesLikesAndRefreshes() {
        // Ann signs up last and adds Zoe before Bob. The tab still lists Bob first, by name.
        String bob = Device.signUp("Bob"), zoe = Device.signUp("Zoe"), ann = Device.signUp("Ann");
        PagerFragmentActivity pager = enter(ann);
        Device.idleUntil(addFriend(pager, username(zoe))::isFinishing);
        Device.idleUntil(addFriend(pager, username(bob))::isFinishing);
        // Zoe and Bob each enter for the first time and post a status.
        post(openStatus(enter(zoe), "Running at six"));
        post(openStatus(enter(bob), "Climbing tonight"));

        pager = logIn(ann);
        // Ann's token is kept so it can be restored after Bob's later login replaces it.
        String annToken = PreferenceManager.getDefaultSharedPreferences(pager).getString("access_token", null);
        FriendsFragment f = friendsTab(pager);
        assertEquals("Ann, what do you want to do?", f.tvUserName.getText().toString());
        // Ann has posted nothing, so the no-status text shows.
        assertEquals(pager.getString(R.string.no_status), f.tvUserStatus.getText().toString());
        assertEquals(4, f.friendListAdapter.getCount()); // header, Bob, Zoe, add-friend row
        View bobRow = row(f, 1);
        assertEquals("Bob", text(bobRow, R.id.friendName));
        assertEquals("Zoe", text(row(f, 2), R.id.friendName));
        TextView status = (TextView) bobRow.findViewById(R.id.friendStatus);
        assertEquals("Climbing tonight", status.getText().toString());
        // Colour index 0 marks a status Ann has not liked.
        assertEquals(Util.getStatusColor(0), status.getCurrentTextColor());
        long inThreeHours = System.currentTimeMillis() + 3 * 3600_000L; // the hours picked: 3
        java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US);
        // The row shows the end time as "h:mm a" in the US locale. The current minute and the two
        // before it are all accepted, because the clock may tick between posting and checking.
        assertTrue(java.util.Arrays.asList(clock.format(inThreeHours), clock.format(inThreeHours - 60_000), clock.format(inThreeHours - 120_000))
                .contains(text(bobRow, R.id.minValid)));

        Device.click(bobRow.findViewById(R.id.likeStatus));
        // Liking is confirmed when the label reads "Liked". The status then takes colour index 1
        // and the like button hides.
        Device.idleUntil(() -> text(bobRow, R.id.likeLabel).equals("Liked"));
        assertEquals(Util.getStatusColor(1), status.getCurrentTextColor());
        assertEquals(View.INVISIBLE, bobRow.findViewById(R.id.likeStatus).getVisibility());
        Device.click(bobRow.findViewById(R.id.interestStatus));
        // The only visible sign that interest was sent is the toast.
        Device.idleUntil(() -> "status interest sent".equals(ShadowToast.getTextOfLatestToast()));

        // Bob changes his status; Ann's tab takes it on update_friends.
        post(openStatus(logIn(bob), "Bouldering instead"));
        // Restores Ann's token, so the refresh fetches Ann's friends rather than Bob's.
        NetworkService.setToken(annToken);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("update_friends"));
        // Waits on the data behind the list, then builds a fresh row to check what it shows.
        Device.idleUntil(() -> f.friendListAdapter.list.get(1).status.text.equals("Bouldering instead"));
        assertEquals("Bouldering instead", text(row(f, 1), R.id.friendStatus));
        // The new status is back to the unliked colour.
        assertEquals(Util.getStatusColor(0), ((TextView) row(f, 1).findViewById(R.id.friendStatus)).getCurrentTextColor());
    }

    @Test
    public void myStatusWithCategoryIsPostedAndShownOnTheTab() {
        PagerFragmentActivity pager = Device.enter("Bob");
        StatusCreateActivity create = openStatus(pager, "Pickup football");
        // Confirms the first category. Grid positions match the category list without "all".
        pickCategory(create, 0, AlertDialog.BUTTON_POSITIVE);
        Category category = Category.removeCategory("all").get(0);
        assertEquals(category.name, text(create.getWindow().getDecorView(), R.id.statusEvent));
        post(create);

        FriendsFragment f = friendsTab(pager);
        assertEquals("Pickup football", f.tvUserStatus.getText().toString());
        // With a category, the name line reads "<first name> is interested in <category name>".
        assertEquals("Bob is interested in " + category.name, f.tvUserName.getText().toString());
    }

    /** A category picked on an earlier visit of the screen, or picked and then cancelled, is not posted. */
    @Test
    public void onlyTheCategoryConfirmedOnThisScreenIsPosted() {
        PagerFragmentActivity pager = Device.enter("Bob");
        StatusCreateActivity create = openStatus(pager, "Maybe tennis");
        // The category is confirmed, but the screen is left with Back.
        pickCategory(create, 0, AlertDialog.BUTTON_POSITIVE);
        create.onBackPressed();
        post(openStatus(pager, "Just a walk"));
        // The new visit posts without a category, so the name line stays empty.
        assertEquals("", friendsTab(pager).tvUserName.getText().toString());

        create = openStatus(pager, "Reading");
        // Keeps the label shown before picking, so cancelling can be checked against it.
        String label = text(create.getWindow().getDecorView(), R.id.statusEvent);
        pickCategory(create, 1, AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the dialog leaves the label unchanged.
        assertEquals(label, text(create.getWindow().getDecorView(), R.id.statusEvent));
        post(create);
        assertEquals("Reading", friendsTab(pager).tvUserStatus.getText().toString());
        assertEquals("", friendsTab(pager).tvUserName.getText().toString());
    }

    @Test
    public void friendsPageIsMarkedLookedAtWhileResumed() {
        PagerFragmentActivity pager = Device.enter("Ann");
        friendsTab(pager);
        // Showing the Friends page sets `lookingAtFriends` on the application object.
        assertTrue(((BaseApplication) pager.getApplication()).lookingAtFriends);
    }

    @Test
    public void emptyStatusTextIsRefused() {
        StatusCreateActivity create = openStatus(Device.enter("Bob"), "");
        Device.click(create.findViewById(R.id.statusPost));
        assertEquals("Text must be set for the status", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the refusal.
        assertFalse(create.isFinishing());
    }

    @Test
    public void inviteOpensSmsWithTheInvitation() {
        PagerFragmentActivity pager = Device.enter("Ann");
        friendsTab(pager);
        // Without Messenger, the action button starts the SMS view straight away, without a choice
        // dialog.
        Device.click(pager.actionButton);
        Intent sms = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        // The SMS body carries the invitation text.
        assertTrue(sms.getStringExtra("sms_body").contains("Join your friends on WhatUp"));
    }

    /** Messenger's platform provider: the protocol versions the installed Messenger speaks. */
    public static class Messenger extends ContentProvider {
        /**
         * Returning true reports the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets a one-row cursor with a "version" column holding one protocol version,
         * so the SDK sees a Messenger that speaks it.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            versions.addRow(new Object[]{NativeProtocol.PROTOCOL_VERSION_20171115});
            return versions;
        }

        /**
         * The remaining operations are required by `ContentProvider` and return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void inviteOffersMessengerOrSmsWhenMessengerCanShowIt() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        // Registers the package name and authority the SDK looks up, backed by the `Messenger`
        // class.
        provider.packageName = "com.facebook.orca";
        provider.name = Messenger.class.getName();
        provider.authority = "com.facebook.orca.provider.PlatformProvider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(provider);
        // Robolectric creates `Messenger` and routes queries on that authority to it.
        Robolectric.setupContentProvider(Messenger.class, provider.authority);
        // `finally` clears the cached versions even when an assertion fails.
        try {
            PagerFragmentActivity pager = Device.enter("Ann");
            friendsTab(pager);
            Device.click(pager.actionButton);
            AlertDialog choice = Device.dialog();
            // When Messenger can show the invite, a dialog offers "FB" as the positive button. The
            // neutral button falls back to SMS.
            assertEquals("FB", choice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            Device.click(choice.getButton(AlertDialog.BUTTON_NEUTRAL));
            assertEquals("sms:", shadowOf(pager).getNextStartedActivity().getDataString());
        } finally {
            // The SDK keeps the versions it found; later tests run without Messenger.
            Field apps = NativeProtocol.class.getDeclaredField("actionToAppInfoMap");
            // `NativeAppInfo` is nested and not public, so its field is looked up by class name.
            Field versions = Class.forName("com.facebook.internal.NativeProtocol$NativeAppInfo").getDeclaredField("availableVersions");
            apps.setAccessible(true);
            versions.setAccessible(true);
            // Nulls `availableVersions` on every app info under every action, dropping what this
            // test's provider reported.
            for (List<Object> list : ((Map<String, List<Object>>) apps.get(null)).values())
                for (Object app : list)
                    versions.set(app, null);
        }
    }

    @Test
    public void addFriendByUsername() {
        String bob = Device.signUp("Bob"), ann = Device.signUp("Ann");
        PagerFragmentActivity pager = enter(ann);
        // A name that matches no user gets the not-found toast, and the add screen stays open.
        AddFriendActivity add = addFriend(pager, "nobody-" + username(bob));
        Device.idleUntil(() -> "That userName was not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        // Connecting Facebook goes as far as starting Facebook's login screen.
        Device.click(add.findViewById(R.id.fbConnectButton));
        // Only the start of Facebook's login activity is checked.
        assertEquals("com.facebook.FacebookActivity", shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        while (shadowOf(add).getNextStartedActivity() != null) ;
        Device.type(add, R.id.user_name, username(bob));
        Device.click(add.findViewById(R.id.add_button));
        // The add screen finishes once the friend is added, followed by the success toast.
        Device.idleUntil(add::isFinishing);
        assertEquals("Friend was successfully added", ShadowToast.getTextOfLatestToast());

        FriendsFragment f = friendsTab(logIn(ann));
        // After a fresh login, the row shows the full name of the account signed up as "Bob".
        assertEquals("Bob Tester", text(row(f, 1), R.id.friendName));
    }
}
