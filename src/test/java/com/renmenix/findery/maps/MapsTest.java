/*
 * Checks the app's maps: the small map on a note's screen and the full map it opens, the location
 * picker that creates a place and returns a searched point, and a user's places shown as a list
 * and on a map. markers() and map() read the map objects out of each screen's map fragment. The
 * tests build each screen themselves, so back() delivers a finished child's result to its parent
 * by hand. Every test starts Host's server and adds the user ann to it first.
 */
package com.renmenix.findery.maps;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.EditNoteActivity;
import com.renmenix.findery.activities.LocationPickerActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.activities.NotesOnMapActivity;
import com.renmenix.findery.activities.PlacesActivity;
import com.renmenix.findery.activities.VenuesPickerActivity;
import com.renmenix.findery.discover.Screen;
import com.renmenix.findery.ui.Interactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    /**
     * Server id of ann, created anew for every test.
     */
    long mAnn;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAnn = Host.server.addUser("ann", "ann@x.org", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The positions of the markers the map stand-in keeps (the mini map adds them again on each reload). */
    static Set<String> markers(FragmentActivity a, int id) {
        // A set, so repeated markers at one position collapse into one entry.
        Set<String> rv = new HashSet<>();
        // Reads the private marker list, and each marker's position, by reflection; a map with no
        // markers yields an empty set.
        for (Object m : (List<?>) ReflectionHelpers.getField(map(a, id), "mMarkers")) {
            LatLng p = ReflectionHelpers.getField(m, "mPosition");
            // Uses Java's double-to-text form, so the point 40, -70 becomes 40.0,-70.0.
            rv.add(p.latitude + "," + p.longitude);
        }
        return rv;
    }

    static GoogleMap map(FragmentActivity a, int id) {
        // The fragment with this id must be a SupportMapFragment, or the cast fails.
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    /** Hands the finished child's result back to the activity that started it. */
    static void back(Activity child, Activity parent) {
        // The child's own intent serves as the request, which Robolectric matches against the
        // intents the parent started for a result to find the request code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void noteMiniMapShowsTheNoteAndOpensTheFullMap() {
        long note = Host.server.addNote(mAnn, "Hello", "x", 40.0, -70.0);
        NoteDetailsActivity a = Robolectric.buildActivity(NoteDetailsActivity.class, new Intent()
                .putExtra("com.renmenix.findery.activities.extras.API_ID", note)).setup().get();
        // Markers appear only after the note loads from the server, so this waits for them.
        Host.settleUntil(() -> !markers(a, R.id.container_maps).isEmpty());
        assertEquals(Set.of("40.0,-70.0"), markers(a, R.id.container_maps));
        // A click on the mini map's view is what opens the full map.
        a.getSupportFragmentManager().findFragmentById(R.id.container_maps).getView().performClick();
        NotesOnMapActivity full = Screen.open(NotesOnMapActivity.class);
        assertEquals(Set.of("40.0,-70.0"), markers(full, R.id.notes_map));
        // The full map centres its camera on the note's point.
        assertEquals(new LatLng(40.0, -70.0), map(full, R.id.notes_map).getCameraPosition().target);
    }

    @Test
    public void pickerCreatesANamedPlaceAndReturnsTheFoundPoint() throws Exception {
        Host.signIn("ann", "secret1");
        Host.server.addPlace("Cafe", "1 Main St", "Town", "US", 40.0, -70.0);
        // The editor starts at 41, -71, and that is where the new place ends up.
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, new Intent()
                .putExtra("extra_add_note_location", new LatLng(41, -71))).setup().get();
        // a finished picker stays registered here (no onDestroy), so the place is made first
        edit.findViewById(R.id.edit_note_place).performClick();
        VenuesPickerActivity venues = Screen.open(VenuesPickerActivity.class);
        // The venue picker's create action opens the location picker for a new place.
        shadowOf(venues).clickMenuItem(R.id.action_create_place);
        LocationPickerActivity create = Screen.open(LocationPickerActivity.class);
        ((EditText) create.getActionBar().getCustomView().findViewById(R.id.edittext_place_name)).setText("Pier");
        shadowOf(create).clickMenuItem(R.id.action_done);
        // Saving finishes the picker only once the server answers, so later steps wait on
        // isFinishing.
        Host.settleUntil(create::isFinishing);
        // The server now finds Pier at latitude 41, the latitude the editor was opened with.
        assertTrue(Host.get("geocode/json?address=Pier").contains("\"lat\":41"));
        // Results go back one level at a time: the new place to the venue picker, then the venue
        // picker's choice to the editor, whose place field then reads Pier.
        back(create, venues);
        back(venues, edit);
        assertEquals("Pier", ((TextView) edit.findViewById(R.id.edit_note_place)).getText().toString());
        edit.findViewById(R.id.edit_note_address).performClick();
        LocationPickerActivity picker = Screen.open(LocationPickerActivity.class);
        EditText search = picker.getActionBar().getCustomView().findViewById(R.id.search_text);
        search.setText("Main St");
        // Submitting the search runs the address lookup; Main St matches the Cafe place added
        // above at 40, -70.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Moves the main looper's clock on by a second so any delayed search work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits until the camera has moved to the found point.
        Host.settleUntil(() -> map(picker, R.id.container_maps).getCameraPosition().target.latitude == 40.0);
        ((EditText) picker.findViewById(R.id.edit_place_name)).setText("1 Main St, Town");
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // The result carries the searched point, not the editor's starting point of 41, -71.
        assertEquals(new LatLng(40.0, -70.0), shadowOf(picker).getResultIntent()
                .getParcelableExtra(LocationPickerActivity.EXTRA_LOCATION_LATLNG));
        back(picker, edit);
        assertEquals("1 Main St, Town", ((TextView) edit.findViewById(R.id.edit_note_address)).getText().toString());
    }

    @Test
    public void followedPlacesShowAsAListAndOnTheMap() {
        long bob = Host.server.addUser("bob", "bob@x.org", "secret1");
        long cafe = Host.server.addPlace("Cafe", "1 Main St", "Town", "US", 40.0, -70.0);
        // Bob's public note at the Cafe is what makes that place one of his places.
        Host.server.addNote(bob, "Hi", "x", 40.0, -70.0, cafe, "public");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Interactions.startProfileActivity(main, bob);
        AuthorProfileActivity profile = Screen.open(AuthorProfileActivity.class);
        // The list action and the map action both open PlacesActivity, once as a list and once
        // with a map.
        profile.findViewById(R.id.label_view_list_action).performClick();
        ListView list = Screen.open(PlacesActivity.class).findViewById(android.R.id.list);
        // The list fills from the server after the screen opens, so the test waits for the Cafe
        // row.
        Host.settleUntil(() -> Screen.texts(list).contains("Cafe"));
        assertTrue(Screen.texts(list).contains("Cafe"));
        profile.findViewById(R.id.label_view_map_action).performClick();
        PlacesActivity map = Screen.open(PlacesActivity.class);
        Host.settleUntil(() -> !markers(map, R.id.places_map).isEmpty());
        assertEquals(Set.of("40.0,-70.0"), markers(map, R.id.places_map));
    }
}
