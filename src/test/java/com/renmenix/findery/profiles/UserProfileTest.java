/*
 * Robolectric tests of the signed-in user's own profile and the private notes screen it opens. The
 * server starts with alice and bob, but no one is signed in until ownProfile signs in the named
 * user, waits for "@user" in MainActivity and clicks the drawer's profile entry. Private notes are
 * added with extra visibility arguments. They are then checked in the Sent, Received and To myself
 * tabs by finding each tab's fragment type in the activity's fragment manager.
 */
package com.renmenix.findery.profiles;

import android.support.v4.app.Fragment;
import android.view.View;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.EditProfileActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.PrivateNotesActivity;
import com.renmenix.findery.activities.UserProfileActivity;
import com.renmenix.findery.fragments.privatenotes.ReceivedFragment;
import com.renmenix.findery.fragments.privatenotes.SentFragment;
import com.renmenix.findery.fragments.privatenotes.ToMyselfFragment;
import com.renmenix.findery.ui.Interactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private long mAlice, mBob;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAlice = Host.server.addUser("alice", "alice@example.com", "secret1");
        mBob = Host.server.addUser("bob", "bob@example.com", "secret1");
        // No sign-in here: each test picks its user through ownProfile.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private UserProfileActivity ownProfile(String user) throws Exception {
        Host.signIn(user, "secret1");
        // Waits until MainActivity shows the signed-in user before clicking its profile entry.
        Screens.until(mMain, "@" + user);
        mMain.findViewById(R.id.container_drawer_profile).performClick();
        return Screens.open(UserProfileActivity.class);
    }

    @Test
    public void ownProfileShowsCardsAndOpensEditAndPrivateNotes() throws Exception {
        Host.server.addNotemap(mAlice, "Alice map", "", Host.server.addNote(mAlice, "Alice note", "text", 40.7, -74.0));
        long bobNote = Host.server.addNote(mBob, "Bob note", "text", 40.7, -74.0);
        Host.server.favorite(mAlice, bobNote);
        // Alice favorites bob's note and follows bob's map, so her Favorites and Followed notemaps
        // cards each show one of bob's items.
        Host.server.followNotemap(mAlice, Host.server.addNotemap(mBob, "Bob map", "", bobNote));

        UserProfileActivity profile = ownProfile("alice");
        List<String> texts = Screens.until(profile, "Alice map", "Bob note", "Bob map", "Private notes");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("@alice", "Notes (1)", "Alice note", "Notemaps (1)",
                "Alice map", "Favorites (1)", "Bob note", "Followed notemaps (1)", "Bob map", "Edit profile", "Private notes")));
        // Her own profile has no follow button.
        assertFalse(texts.contains("Follow alice"));

        profile.findViewById(R.id.profile_button_edit_profile).performClick();
        // Edit profile is started for a result, so it is read from the for-result queue instead of
        // being opened.
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(profile).getNextStartedActivityForResult().intent.getComponent().getClassName());
        profile.findViewById(R.id.profile_button_private_notes).performClick();
        // Screens.open throws if PrivateNotesActivity was not started.
        Screens.open(PrivateNotesActivity.class);
    }

    /**
     * Returns the texts of the first fragment of the given type, and throws with that type if none
     * is present.
     */
    private static List<String> tab(PrivateNotesActivity notes, Class<? extends Fragment> type, String... wanted) {
        for (Fragment f : notes.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return Screens.until(f.getView(), wanted);
        }
        throw new AssertionError(type);
    }

    @Test
    public void privateNotesShowInSentReceivedAndToMyselfOnly() throws Exception {
        // "recipients" with bob's id and "self" decide who may see each of the two notes.
        Host.server.addNote(mAlice, "For Bob", "secret", 40.7, -74.0, 0, "recipients", mBob);
        Host.server.addNote(mAlice, "Memo", "mine", 40.7, -74.0, 0, "self");

        ownProfile("alice").findViewById(R.id.profile_button_private_notes).performClick();
        PrivateNotesActivity notes = Screens.open(PrivateNotesActivity.class);
        assertTrue(tab(notes, SentFragment.class, "For Bob").contains("For Bob"));
        // With no wanted text, tab takes a single look, so the absence is judged on what is shown
        // at that moment.
        assertFalse(tab(notes, SentFragment.class).contains("Memo"));
        assertTrue(tab(notes, ToMyselfFragment.class, "Memo").contains("Memo"));
        assertFalse(tab(notes, ReceivedFragment.class).contains("For Bob"));
    }

    @Test
    public void aRecipientSeesThePrivateNoteInReceivedAndNoPublicList() throws Exception {
        Host.server.addNote(mAlice, "For Bob", "secret", 40.7, -74.0, 0, "recipients", mBob);
        Host.server.addNote(mAlice, "Memo", "mine", 40.7, -74.0, 0, "self");
        ownProfile("bob").findViewById(R.id.profile_button_private_notes).performClick();
        PrivateNotesActivity notes = Screens.open(PrivateNotesActivity.class);
        assertTrue(tab(notes, ReceivedFragment.class, "For Bob").contains("For Bob"));
        assertFalse(tab(notes, SentFragment.class).contains("For Bob"));
        assertFalse(tab(notes, ReceivedFragment.class).contains("Memo"));

        // Bob then opens alice's public profile, which must count no notes and show neither
        // private note.
        Interactions.startProfileActivity(mMain, mAlice);
        List<String> alice = Screens.until(Screens.open(AuthorProfileActivity.class), "alice", "Notes (0)");
        assertFalse(alice.contains("For Bob") || alice.contains("Memo"));
        // The notes fetched through Host.get must not contain either title.
        assertFalse(Host.get("notes").contains("For Bob") || Host.get("notes").contains("Memo"));
    }
}
