/*
 * Calls ApiServiceClient directly and checks the results where the app exposes them: rows behind
 * TransientContract's URIs and local broadcasts. One test signs in and posts a note. It then asks
 * for nearby notes and for the author's notes, and waits until each URI lists the note's title.
 * The other test asks for a note the server lacks and waits for the connection error broadcast.
 * The server runs only between setUp and tearDown, and each test waits on a condition before it
 * asserts.
 */
package com.renmenix.findery.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.Host;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.data.primary.NotesTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Through ApiServiceClient, ApiService, FinderyApiClient and the stand-in server to the providers. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ApiServiceClient mClient;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mClient = new ApiServiceClient(mApp);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Gathers the title column of every row the provider returns for the URI. The
     * try-with-resources closes the cursor, and a result without a title column throws.
     */
    private List<String> titles(Uri uri) {
        List<String> rv = new ArrayList<>();
        try (Cursor c = mApp.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) rv.add(c.getString(c.getColumnIndexOrThrow("title")));
        }
        return rv;
    }

    @Test
    public void createdNoteIsListedNearbyAndByItsAuthor() {
        long alice = Host.server.addUser("alice", "alice@example.com", "pw1234");
        mClient.signIn("alice", "pw1234");
        Host.settleUntil(CurrentUser::signedIn);

        Bundle note = new Bundle();
        note.putString("notes_title", "Fresh note");
        note.putString("notes_message", "Hello from here");
        note.putDouble("note_latitude", 40.0);
        note.putDouble("note_longitude", -74.0);
        note.putString("note_visibility", NotesTable.VISIBILITY_ANYONE);
        // An empty tag list, so the posted note carries no tags.
        note.putSerializable("note_tags", new ArrayList<String>());
        mClient.post(1, note);
        Host.settle();

        TransientContract contract = TransientContract.instance();
        // Asks about a point 0.001 degrees off on each axis, about 110 m north and 85 m west at
        // this latitude, so the new note is expected among the nearby ones.
        mClient.nearbyNotes(new LatLng(40.001, -74.001));
        Host.settleUntil(() -> titles(contract.notesNearbyUri()).contains("Fresh note"));
        // Comparing the exact list shows that the new note is the only nearby one.
        assertEquals(List.of("Fresh note"), titles(contract.notesNearbyUri()));
        mClient.associated(8, alice, new int[]{1});
        Host.settleUntil(() -> !titles(contract.authorNotesUri(alice)).isEmpty());
        assertEquals(List.of("Fresh note"), titles(contract.authorNotesUri(alice)));
    }

    @Test
    public void missingNoteBroadcastsItsStatus() {
        List<Intent> errors = new ArrayList<>();
        // The receiver is registered before the call, so a broadcast sent while the test is
        // settling is caught.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, new IntentFilter("com.renmenix.findery.event.CONNECTION_ERROR"));
        // No note with this id was seeded, so the error broadcast is expected to carry 404.
        mClient.details(1, 424242);
        Host.settleUntil(() -> !errors.isEmpty());
        assertEquals(404, errors.get(0).getIntExtra("com.renmenix.findery.extra.general.ERROR_CODE", 0));
    }
}
