/*
 * Robolectric tests for the friend-groups screen and for group-based filtering. They cover opening
 * the screen from the Friends tab, creating, renaming and deleting groups, how recycled list and
 * grid rows are coloured, keeping each group's members separate, and filtering shouts and private
 * events by the selected group. The static helpers read the groups from
 * `User.getInstance().friendGroups`. `answered` waits until a server answer replaces that list.
 * The UI tests build their users through `FriendsTest` helpers. The filtering test skips the
 * server and sets the groups directly.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Data;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.Shout;
import com.solrenia.whatup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendGroupsTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state this call prepares.
        Device.prepare();
    }

    /**
     * Keeps the list's order, so assertions on this list also check where a group sits, e.g. a
     * renamed group staying last.
     */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (FriendGroup group : User.getInstance().friendGroups)
            names.add(group.name);
        return names;
    }

    /**
     * Searches the current list, so it should be called after `answered` has installed the
     * server's groups.
     */
    static FriendGroup named(String name) {
        return FriendGroup.findByName(User.getInstance().friendGroups, name);
    }

    /** Taps the view and waits for the server's answer to replace the user's groups. */
    static void answered(View view) {
        // The wait compares with `!=`, which checks identity. It ends only when `friendGroups`
        // points to a new list object; changing the old list in place would not end it.
        List<FriendGroup> before = User.getInstance().friendGroups;
        Device.click(view);
        Device.idleUntil(() -> User.getInstance().friendGroups != before);
    }

    /** Taps the symbols at these positions (a tap on a highlighted one clears it), then Ok. */
    static int pickSymbol(FriendGroupsActivity screen, int... positions) {
        // Opens the symbol picker dialog from the group's symbol image.
        Device.click(screen.ivGroupSymbol);
        AlertDialog picker = Device.dialog();
        // Taps happen in the given order, so `(1, 2)` first toggles position 1 and then position
        // 2.
        for (int position : positions)
            ((GridView) shadowOf(picker).getView()).performItemClick(null, position, position);
        Device.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        // Returns the id at the last tapped position of the category list without "all". For
        // positions {1, 2} it returns the id at index 2. The grid positions are taken to match
        // that list.
        return Category.removeCategory("all").get(positions[positions.length - 1]).id;
    }

    /** Ann, whose friend is Bob, logged in on the main pager. */
    static PagerFragmentActivity annWithFriendBob() {
        String bob = Device.signUp("Bob"), ann = Device.signUp("Ann");
        // Ann's first entry adds Bob by his username. The wait ends when the add-friend screen
        // finishes, which happens once the add succeeded.
        Device.idleUntil(FriendsTest.addFriend(FriendsTest.enter(ann), FriendsTest.username(bob))::isFinishing);
        // Logging Ann in again gives a pager whose friends list includes Bob, who is her only
        // friend.
        return FriendsTest.logIn(ann);
    }

    /** The groups screen, opened from the Friends tab. */
    static FriendGroupsActivity groupsScreen(PagerFragmentActivity pager) {
        Device.click(FriendsTest.friendsTab(pager).ivFriendGroups);
        // `Device.next` returns the activity that the tap started from the pager.
        return Device.next(pager);
    }

    @Test
    public void groupsOpenFromFriendsTabAndAreCreatedEditedAndDeleted() {
        FriendGroupsActivity screen = groupsScreen(annWithFriendBob());
        // Before anything is created there are four groups, with "All" first.
        assertEquals(Arrays.asList("All", "Favorites", "School", "Work"), names());
        assertEquals(4, FriendGroupsActivity.lvGroups.getAdapter().getCount());
        assertEquals("All", screen.etGroupName.getText().toString());
        // "All" is the selected group and the edit panel starts hidden.
        assertEquals(View.INVISIBLE, screen.editGroup.getVisibility());
        // Bob is Ann's only friend, so he is at index 0.
        String bobId = User.getInstance().friends.get(0).id;

        Device.click(screen.ivNewGroup);
        Device.type(screen, R.id.group_name, "Climbers");
        // A single tap on position 1 leaves that symbol highlighted, and its id is returned.
        int symbol = pickSymbol(screen, 1);
        // Tapping member row 0 puts Bob into the new group.
        screen.lvFriends.performItemClick(FriendGroupsActivity.membersAdapter.getView(0, null, screen.lvFriends), 0, 0);
        answered(screen.save);
        assertEquals(5, FriendGroupsActivity.lvGroups.getAdapter().getCount());
        // An id other than "0" shows that the server assigned one.
        assertNotEquals("0", named("Climbers").id);
        assertEquals(symbol, named("Climbers").symbol.id);
        assertEquals(Collections.singletonList(bobId), named("Climbers").friendIds);
        // After saving, the same button reads "Edit", and the next tap on it reopens the group for
        // editing.
        assertEquals("Edit", screen.save.getText().toString());

        Device.click(screen.save);
        Device.type(screen, R.id.group_name, "Crag crew");
        // The second tap on 1 clears it and the tap on 2 highlights 2, so `other` is the id at
        // position 2.
        int other = pickSymbol(screen, 1, 2);
        answered(screen.save);
        // The renamed group keeps its place at the end of the list.
        assertEquals(Arrays.asList("All", "Favorites", "School", "Work", "Crag crew"), names());
        assertEquals(other, named("Crag crew").symbol.id);
        assertEquals(Collections.singletonList(bobId), named("Crag crew").friendIds);

        Device.click(screen.save);
        Device.click(screen.ivDelete);
        // Confirms the delete dialog, then waits for the server's new group list.
        answered(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(4, names().size());
        assertEquals("All", screen.etGroupName.getText().toString());
        // Once the group is deleted, both the name field and the selection fall back to "All".
        assertEquals("All", FriendGroup.getSelected().name);
    }

    /** A row's background colour, 0 for none. */
    static int background(View row) {
        // Treats every background as a `ColorDrawable`. A null background counts as 0.
        return row.getBackground() == null ? 0 : ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void recycledRowsShowTheirOwnSelection() {
        String bob = Device.signUp("Bob"), cid = Device.signUp("Cid"), ann = Device.signUp("Ann");
        FriendsTest.enter(ann);
        EventsTest.befriend(bob);
        EventsTest.befriend(cid);
        PagerFragmentActivity pager = FriendsTest.logIn(ann);
        Device.click(FriendsTest.friendsTab(pager).ivFriendGroups);
        FriendGroupsActivity screen = Device.next(pager);
        // White is the colour that marks a highlighted row.
        int white = screen.getResources().getColor(R.color.white);
        Device.click(screen.ivNewGroup);
        Device.type(screen, R.id.group_name, "Climbers");

        // the symbol picker: a row of an unpicked symbol recycled for the picked one
        Device.click(screen.ivGroupSymbol);
        AlertDialog picker = Device.dialog();
        GridView grid = (GridView) shadowOf(picker).getView();
        grid.performItemClick(null, 1, 1);
        // Position 0 is not picked, so this view starts without a highlight. It is then passed as
        // the recycled view for position 1, which is picked and must come back white.
        View symbol = grid.getAdapter().getView(0, null, grid);
        assertEquals(white, background(grid.getAdapter().getView(1, symbol, grid)));
        Device.click(picker.getButton(AlertDialog.BUTTON_POSITIVE));

        // a group of the first friend only: a member's row recycled for the other friend, and the
        // group's row recycled for "All"
        screen.lvFriends.performItemClick(FriendGroupsActivity.membersAdapter.getView(0, null, screen.lvFriends), 0, 0);
        answered(screen.save);
        // Row 0 is Bob, who is a member, so it is white. Reusing it for row 1, Cid, must clear the
        // background to 0.
        View friend = FriendGroupsActivity.membersAdapter.getView(0, null, screen.lvFriends);
        assertEquals(white, background(friend));
        assertEquals(0, background(FriendGroupsActivity.membersAdapter.getView(1, friend, screen.lvFriends)));
        // Position 4 is the new "Climbers" group, which is selected after saving. Reusing its row
        // for "All" at position 0 must drop the white.
        View group = FriendGroupsActivity.groupsAdapter.getView(4, null, FriendGroupsActivity.lvGroups);
        assertEquals(white, background(group));
        assertEquals(0, background(FriendGroupsActivity.groupsAdapter.getView(0, group, FriendGroupsActivity.lvGroups)));
    }

    /** Each group is saved with its own members: a new group starts with none, a renamed one keeps its own. */
    @Test
    public void groupsKeepTheirOwnMembers() {
        // The pager is kept so the groups screen can be opened again later.
        PagerFragmentActivity pager = annWithFriendBob();
        FriendGroupsActivity screen = groupsScreen(pager);
        String bobId = User.getInstance().friends.get(0).id;
        Device.click(screen.ivNewGroup);
        Device.type(screen, R.id.group_name, "Climbers");
        screen.lvFriends.performItemClick(FriendGroupsActivity.membersAdapter.getView(0, null, screen.lvFriends), 0, 0);
        answered(screen.save);
        Device.click(screen.ivNewGroup);
        Device.type(screen, R.id.group_name, "Hikers");
        // "Hikers" is saved without tapping any friend.
        answered(screen.save);
        // The new group must not inherit Bob from the group saved just before it.
        assertEquals(Collections.emptyList(), named("Hikers").friendIds);

        screen.onBackPressed();
        FriendGroupsActivity again = groupsScreen(pager);
        // Looks up Climbers' position in the freshly opened screen's list, so the right row is
        // tapped.
        int climbers = names().indexOf("Climbers");
        FriendGroupsActivity.lvGroups.performItemClick(FriendGroupsActivity.groupsAdapter.getView(climbers, null, FriendGroupsActivity.lvGroups), climbers, climbers);
        Device.click(again.save);
        Device.type(again, R.id.group_name, "Crag crew");
        answered(again.save);
        // Renaming keeps Climbers' own member, Bob.
        assertEquals(Collections.singletonList(bobId), named("Crag crew").friendIds);
    }

    @Test
    public void selectedGroupFiltersShoutsAndPrivateEventsByMembers() {
        // The groups are built locally: "All" holds friends 7 and 8, "Work" holds only 8.
        FriendGroup all = new FriendGroup("1", "All", new ArrayList<>(Arrays.asList("7", "8")), false);
        FriendGroup work = new FriendGroup("2", "Work", new ArrayList<>(Collections.singletonList("8")), false);
        User.getInstance().setFriendGroups(new ArrayList<>(Arrays.asList(all, work)));
        // Makes Work the group the filters read.
        work.select();
        // The two shouts differ only in their first and fifth arguments. With Work holding only
        // "8", just `fromEight` is expected back.
        Shout fromSeven = new Shout(1, "", "", "", "7", "1", "", "", "", 1, "0", false, "0", false, "", "", "");
        Shout fromEight = new Shout(2, "", "", "", "8", "1", "", "", "", 1, "0", false, "0", false, "", "", "");
        assertEquals(Collections.singletonList(fromEight), Shout.byGroup(new ArrayList<>(Arrays.asList(fromSeven, fromEight))));
        // The open event has no `friendIds` and is kept. Private events are kept when any of their
        // ids is a member: `withEight` passes through its "8" next to "9", and `withSeven` is
        // dropped. The input order is preserved.
        Event open = new Event("Open", true), withSeven = new Event("Seven", false), withEight = new Event("Eight", false);
        withSeven.friendIds = new ArrayList<>(Collections.singletonList("7"));
        withEight.friendIds = new ArrayList<>(Arrays.asList("9", "8"));
        assertEquals(Arrays.asList(open, withEight), Event.byGroup(new ArrayList<>(Arrays.asList(open, withSeven, withEight))));
    }
}
