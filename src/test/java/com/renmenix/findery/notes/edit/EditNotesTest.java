/*
 * Checks making and changing notes and notemaps: the full add-note flow from photo to saved note,
 * editing a title, a save that cannot connect, and creating, choosing, renaming and deleting
 * notemaps. Each test signs ann in first. Every screen the app starts is built through open(), and
 * back() passes results up the chain. served() polls the server until a change shows, and Media
 * gives the photo picker a single picture on disk.
 */
package com.renmenix.findery.notes.edit;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AddTagsActivity;
import com.renmenix.findery.activities.EditNoteActivity;
import com.renmenix.findery.activities.EditNotemapActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.activities.NotemapDetailsCardListActivity;
import com.renmenix.findery.activities.NotemapsPickerActivity;
import com.renmenix.findery.activities.PhotoPickerActivity;
import com.renmenix.findery.activities.VenuesPickerActivity;
import com.renmenix.findery.content.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNotesTest {
    /**
     * The application whose queue of started activities open() and the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private long mAnn;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAnn = Host.server.addUser("ann", "ann@x.org", "secret1");
        Host.signIn("ann", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Builds the activity the app started last, once it has. */
    private <T extends Activity> T open(Class<T> c) {
        Intent[] i = new Intent[1];
        // settleUntil retries the assignment until an intent is there, so i[0] holds the one that
        // made the condition true.
        Host.settleUntil(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started intent must name the expected screen class, or the test fails here.
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        T a = Robolectric.buildActivity(c, i[0]).setup().get();
        Host.settle();
        return a;
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The list's or grid's i-th row, once the app has filled it. */
    private static View row(Activity a, int i) {
        // Screens use either a list or a grid, and list is tried first.
        AdapterView<?> list = a.findViewById(a.findViewById(R.id.list) != null ? R.id.list : R.id.grid);
        // Waits until the adapter has more than i items, so index i exists.
        Host.settleUntil(() -> list.getCount() > i);
        // Measuring and laying out at 1000 by 2000 makes the view create its row views;
        // getChildAt(i) is row i only while the first row is at the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i);
    }

    private static void clickItem(Activity a, int i) {
        View row = row(a, i);
        ((AdapterView<?>) row.getParent()).performItemClick(row, i, i);
    }

    private static String text(Activity a, int id) {
        // Trimmed, so trailing spaces such as the one after each tag do not count.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** Whether the stand-in server's answer to path holds text, once it does as expected or after a long wait. */
    private static boolean served(String path, String text, boolean expected) {
        boolean[] holds = new boolean[1];
        Host.settleUntil(() -> {
            try {
                // Stops waiting once whether the answer contains text equals expected; IOException
                // is wrapped because the lambda cannot throw it.
                return (holds[0] = Host.get(path).contains(text)) == expected;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Returns the last value seen, so callers assert on it and a wait that ran out without the
        // change fails.
        return holds[0];
    }

    private static File photo() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // An 8 by 8 RGB image with all pixels zero, written as PNG, so the file is a real,
        // decodable picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    private NoteDetailsActivity details(long note) {
        NoteDetailsActivity a = Robolectric.buildActivity(NoteDetailsActivity.class, new Intent(app, NoteDetailsActivity.class)
                .putExtra("com.renmenix.findery.activities.extras.API_ID", note)).setup().get();
        // Waits until the note's title is shown, which happens after the note loads.
        Host.settleUntil(() -> ((TextView) a.findViewById(R.id.label_note_title)).length() > 0);
        return a;
    }

    @Test
    public void leavesANoteWithAPhotoPlaceTagsAndNotemapThroughTheFlow() throws Exception {
        Host.server.addPlace("Cafe", "1 Main St", "Town", "US", 40.0, -70.0);
        // A notemap named Walks, for the notemap picker to find.
        Host.server.addNotemap(mAnn, "Walks", "d");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.001);
        here.setLongitude(-70.001);
        // The last known GPS fix, about 0.001 degrees from the Cafe, is where the new note starts.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Set before the provider is registered, because query returns sPath.
        Media.sPath = photo().getPath();
        // Registered under the media authority, so the photo picker's image queries reach Media.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.findViewById(R.id.button_add_note).performClick();
        PhotoPickerActivity photos = open(PhotoPickerActivity.class);
        clickItem(photos, 1);
        shadowOf(photos).clickMenuItem(R.id.action_next);
        VenuesPickerActivity venues = open(VenuesPickerActivity.class);
        // The first venue is the Cafe, the only place on the server.
        clickItem(venues, 0);
        EditNoteActivity edit = open(EditNoteActivity.class);
        ((EditText) edit.findViewById(R.id.edit_note_title)).setText("Sunset");
        edit.findViewById(R.id.edit_note_tags).performClick();
        AddTagsActivity tags = open(AddTagsActivity.class);
        for (String t : new String[] {"sunset", "sea"}) {
            EditText term = tags.findViewById(R.id.tags_search);
            term.setText(t);
            // Each submitted term adds a tag, and done returns both tags to the editor.
            term.onEditorAction(0);
        }
        shadowOf(tags).clickMenuItem(R.id.action_done);
        back(tags, edit);
        edit.findViewById(R.id.edit_note_notemaps).performClick();
        NotemapsPickerActivity maps = open(NotemapsPickerActivity.class);
        ((EditText) maps.findViewById(R.id.notemaps_search)).setText("Wal");
        row(maps, 0).findViewById(R.id.checkBox).performClick();
        shadowOf(maps).clickMenuItem(R.id.action_done);
        back(maps, edit);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Save finishes the editor only after the server answers, and the note's screen is started
        // next.
        Host.settleUntil(edit::isFinishing);

        assertTrue(edit.isFinishing());
        NoteDetailsActivity details = open(NoteDetailsActivity.class);
        // The saved note's new id comes from the extra its screen was started with.
        long id = details.getIntent().getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0);
        String note = Host.get("notes/" + id);
        assertTrue(note, note.contains("\"title\":\"Sunset\"") && note.contains("\"name\":\"Cafe\"") && note.contains("images"));
        // The tags are stored in the order entered, sunset before sea.
        assertTrue(Host.get("notes/" + id + "/tags").matches(".*\"sunset\".*\"sea\".*"));
        assertTrue(Host.get("notes/" + id + "/notemaps").contains("\"Walks\""));
        // The tag list fills after the rest of the note, so the test waits on it.
        Host.settleUntil(() -> !text(details, R.id.label_note_details_tags_list).isEmpty());
        assertEquals("Sunset", text(details, R.id.label_note_title));
        assertEquals("Cafe", text(details, R.id.label_note_place_name));
        assertEquals("sunset sea", text(details, R.id.label_note_details_tags_list));
        assertEquals("Walks", text(details, R.id.note_details_notemaps_list));
    }

    @Test
    public void editsTheTitleFromTheNotesMenu() throws Exception {
        long id = Host.server.addNote(mAnn, "Old", "A #walk", 40.0, -70.0);
        NoteDetailsActivity details = details(id);
        shadowOf(details).clickMenuItem(R.id.action_edit);
        EditNoteActivity edit = open(EditNoteActivity.class);
        EditText title = edit.findViewById(R.id.edit_note_title);
        // Waits until the editor has filled in the note's current title.
        Host.settleUntil(() -> title.length() > 0);
        assertEquals("Old", title.getText().toString());
        title.setText("New");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Host.settleUntil(edit::isFinishing);

        assertTrue(edit.isFinishing());
        String note = Host.get("notes/" + id);
        // Only the title changes; the message stays as it was.
        assertTrue(note, note.contains("\"title\":\"New\"") && note.contains("\"message\":\"A #walk\""));
        // The note screen still open behind the editor shows the new title too.
        assertEquals("New", text(details, R.id.label_note_title));
    }

    @Test
    public void aNoteWithAPhotoPostedWhileTheServerIsUnreachableBroadcastsAConnectionError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        // Collects every connection-error broadcast the app sends locally.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter("com.renmenix.findery.event.CONNECTION_ERROR"));
        // The editor gets its location and photo straight from extras, with no picker steps.
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, new Intent()
                .putExtra("extra_add_note_location", new LatLng(40, -70))
                .putExtra("extra_add_note_image_uri", Uri.fromFile(photo()))).setup().get();
        ((EditText) edit.findViewById(R.id.edit_note_title)).setText("Lost");
        // Points the app's API base URL at port 1 on the loopback address after the editor is
        // built, so the save cannot connect.
        Preferences.setStringPreference(app, "preferences.findery.api.BASE_URL", "http://127.0.0.1:1/");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Host.settleUntil(() -> !errors.isEmpty());

        // Exactly one error is broadcast, with a message extra; the editor stays open, starts
        // nothing, and the server has no note called Lost.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).hasExtra("com.renmenix.findery.extra.general.ERROR_MESSAGE"));
        assertFalse(edit.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Host.get("notes").contains("Lost"));
    }

    @Test
    public void createsANotemapAndAddsTheNoteToItFromTheNotesMenu() throws Exception {
        long id = Host.server.addNote(mAnn, "Pier", "", 40.0, -70.0);
        NoteDetailsActivity details = details(id);
        shadowOf(details).clickMenuItem(R.id.action_add_to_notemap);
        NotemapsPickerActivity maps = open(NotemapsPickerActivity.class);
        // Adding a notemap from the picker opens the notemap editor.
        shadowOf(maps).clickMenuItem(R.id.action_add_notemap);
        EditNotemapActivity create = open(EditNotemapActivity.class);
        ((EditText) create.findViewById(R.id.notemap_title)).setText("Harbour");
        shadowOf(create).clickMenuItem(R.id.action_save);
        Host.settleUntil(create::isFinishing);
        assertTrue(create.isFinishing());
        // The new notemap goes back to the picker before done, so done adds the note to Harbour.
        back(create, maps);
        shadowOf(maps).clickMenuItem(R.id.action_done);
        // Polls until the note's notemaps include Harbour.
        assertTrue(served("notes/" + id + "/notemaps", "Harbour", true));

        // Opened again, the picker shows the note's notemap chosen; unchoosing it takes the note out.
        shadowOf(details).clickMenuItem(R.id.action_add_to_notemap);
        maps = open(NotemapsPickerActivity.class);
        CheckBox chosen = row(maps, 0).findViewById(R.id.checkBox);
        assertTrue(chosen.isChecked());
        chosen.performClick();
        shadowOf(maps).clickMenuItem(R.id.action_done);
        // Polls until Harbour is gone, and the returned value must then be false.
        assertFalse(served("notes/" + id + "/notemaps", "Harbour", false));
    }

    /** The notemap's screen, once it has loaded the notemap. */
    private NotemapDetailsCardListActivity notemap(long id) {
        NotemapDetailsCardListActivity a = Robolectric.buildActivity(NotemapDetailsCardListActivity.class,
                new Intent(app, NotemapDetailsCardListActivity.class).putExtra(NotemapDetailsCardListActivity.EXTRA_NOTEMAP_API_ID, id)).setup().get();
        RecyclerView list = a.findViewById(R.id.items_list);
        // Waits until the card list has at least one item.
        Host.settleUntil(() -> list.getAdapter().getItemCount() > 0);
        return a;
    }

    private static boolean offersEdit(Activity a) {
        // A fresh RoboMenu filled by the screen's own onCreateOptionsMenu, so the check does not
        // depend on the window's menu.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_edit).isVisible();
    }

    @Test
    public void editsAndDeletesItsNotemapFromTheNotemapsScreen() throws Exception {
        long walks = Host.server.addNotemap(mAnn, "Walks", "d");
        // Bob's notemap, opened while ann is signed in, does not offer edit, but ann's own Walks
        // does.
        assertFalse(offersEdit(notemap(Host.server.addNotemap(Host.server.addUser("bob", "bob@x.org", "secret1"), "Rides", "d"))));

        NotemapDetailsCardListActivity screen = notemap(walks);
        assertTrue(offersEdit(screen));
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        EditNotemapActivity edit = open(EditNotemapActivity.class);
        EditText title = edit.findViewById(R.id.notemap_title);
        assertEquals("Walks", title.getText().toString());
        title.setText("Hikes");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Saving renames the notemap on the server to Hikes.
        assertTrue(served("notemaps/" + walks, "Hikes", true));

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // The delete action is in the notemap editor, opened again through the screen's edit
        // action.
        shadowOf(open(EditNotemapActivity.class)).clickMenuItem(R.id.action_delete);
        Host.settle();
        // Delete asks for confirmation first; settling lets the dialog show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until Hikes is gone from ann's notemaps.
        assertFalse(served("users/" + mAnn + "/notemaps", "Hikes", false));
    }

    /** The device's pictures: one row, a photo on disk. */
    public static class Media extends ContentProvider {
        static String sPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Two columns: the id and the file path in DATA.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // Always exactly one row with id 1, whatever the uri, projection, selection or order.
            rows.addRow(new Object[] {1, sPath});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
