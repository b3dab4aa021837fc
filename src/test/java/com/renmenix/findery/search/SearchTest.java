/*
 * Runs searches from the main screen through the search form to the results list and checks which
 * seeded notes come back. A place, notes and a notemap are seeded on the server first. Each search
 * then goes through the menu item, the form fields, the go button and the results activity, and
 * count reads the size of that activity's list adapter. The server is started before each test and
 * stopped after it. Each results activity stays reachable, so an earlier one can still be checked
 * after a later search.
 */
package com.renmenix.findery.search;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.SearchFormActivity;
import com.renmenix.findery.activities.SearchResultCardListActivity;
import com.renmenix.findery.discover.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static com.renmenix.findery.discover.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Each call goes back through the main activity's search menu item and the form, so three
     * searches give three results activities that the test can still query.
     */
    private static SearchResultCardListActivity search(MainActivity main, String find, String near) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchFormActivity form = Screen.open(SearchFormActivity.class);
        ((EditText) form.findViewById(R.id.edit_search_find)).setText(find);
        ((EditText) form.findViewById(R.id.edit_search_near)).setText(near);
        form.findViewById(R.id.btn_search_go).performClick();
        return Screen.open(SearchResultCardListActivity.class);
    }

    /**
     * Counts the adapter's items rather than the views on screen, so it gives a number even for an
     * activity that has not been laid out.
     */
    private static int count(SearchResultCardListActivity a) {
        return ((RecyclerView) a.findViewById(R.id.items_list)).getAdapter().getItemCount();
    }

    @Test
    public void findsMatchingNotesWithAndWithoutAPlaceAndSaysWhenNone() {
        long alice = Host.server.addUser("alice", "a@x.com", "secret1");
        Host.server.addPlace("Central Park", "Central Park", "New York", "USA", 40.78, -73.96);
        Host.server.addNote(alice, "Pizza uptown", "slice", 40.78, -73.96);
        Host.server.addNote(alice, "Pizza in Rome", "slice", 41.9, 12.5);
        Host.server.addNote(alice, "Pasta", "bowl", 40.78, -73.96);
        Host.server.addNotemap(alice, "Pizza map", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();

        SearchResultCardListActivity all = search(main, "pizza", "");
        String texts = texts(all.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Pizza uptown") && texts.contains("Pizza in Rome"));
        // Only the two notes with pizza in their titles are counted: Pasta does not match, and the
        // notemap called Pizza map is not one of the list's items.
        assertEquals(2, count(all));

        SearchResultCardListActivity near = search(main, "pizza", "Central Park");
        assertTrue(texts(near.getWindow().getDecorView()).contains("Pizza uptown"));
        // Central Park sits at 40.78, -73.96, where Pizza uptown was placed, so the Rome note at
        // 41.9, 12.5 drops out and one item is left.
        assertEquals(1, count(near));

        SearchResultCardListActivity none = search(main, "sushi", "");
        // Moves the main looper's clock on by 10 seconds and runs the tasks posted with delays up
        // to then, before the empty list and its message are checked.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(0, count(none));
        assertTrue(texts(none.getWindow().getDecorView()).contains(none.getString(R.string.search_page_list_empty)));

        // back to the earlier results, which the last search has replaced
        View back = near.getWindow().getDecorView();
        // The earlier activity's window is given an exact 1080 by 1920 measure and layout, so it
        // runs a layout pass as if shown again before its count is read.
        back.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        back.layout(0, 0, 1080, 1920);
        assertEquals(0, count(near));
    }
}
