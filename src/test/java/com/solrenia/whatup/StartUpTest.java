/*
 * Follows what happens after login on a fresh account: accepting the terms leads through the
 * tutorial to the main pager, declining leads back to login, and terms opened from the Account tab
 * offer no choice. Each test starts from Device.prepare and reaches its screens through
 * Device.next. Tab titles and tutorial bubbles are read through the two helpers.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Before
    public void setUp() {
        Device.prepare();
    }

    /**
     * Gives the resource id the indicator ImageView's drawable was made from, so the on and off
     * bubble states can be compared as ids.
     */
    private static int bubble(LinearLayout bubbles, int i) {
        return shadowOf(((ImageView) bubbles.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks a tab's overlay and returns the title that the click left showing.
     */
    private static String tab(PagerFragmentActivity pager, int overlay) {
        Device.click(pager.findViewById(overlay));
        return ((TextView) pager.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void firstLogInAcceptsTermsThenTutorialThenMainPager() {
        TermsActivity terms = Device.logIn(Device.signUp("Ann"));
        Device.click(terms.findViewById(R.id.accept));
        TutorialActivity tutorial = Device.next(terms);
        LinearLayout bubbles = tutorial.findViewById(R.id.imageBubbles);
        // There are seven bubbles, and the first is on at the start. Moving to page 3 turns bubble
        // 0 off and bubble 3 on, and that page's background is t4, because pages count from zero.
        assertEquals(7, bubbles.getChildCount());
        assertEquals(R.drawable.pager_on, bubble(bubbles, 0));
        ViewPager pages = tutorial.findViewById(R.id.tutorialPager);
        pages.setCurrentItem(3);
        assertEquals(R.drawable.pager_off, bubble(bubbles, 0));
        assertEquals(R.drawable.pager_on, bubble(bubbles, 3));
        assertEquals(R.drawable.t4, shadowOf(((TutorialFragment) tutorial.fragments.get(3)).holder.getBackground()).getCreatedFromResId());
        // Asking for page 7, one past the seventh bubble, leaves the tutorial for the main pager.
        pages.setCurrentItem(7);
        PagerFragmentActivity pager = Device.next(tutorial);

        assertEquals("Shouts", ((TextView) pager.findViewById(R.id.title)).getText().toString());
        assertEquals("Events", tab(pager, R.id.eventsOverlay));
        assertEquals("Friends", tab(pager, R.id.friendsOverlay));
        assertEquals("Account", tab(pager, R.id.accountOverlay));
        // The Account tab is page 3 of the view pager, and its own overlay is hidden while that
        // tab is selected.
        assertEquals(3, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.accountOverlay).getVisibility());
        assertEquals("Shouts", tab(pager, R.id.shoutsOverlay));
        Device.click(pager.findViewById(R.id.actionOverlay));
        assertEquals(EventCreateActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineTermsLogsOut() {
        TermsActivity terms = Device.logIn(Device.signUp("Dee"));
        Device.click(terms.findViewById(R.id.decline));
        LoginActivity login = Device.next(terms);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        // Declining must also drop the saved "password" from the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("password"));
    }

    @Test
    public void termsViewedFromAccountTab() {
        PagerFragmentActivity pager = Device.enter("Vic");
        Device.click(pager.findViewById(R.id.accountOverlay));
        Device.click(pager.findViewById(R.id.termsAndPolicies));
        TermsActivity terms = Device.next(pager);
        // Opened from the Account tab, the terms screen hides both the accept and decline buttons.
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.accept).getVisibility());
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.decline).getVisibility());
    }
}
