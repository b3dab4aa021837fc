/*
 * A Robolectric test of the home tab's discover lists and of the near and far screens, run with
 * native graphics against Host's server and a fixed device location. The server gets 25 nearby
 * notes split between two authors, one far note, a notemap over the first two notes, and a
 * destination around the location. list finds the horizontal list inside one of HomeFragment's
 * child fragments by its tag. Screen.texts reads what a view shows, and Screen.open builds the
 * screen that a tap asked for.
 */
package com.renmenix.findery.discover;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.DestinationCardListActivity;
import com.renmenix.findery.activities.FarDestinationsActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NearCardListActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.fragments.sections.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import it.sephiroth.android.library.widget.HListView;

import static com.renmenix.findery.discover.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static HListView list(Fragment home, String tag) {
        // Throws NullPointerException if no child fragment has this tag or it has no view yet.
        return home.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_basic_horizontal);
    }

    @Test
    public void homeTabListsPagesOpensAndLaunchesNearAndFar() {
        long alice = Host.server.addUser("alice", "a@x.com", "secret1");
        long bob = Host.server.addUser("bob", "b@x.com", "secret1");
        long[] ids = new long[25];
        for (int i = 0; i < 25; i++) {
            // Each note sits 0.001 degrees of latitude further north, so Near 0 is at the device
            // location and Near 24 at 40.724. Even i go to alice and odd i to bob.
            ids[i] = Host.server.addNote(i % 2 == 0 ? alice : bob, "Near " + i, "here", 40.7 + i * 0.001, -74.0);
        }
        // At 10, 10 this note is far from the device, so near lists must leave it out.
        Host.server.addNote(alice, "Far", "there", 10, 10);
        Host.server.addNotemap(alice, "Walk", "", ids[0], ids[1]);
        // The latitudes 40.6 and 40.8 bracket the device's 40.7, and the longitudes -74.1 and
        // -73.9 bracket its -74.0.
        long gotham = Host.server.addDestination("Gotham", 40.6, -74.1, 40.8, -73.9);
        Screen.setLocation(40.7, -74.0);
        // the first start gives the app's services the location; the home tab of the next start asks for what is near
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        Fragment home = null;
        // Keeps the last HomeFragment found. If there is none, home stays null and the first list
        // lookup throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof HomeFragment) home = f;

        String nearby = texts(list(home, "nearby_notes"));
        assertTrue(nearby.contains("Near 0") && !nearby.contains("Far"));
        // Two authors are expected because even-numbered notes went to alice and odd ones to bob.
        assertEquals(2, list(home, "nearby_authors").getAdapter().getCount());
        assertTrue(texts(list(home, "nearby_notemaps")).contains("Walk"));
        assertTrue(texts(list(home, "notable_notemaps")).contains("Walk"));

        HListView notable = list(home, "notable_notes");
        assertEquals(20, notable.getAdapter().getCount());
        notable.smoothScrollToPositionFromLeft(19, 0);
        Host.settle();
        // The first page holds 20 of the 26 notes. Scrolling to index 19 loads the rest: the other
        // 5 near notes plus the far one.
        assertEquals(26, notable.getAdapter().getCount());
        // The id of the first visible item is taken before the click on child 0, so it can be
        // compared with the API_ID extra of the details screen.
        long first = notable.getAdapter().getItemId(notable.getFirstVisiblePosition());
        notable.getChildAt(0).performClick();
        assertEquals(first, Screen.open(NoteDetailsActivity.class).getIntent()
                .getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));

        home.getView().findViewById(R.id.button_home_near).performClick();
        String near = texts(Screen.open(NearCardListActivity.class).getWindow().getDecorView());
        assertTrue(near.contains("Near 1") && !near.contains("Far"));

        home.getView().findViewById(R.id.button_home_far).performClick();
        FarDestinationsActivity far = Screen.open(FarDestinationsActivity.class);
        far.findViewById(R.id.destination_card).performClick();
        DestinationCardListActivity dest = Screen.open(DestinationCardListActivity.class);
        // Near 24 is the northernmost near note at 40.724, still inside the destination.
        assertTrue(texts(dest.getWindow().getDecorView()).contains("Near 24"));
        // the destination's 18 nearest notes and its notemap
        assertEquals(19, ((RecyclerView) dest.findViewById(R.id.items_list)).getAdapter().getItemCount());
    }
}
