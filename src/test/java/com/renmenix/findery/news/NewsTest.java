/*
 * This Robolectric test runs MainActivity against Host's local server, seeded with users, notes,
 * follows, a comment and a favorite. It signs alice in and selects each pager tab so the news
 * fragments are created. It then checks the text of the Recent, Following and You lists and the
 * paging of the Recent list. Last, it checks that a content observer on bob's relationship URI is
 * registered while the activity lives and removed once it is destroyed. Host.startServer and
 * Host.stop bracket each test, and Host.settle is called between steps.
 */
package com.renmenix.findery.news;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.fragments.activity.FollowingFragment;
import com.renmenix.findery.fragments.activity.NewsFragment;
import com.renmenix.findery.fragments.activity.RecentFragment;
import com.renmenix.findery.fragments.activity.YouFragment;
import com.renmenix.findery.service.ApiServiceClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.renmenix.findery.discover.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void recentFollowingAndYouShowWhatUsersDid() throws Exception {
        long alice = Host.server.addUser("alice", "a@x.com", "secret1");
        long bob = Host.server.addUser("bob", "b@x.com", "secret1");
        long carol = Host.server.addUser("carol", "c@x.com", "secret1");
        // The 25 filler notes plus "Mine" and "Bobs" make 27 notes, which is the count the Recent
        // list reaches after paging.
        for (int i = 0; i < 25; i++) Host.server.addNote(carol, "Old " + i, "m", 1, 1);
        long mine = Host.server.addNote(alice, "Mine", "m", 1, 1);
        // Bob follows alice before he comments on and favorites her note, and these produce the
        // "bob ..." rows expected in alice's You list.
        Host.server.follow(bob, alice);
        Host.server.addComment(bob, mine, "nice");
        Host.server.favorite(bob, mine);
        // Once alice follows bob, his note and his favorite become the rows her Following list is
        // expected to show.
        Host.server.follow(alice, bob);
        Host.server.addNote(bob, "Bobs", "m", 1, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        new ApiServiceClient(main).signIn("alice", "secret1");
        // Sign-in finishes asynchronously, so the loop settles up to 20 times until CurrentUser
        // reports a signed-in user.
        for (int i = 0; i < 20 && !CurrentUser.signedIn(); i++) Host.settle();
        Host.keepTokens();
        Host.settle();
        ViewPager pager = main.findViewById(R.id.main_pager);
        Map<Class<?>, ListView> lists = new HashMap<>();
        // Selecting tabs 1 to 3 in turn makes the pager create those fragments, so their views
        // exist when they are collected below.
        for (int tab = 1; tab < 4; tab++) {
            pager.setCurrentItem(tab);
            Host.settle();
        }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The map is keyed by the concrete class, so each NewsFragment subclass can be found
            // by its own class.
            if (f instanceof NewsFragment) lists.put(f.getClass(), f.getView().findViewById(R.id.news_list));
        }
        ListView recent = lists.get(RecentFragment.class);
        String texts = texts(recent);
        assertTrue(texts, texts.contains("bob left a note: Bobs") && texts.contains("You left a note: Mine"));
        // The first page holds 20 rows.
        assertEquals(20, recent.getAdapter().getCount());
        // Selecting row 19, the last one loaded, is followed by the count rising to 27, so
        // reaching the end loads the remaining rows.
        recent.setSelection(19);
        Host.settle();
        assertEquals(27, recent.getAdapter().getCount());

        String[] you = {"You followed bob", "bob favorited your note Mine", "bob commented on your note Mine", "bob followed you"};
        // The Following and You lists fill asynchronously, so the test waits until both hold every
        // expected row before asserting.
        Host.settleUntil(() -> texts(lists.get(FollowingFragment.class)).contains("bob favorited a note")
                && Arrays.stream(you).allMatch(texts(lists.get(YouFragment.class))::contains));
        texts = texts(lists.get(FollowingFragment.class));
        assertTrue(texts, texts.contains("bob left a note: Bobs") && texts.contains("bob favorited a note"));
        texts = texts(lists.get(YouFragment.class));
        for (String t : you) {
            assertTrue(texts, texts.contains(t));
        }

        // the "bob followed you" row watches the relationship with bob only while its screen lives
        Uri bobs = UserContract.instance().userAuthorsRelationshipsUri(bob);
        // At least one observer must be registered on that URI while the activity is alive.
        assertTrue(shadowOf(main.getContentResolver()).getContentObservers(bobs).size() > 0);
        controller.pause().stop().destroy();
        // After the activity is paused, stopped and destroyed, no observer may remain on that URI.
        assertEquals(0, shadowOf(main.getContentResolver()).getContentObservers(bobs).size());
    }
}
