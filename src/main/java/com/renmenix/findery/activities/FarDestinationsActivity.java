package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.DestinationsAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.service.LocationService;

/**
 * All destinations as cards, with their distance from the current location once it is known.
 */
public class FarDestinationsActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "destinations_destination_id",
            "destinations_name",
            "destinations_image",
            "destinations_sw_latitude",
            "destinations_sw_longitude",
            "destinations_ne_latitude",
            "destinations_ne_longitude");

    private DestinationsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_far_destinations);

        mAdapter = new DestinationsAdapter(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        new ApiServiceClient(this).all(new int[]{18});
        getSupportLoaderManager().initLoader(2039, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver,
                new IntentFilter("com.renmenix.findery.event.location.CONNECTED"));
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
    }

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.setCurrentLocation(intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION"));
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, TransientContract.instance().destinationsUri(), PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
