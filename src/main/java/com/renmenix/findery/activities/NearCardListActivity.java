/*
 * Lists notes near the user's current location as cards, built on BaseCardListActivity's
 * loader-driven list. It supplies a single loader, 2035, with a fixed column projection and the
 * transient nearby-notes content URI; the API client fetches the data shown through that URI. The
 * first location update sends one nearby request. The id it returns is passed to next() each time
 * the list reaches its end, to fetch more results.
 */
package com.renmenix.findery.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesCardListAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.widget.AddNoteFloatingActionButton;

import java.util.UUID;

/**
 * Activity that lists nearby notes.
 */
public class NearCardListActivity extends BaseCardListActivity {

    /**
     * Column set for the nearby-notes loader, covering the note, its place and its author.
     */
    private final static String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "notes_id",
            "notes_title",
            "notes_message",
            "notes_display_address",
            "notes_image_url",
            "note_link",
            "note_created_at",
            "note_has_external_media",
            "note_thumbnail_url",
            "note_latitude",
            "note_longitude",
            "notes_comments_count",
            "note_content_type",
            "note_city",
            "note_country",
            "place_id",
            "note_implicit_title",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url");

    private ApiServiceClient mClient;
    /**
     * Ensures only one nearby request per activity instance; later location updates are ignored.
     */
    private boolean mNearbyRequested = false;
    /**
     * Null until the first location update, and passed to next() as is if the list ends before
     * then.
     */
    private UUID mNearbyNextId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new ApiServiceClient(this);
        setProgressBar();
        ((AddNoteFloatingActionButton)findViewById(R.id.button_add_note)).setVisibility(View.VISIBLE);
    }

    @Override
    protected NotesCardListAdapter makeAdapter() {
        return new NotesCardListAdapter(this);
    }

    @Override
    protected void onEndList() {
        // Loads more results using the id returned by the first nearby request.
        mClient.next(mNearbyNextId);
    }

    @Override
    protected int[] getDataLoaderIds() {
        // The id 2035 must match the checks in getDataProjection and getDataContentUri; any other
        // id gets a null projection and URI.
        return new int[]{2035};
    }

    @Override
    protected String[] getDataProjection(final int loaderId) {
        String[] rv = null;
        if (2035 == loaderId) {
            rv = PROJECTION;
        }
        return rv;
    }

    @Override
    protected Uri getDataContentUri(final int loaderId) {
        Uri rv = null;
        if (2035 == loaderId) {
            rv = TransientContract.instance().notesNearbyUri();
        }
        return rv;
    }

    @Override
    protected String getEmptyListMessage() {
        return getString(R.string.near_page_list_empty);
    }

    @Override
    protected void onLocationUpdated(LatLng loc) {
        if (!mNearbyRequested) {
            // Uses the first location received; moving afterwards does not refresh the list.
            mNearbyNextId = mClient.nearbyNotes(loc);
            mNearbyRequested = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.near, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            // The search action opens search; any other item is handled by the superclass.
            case R.id.action_search:
                Interactions.startSearchActivity(this);
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }
}
