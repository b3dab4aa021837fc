/*
 * Robolectric tests of another author's profile screen, seen by alice, on a server set up with
 * three users for each test. Each test adds data through Host.server. It then has MainActivity
 * start bob's profile, builds the newest matching intent with Screens.open, and reads the shown
 * texts with Screens.until, which settles until the expected texts appear. The tests cover the
 * count labels and summary cards, the followers list, follow and unfollow, and the block menu.
 * setUp must run before MainActivity is used, and tearDown stops the host after every test.
 */
package com.renmenix.findery.profiles;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.AuthorsListActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NotesCardListActivity;
import com.renmenix.findery.activities.UserProfileActivity;
import com.renmenix.findery.ui.Interactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthorProfileTest {
    /**
     * Ids returned by addUser. They name authors in later server calls and are the ids passed to
     * the profile screens.
     */
    private long mAlice, mBob, mCarol;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Users are added only after the server starts, and alice signs in after MainActivity is
        // built. Every test therefore views other authors as alice.
        Host.startServer();
        mAlice = Host.server.addUser("alice", "alice@example.com", "secret1");
        mBob = Host.server.addUser("bob", "bob@example.com", "secret1");
        mCarol = Host.server.addUser("carol", "carol@example.com", "secret1");
        // MainActivity serves only as the context that starts other screens. setup() takes it
        // through creation to resumed and visible.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.signIn("alice", "secret1");
    }

    @After
    public void tearDown() {
        // Pairs with startServer in setUp, so every test runs against its own server.
        Host.stop();
    }

    /**
     * Use only for authors other than alice. For alice's own id the app starts UserProfileActivity
     * (see reopenedShows), so Screens.open would throw "not started".
     */
    private AuthorProfileActivity openProfile(long id) {
        Interactions.startProfileActivity(mMain, id);
        return Screens.open(AuthorProfileActivity.class);
    }

    @Test
    public void showsCountsAndCardsThatOpenFullLists() {
        // Ends up holding the id of the fourth note, which becomes the only note in Bob map.
        long n1 = 0;
        // one note more than the card's three rows
        for (int i = 1; i <= 4; i++) n1 = Host.server.addNote(mBob, "Bob note " + i, "text", 40.7, -74.0);
        Host.server.addNotemap(mBob, "Bob map", "", n1);
        // Carol's note and notemap exist only so bob can favorite and follow them, which gives his
        // Favorites and Followed notemaps cards one entry each.
        long carolNote = Host.server.addNote(mCarol, "Carol note", "text", 40.7, -74.0);
        Host.server.favorite(mBob, carolNote);
        Host.server.followNotemap(mBob, Host.server.addNotemap(mCarol, "Carol map", "", carolNote));
        // Carol following bob gives "1 followers". Bob follows nobody, hence "0 following".
        Host.server.follow(mCarol, mBob);

        AuthorProfileActivity profile = openProfile(mBob);
        // Waits for texts from the later cards before the full check. until returns whatever is
        // shown after at most ten settles, so the asserts below still check everything.
        List<String> texts = Screens.until(profile, "Notes (4)", "Carol map", "Followed notemaps (1)");
        // "Follow bob" shows that alice does not follow bob yet.
        for (String t : new String[]{"bob", "1 followers", "0 following", "Follow bob", "Notes (4)", "All notes",
                "Notemaps (1)", "Bob map", "Favorites (1)", "Carol note", "Followed notemaps (1)", "Carol map"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }

        // The click is scoped to the notes card container so that only that card's "All notes"
        // matches. Screens.click then climbs to the first parent that has a click listener.
        Screens.click(profile.findViewById(R.id.profile_cards_container_notes), "All notes");
        RecyclerView notes = Screens.open(NotesCardListActivity.class).findViewById(R.id.items_list);
        Screens.await(() -> notes.getAdapter().getItemCount() == 4);
        // The full list shows all four notes, where the card shows only three rows.
        assertEquals(4, notes.getAdapter().getItemCount());
    }

    @Test
    public void theFollowersListOfAnAuthorListsWhoFollowsOnce() {
        // Carol is the only follower, so any count above one in the list would mean she appears
        // twice.
        Host.server.follow(mCarol, mBob);
        AuthorsListActivity list = null;
        // opened a second time, the list still shows each follower once
        for (int i = 0; i < 2; i++) {
            // Opens a new profile each pass and clicks the count label found anywhere in its
            // window.
            Screens.click(openProfile(mBob).getWindow().getDecorView(), "1 followers");
            list = Screens.open(AuthorsListActivity.class);
            assertTrue(Screens.until(list, "carol").contains("carol"));
        }
        // Taken from the second list opened by the loop.
        ListView view = list.findViewById(android.R.id.list);
        assertEquals(1, view.getAdapter().getCount());

        // Clicking carol's row must start her profile with her server id in the API_ID extra. The
        // default 0 also makes a missing extra fail.
        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        assertEquals(mCarol, Screens.open(AuthorProfileActivity.class).getIntent()
                .getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));
    }

    /**
     * Reopens a profile and reports whether it shows the text within ten settles. Alice's own id
     * opens UserProfileActivity and every other id opens AuthorProfileActivity.
     */
    private boolean reopenedShows(long id, String text) {
        Interactions.startProfileActivity(mMain, id);
        return Screens.until(id == mAlice ? Screens.open(UserProfileActivity.class) : Screens.open(AuthorProfileActivity.class), text).contains(text);
    }

    /**
     * Builds a fresh RoboMenu on each call and runs both create and prepare on it, so item
     * visibility reflects the activity's current state.
     */
    private static Menu menu(AuthorProfileActivity profile) {
        Menu menu = new RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        profile.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void followAndUnfollowChangeCountsOnBothSides() {
        AuthorProfileActivity profile = openProfile(mBob);
        Screens.until(profile, "Follow bob");
        // Following swaps the button to "Following bob" and adds one to bob's followers and to
        // alice's following.
        profile.findViewById(R.id.profile_button_follow).performClick();
        Host.settle();
        assertTrue(Screens.until(profile, "Following bob").contains("Following bob"));
        assertTrue(reopenedShows(mBob, "1 followers"));
        assertTrue(reopenedShows(mAlice, "1 following"));

        // Unfollowing goes through the second button and must bring back "Follow bob" and the zero
        // counts on both profiles.
        profile.findViewById(R.id.profile_button_following).performClick();
        Host.settle();
        assertTrue(Screens.until(profile, "Follow bob").contains("Follow bob"));
        assertTrue(reopenedShows(mBob, "0 followers"));
        assertTrue(reopenedShows(mAlice, "0 following"));
    }

    @Test
    public void blockHidesFollowingAndUnblockRestoresIt() {
        AuthorProfileActivity profile = openProfile(mBob);
        Screens.until(profile, "Follow bob");
        // Before blocking, the unblock item is hidden.
        assertFalse(menu(profile).findItem(R.id.action_unblock).isVisible());
        shadowOf(profile).clickMenuItem(R.id.action_block);
        Host.settle();
        // Blocking makes the follow button GONE, not merely invisible, and swaps block for unblock
        // in the menu.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_button_follow).getVisibility());
        assertTrue(menu(profile).findItem(R.id.action_unblock).isVisible());
        assertFalse(menu(profile).findItem(R.id.action_block).isVisible());

        shadowOf(profile).clickMenuItem(R.id.action_unblock);
        Host.settle();
        // Unblocking brings back both the follow button and the block item.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_button_follow).getVisibility());
        assertTrue(menu(profile).findItem(R.id.action_block).isVisible());
    }
}
