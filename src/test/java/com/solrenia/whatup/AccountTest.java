/*
 * Robolectric tests of the main pager's account tab, each starting from the fresh device that
 * setUp prepares: the signed-up user's name and circular picture, a new picture set once the photo
 * permissions are granted, the entries that launch other screens, and the notifications screen
 * when loading fails and when a row is swiped away. Because started pops queued intents, clicks
 * and checks must come in matching order.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solrenia.whatup.adapters.NotificationsAdapter;
import com.solrenia.whatup.controls.RemovableItemList;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.Permissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The photo action's three permissions, denied and granted together; the granted array below
     * matches them one for one.
     */
    static final String[] PHOTOS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Before
    public void setUp() {
        // Resets backend, permissions, location and singletons so no user, token or failing path
        // leaks in from an earlier test.
        Device.prepare();
    }

    static AccountFragment accountTab(PagerFragmentActivity pager) {
        // The overlay click switches the pager to the account page, after which currentFragment is
        // taken to be the AccountFragment.
        Device.click(pager.findViewById(R.id.accountOverlay));
        return (AccountFragment) pager.currentFragment;
    }

    static Bitmap shown(AccountFragment account) {
        // The picture is set asynchronously, so this waits for a BitmapDrawable before reading it.
        Device.idleUntil(() -> account.ivAccountPicture.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) account.ivAccountPicture.getDrawable()).getBitmap();
    }

    static void assertNear(int expected, int pixel) {
        // Passes when the red, green and blue differences sum below 24, e.g. pure blue against (3,
        // 5, 250) sums to 13.
        assertTrue(Math.abs(Color.red(expected) - Color.red(pixel)) + Math.abs(Color.green(expected) - Color.green(pixel))
                + Math.abs(Color.blue(expected) - Color.blue(pixel)) < 24);
    }

    static Intent started(Activity activity) {
        // Pops the next queued intent, so each call consumes one; null once none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void accountShowsMeAndUploadsANewPictureAfterThePhotoPermission() {
        String ann = Device.signUp("Ann");
        PagerFragmentActivity pager = FriendsTest.enter(ann);
        AccountFragment account = accountTab(pager);
        assertEquals("Ann Tester", account.tvAccountName.getText().toString());
        assertEquals(FriendsTest.username(ann), account.tvAccountUserName.getText().toString());
        Bitmap circle = shown(account);
        // A corner pixel lies outside the circle, so it must be fully transparent; the centre is
        // blue because Device.signUp picks a blue gallery picture.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertNear(Color.BLUE, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));

        // Denied first, so the click must ask for permission instead of going on, leaving the
        // set-image button hidden.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHOTOS);
        Device.click(account.ivAccountPicture);
        assertEquals(View.INVISIBLE, account.btnSetImage.getVisibility());
        assertEquals(Permissions.REQUEST_ACTION_PHOTOS, shadowOf(pager).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Robolectric does not deliver the permission result by itself, so the test calls the
        // callback with all three granted.
        pager.onRequestPermissionsResult(Permissions.REQUEST_ACTION_PHOTOS, PHOTOS, granted);
        assertEquals(View.VISIBLE, account.btnSetImage.getVisibility());
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent pick = started(pager);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A red picture differs from the blue sign-up one, so the final check can tell the new
        // picture was kept.
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture(Color.RED)));
        Device.click(account.btnSetImage);
        Device.idleUntil(() -> account.btnSetImage.getVisibility() == View.INVISIBLE);

        while (started(pager) != null) ; // the permission request's own intent
        // Logs in again and checks the user's image there, not the view on the account tab.
        FriendsTest.logIn(ann);
        Bitmap uploaded = User.getInstance().image;
        assertNear(Color.RED, uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2));
    }

    @Test
    public void accountEntriesOpenTheirScreensAndViews() {
        PagerFragmentActivity pager = Device.enter("Ann");
        AccountFragment account = accountTab(pager);
        // Each click queues one intent and started pops it at once, keeping every check paired
        // with its own click.
        Device.click(account.myEvents);
        assertEquals(MyEventsActivity.class.getName(), started(pager).getComponent().getClassName());
        Device.click(account.notifications);
        assertEquals(NotificationsActivity.class.getName(), started(pager).getComponent().getClassName());
        Device.click(account.terms);
        Intent terms = started(pager);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("viewing", false));
        Device.click(account.rateUs);
        assertEquals("market://details?id=" + pager.getPackageName(), started(pager).getDataString());
        Device.click(account.helpCenter);
        Intent help = started(pager);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://whatup.example/contact", help.getDataString());
    }

    static void swipe(RemovableItemList list, int position) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback sits in a private field, read by reflection so the swipe can be
                // triggered without simulating a drag.
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                // Nonzero movement flags show swiping is enabled for this row before the swipe is
                // faked.
                assertTrue(callback.getMovementFlags(list, holder) != 0);
                callback.onSwiped(holder, ItemTouchHelper.LEFT);
                // the first touch helper takes the swipe; a list set up again has more
                return;
            }
        }
    }

    /** A tap on the list's empty space: the right half confirms a pending removal, the left half cancels it. */
    static void tapEmpty(RemovableItemList list, boolean right) {
        long now = SystemClock.uptimeMillis();
        // Quarter and three-quarter widths land well inside each half, e.g. 120 or 360 on a
        // 480-wide list; two pixels above the bottom aims under the rows.
        float x = right ? list.getWidth() * 3 / 4f : list.getWidth() / 4f, y = list.getHeight() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down at the same spot makes the pair a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.idleUntil(() -> true);
    }

    /** The list does not come: the user is told, and taps on the empty list do nothing. */
    @Test
    public void notificationsThatDoNotComeAreTold() {
        PagerFragmentActivity pager = Device.enter("Ann");
        // Set before opening the screen, so its first notifications request already fails; prepare
        // clears it for the next test.
        Device.failing = "notifications";
        Device.click(accountTab(pager).notifications);
        NotificationsActivity screen = Device.next(pager);
        Device.idleUntil(() -> "Notifications could not be loaded, please try again".equals(ShadowToast.getTextOfLatestToast()));
        tapEmpty(screen.lvNotifications, true);
        tapEmpty(screen.lvNotifications, false);
    }

    @Test
    public void notificationsAreListedAndSwipedAway() throws Exception {
        String ann = Device.signUp("Ann"), bob = Device.signUp("Bob");
        // The method reference evaluates addFriend once, so Bob sends one request and only
        // isFinishing is polled.
        Device.idleUntil(FriendsTest.addFriend(FriendsTest.enter(bob), FriendsTest.username(ann))::isFinishing);
        PagerFragmentActivity pager = FriendsTest.enter(ann);
        Device.click(accountTab(pager).notifications);
        NotificationsActivity screen = Device.next(pager);
        RemovableItemList list = screen.lvNotifications;
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bob Tester added you as a friend", ((TextView) row.findViewById(R.id.text)).getText().toString());

        // The first swipe only marks the row; the left tap cancels, so the count must still be
        // one.
        swipe(list, 0);
        tapEmpty(list, false);
        assertEquals(1, list.getAdapter().getItemCount());
        swipe(list, 0);
        tapEmpty(list, true);
        Device.idleUntil(() -> list.getAdapter().getItemCount() == 0);

        // A new screen loads the list again, so the empty-state holder at position zero shows the
        // removal outlasted the first screen.
        Device.click(accountTab(pager).notifications);
        NotificationsActivity again = Device.next(pager);
        Device.idleUntil(() -> again.lvNotifications.findViewHolderForAdapterPosition(0) != null);
        assertTrue(again.lvNotifications.findViewHolderForAdapterPosition(0) instanceof NotificationsAdapter.EmptyNotificationViewHolder);
    }
}
