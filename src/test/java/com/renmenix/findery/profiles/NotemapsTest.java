/*
 * Robolectric tests of notemap screens: a notemap's details list, which pages its notes and lets
 * the viewer follow the map, and an author's notemaps shown as cards or as a plain list. Each test
 * starts a server with alice and bob and signs alice in. Data goes in through Host.server. Screens
 * are reached by having MainActivity start them and then building the newest matching intent with
 * Screens.open. Item counts that load in pages are polled with Screens.await after each scroll.
 */
package com.renmenix.findery.profiles;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NotemapDetailsCardListActivity;
import com.renmenix.findery.activities.NotemapsActivity;
import com.renmenix.findery.activities.NotemapsCardListActivity;
import com.renmenix.findery.activities.UserProfileActivity;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.ui.Interactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotemapsTest {
    private long mAlice, mBob;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAlice = Host.server.addUser("alice", "alice@example.com", "secret1");
        mBob = Host.server.addUser("bob", "bob@example.com", "secret1");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.signIn("alice", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Opens alice's own profile, which is a UserProfileActivity. Returns its texts once the wanted
     * ones show, or after ten settles.
     */
    private List<String> ownProfile(String... wanted) {
        Interactions.startProfileActivity(mMain, mAlice);
        return Screens.until(Screens.open(UserProfileActivity.class), wanted);
    }

    /**
     * Finds a view in the details header, which sits at adapter position 0. Scrolling back and
     * calling texts lays the list out again, so a view holder for position 0 exists before it is
     * read.
     */
    private static View header(RecyclerView list, int id) {
        list.scrollToPosition(0);
        Screens.texts(list);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void notemapShowsHeaderPagesNotesAndFollows() {
        // With 25 notes the details list needs two pages. 21 items are the header plus a first
        // page of 20 notes, and 26 are the header plus all 25.
        Long[] notes = new Long[25];
        for (int i = 0; i < 25; i++) notes[i] = Host.server.addNote(mBob, "Note " + i, "text", 40.7, -74.0);
        Host.server.addNotemap(mBob, "Bob map", "Bob's places", notes);
        Interactions.startProfileActivity(mMain, mBob);
        Screens.click(Screens.open(AuthorProfileActivity.class).getWindow().getDecorView(), "Bob map");
        RecyclerView list = Screens.open(NotemapDetailsCardListActivity.class).findViewById(R.id.items_list);
        List<String> texts = Screens.until(list, "Bob map", "25 notes");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Bob map", "Bob's places", "25 notes", "bob", "Follow")));
        Screens.await(() -> list.getAdapter().getItemCount() == 21);
        assertEquals(21, list.getAdapter().getItemCount());
        // Scrolling to the last loaded item, position 20, loads the remaining five notes.
        list.scrollToPosition(20);
        Screens.await(() -> list.getAdapter().getItemCount() == 26);
        assertEquals(26, list.getAdapter().getItemCount());

        // Following the map swaps the follow button for the following button in the header.
        header(list, R.id.notemap_details_card_button_follow).performClick();
        Screens.await(() -> header(list, R.id.notemap_details_card_button_following).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, header(list, R.id.notemap_details_card_button_following).getVisibility());
        // A frequency of exactly 1 shows the followed map is listed once on alice's profile, not
        // twice.
        assertEquals(1, java.util.Collections.frequency(ownProfile("Followed notemaps (1)", "Bob map"), "Bob map"));

        header(list, R.id.notemap_details_card_button_following).performClick();
        Screens.await(() -> header(list, R.id.notemap_details_card_button_follow).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, header(list, R.id.notemap_details_card_button_follow).getVisibility());
        // The wait is only for "@alice", because a text that must be absent cannot be waited for.
        assertFalse(ownProfile("@alice").contains("Bob map"));
    }

    @Test
    public void notemapListsShowAnAuthorsNotemaps() {
        // Each notemap gets one note by its own author. Five maps for bob and two for alice show
        // that each list holds only one author's maps.
        for (int i = 1; i <= 5; i++) Host.server.addNotemap(mBob, "Bob map " + i, "", Host.server.addNote(mBob, "n", "t", 40.7, -74.0));
        for (int i = 1; i <= 2; i++) Host.server.addNotemap(mAlice, "Alice map " + i, "", Host.server.addNote(mAlice, "n", "t", 40.7, -74.0));

        Interactions.startProfileActivity(mMain, mBob);
        Screens.click(Screens.open(AuthorProfileActivity.class).getWindow().getDecorView(), "All notemaps");
        RecyclerView cards = Screens.open(NotemapsCardListActivity.class).findViewById(R.id.items_list);
        Screens.await(() -> cards.getAdapter().getItemCount() == 5);
        assertEquals(5, cards.getAdapter().getItemCount());

        // Alice's own maps are opened directly through Interactions with her notemaps URI: first
        // as cards, then below as a plain ListView.
        Interactions.startUserNotemapsCardListActivity(mMain, UserContract.instance().authorNotemapsUri(mAlice), mAlice, 17, "Mine");
        RecyclerView mine = Screens.open(NotemapsCardListActivity.class).findViewById(R.id.items_list);
        Screens.await(() -> mine.getAdapter().getItemCount() == 2);
        assertEquals(2, mine.getAdapter().getItemCount());

        Interactions.startUserNotemapsActivity(mMain, UserContract.instance().authorNotemapsUri(mAlice), mAlice, 17);
        ListView list = Screens.open(NotemapsActivity.class).findViewById(android.R.id.list);
        Screens.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void ownNotemapsListPagesEachTimeItsEndIsReached() {
        // Creates 45 maps with no notes. Pages of 20 give counts of 20, then 40, then 45.
        for (int i = 1; i <= 45; i++) Host.server.addNotemap(mAlice, "Alice map " + i, "");
        Interactions.startUserNotemapsCardListActivity(mMain, UserContract.instance().authorNotemapsUri(mAlice), mAlice, 17, "Mine");
        RecyclerView mine = Screens.open(NotemapsCardListActivity.class).findViewById(R.id.items_list);
        // pages of 20: each time the list is scrolled down to its end, the next page is loaded
        for (int shown : new int[]{20, 40}) {
            Screens.await(() -> mine.getAdapter().getItemCount() == shown);
            assertEquals(shown, mine.getAdapter().getItemCount());
            // Two scrolls with a settle between them, ending on the last loaded item, reach the
            // end of the list and load the next page.
            mine.scrollToPosition(shown - 2);
            Host.settle();
            mine.scrollToPosition(shown - 1);
        }
        Screens.await(() -> mine.getAdapter().getItemCount() == 45);
        assertEquals(45, mine.getAdapter().getItemCount());
    }
}
