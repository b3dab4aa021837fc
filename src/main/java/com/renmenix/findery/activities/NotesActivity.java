package com.renmenix.findery.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.PagingScrollListener;
import com.renmenix.findery.ui.widget.NotesOnMapFragment;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

/**
 * Notes from CONTENT_URI, as a paged list or, in MAP mode, as markers on a map.
 */
public class NotesActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "notes_id",
            "notes_title",
            "notes_display_address",
            "notes_image_url",
            "note_has_external_media",
            "note_thumbnail_url",
            "note_latitude",
            "note_longitude",
            "authors_username",
            "authors_image_url");

    private NotesAdapter mAdapter;
    private NotesOnMapFragment mMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityConstants.ContentMode.MAP == getIntent().getSerializableExtra("com.renmenix.findery.activities.extras.CONTENT_MODE")) {
            setContentView(R.layout.activity_notes_on_map);
            mMapFragment = (NotesOnMapFragment) getSupportFragmentManager().findFragmentById(R.id.notes_map);
            mMapFragment.setInteractive(true);
        } else {
            setContentView(R.layout.activity_list);
            mAdapter = new NotesAdapter(this);
            ListView listView = (ListView) UIUtils.findViewById(this, android.R.id.list);
            listView.setAdapter(mAdapter);
            listView.setOnScrollListener(new PagingScrollListener(this,
                    (UUID) getIntent().getSerializableExtra("com.renmenix.findery.activities.extras.NEXT_ID")));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Interactions.startNoteDetails(NotesActivity.this, id);
                }
            });
        }
        getSupportLoaderManager().initLoader(2002, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                getIntent().getParcelableExtra("com.renmenix.findery.activities.extras.CONTENT_URI"),
                PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mMapFragment != null) {
            mMapFragment.setNotesCursor(cursor);
        } else {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }
}
