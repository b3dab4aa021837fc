package com.renmenix.findery.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.PlacesAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.ui.widget.PlacesOnMapFragment;
import com.renmenix.findery.utils.UIUtils;

/**
 * Places from CONTENT_URI, as a list or, in MAP mode, as markers on a map.
 */
public class PlacesActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "places_id",
            "places_name",
            "places_address",
            "places_latitude",
            "places_longitude");

    private PlacesAdapter mAdapter;
    private PlacesOnMapFragment mMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityConstants.ContentMode.MAP == getIntent().getSerializableExtra("com.renmenix.findery.activities.extras.CONTENT_MODE")) {
            setContentView(R.layout.activity_places_map);
            mMapFragment = (PlacesOnMapFragment) getSupportFragmentManager().findFragmentById(R.id.places_map);
        } else {
            setContentView(R.layout.activity_list);
            mAdapter = new PlacesAdapter(this);
            ((ListView) UIUtils.findViewById(this, android.R.id.list)).setAdapter(mAdapter);
        }
        getSupportLoaderManager().initLoader(2008, null, this);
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
            mMapFragment.setPlacesCursor(cursor);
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
