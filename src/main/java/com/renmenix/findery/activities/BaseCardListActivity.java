package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesCardListAdapter;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.ui.EndRecyclerScrollListener;

/**
 * A paged list of note cards from the loaders a subclass names, with distances from the current
 * location. Subclasses start the spinner with setProgressBar; after 10 s with no cards the empty
 * list message shows.
 */
public abstract class BaseCardListActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final long PROGRESS_BAR_TIMEOUT = 1000 * 10; // 10s.

    protected RecyclerView mRecyclerView;
    protected NotesCardListAdapter mAdapter;
    protected ProgressBar mProgressBar;
    protected TextView mEmptyListTextView;
    protected boolean mIsTitleSet = false;

    protected Handler mHandler = new Handler();

    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mAdapter.getItemCount() == 0) {
                mEmptyListTextView.setVisibility(TextView.VISIBLE);
                mEmptyListTextView.setText(getEmptyListMessage());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_card_list);

        mAdapter = makeAdapter();
        mRecyclerView = (RecyclerView) findViewById(R.id.items_list);
        LinearLayoutManager lm = getResources().getBoolean(R.bool.card_grid_layout)
                ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setOnScrollListener(new EndRecyclerScrollListener(lm) {
            @Override
            public void onEnd() {
                onEndList();
            }
        });
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        mEmptyListTextView = (TextView) findViewById(R.id.label_page_empty_list);
        for (int id : getDataLoaderIds()) {
            getSupportLoaderManager().initLoader(id, null, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.location.CONNECTED");
        filter.addAction("com.renmenix.findery.event.location.ADDRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mCurrentLocationReceiver, filter);

        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCurrentLocationReceiver);
    }

    private BroadcastReceiver mCurrentLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
                updateLocation((LatLng) intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION"));
            } else if ("com.renmenix.findery.event.location.ADDRESS".equals(act)
                    && !intent.hasExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID")) {
                Address address = intent.getParcelableExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS");
                updateLocation(new LatLng(address.getLatitude(), address.getLongitude()));
                // The address titles the list only when the subclass has set no title.
                String addressLine = address.getAddressLine(0);
                if (!TextUtils.isEmpty(addressLine) && !mIsTitleSet) {
                    mIsTitleSet = true;
                    getActionBar().setTitle(addressLine);
                }
            }
        }
    };

    private void updateLocation(LatLng loc) {
        mAdapter.setCurrentLocation(loc);
        mAdapter.notifyDataSetChanged();
        onLocationUpdated(loc);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, getDataContentUri(id), getDataProjection(id), null, null, null);
    }

    /**
     * The list always takes the new cursor (the loader closes the old one); an empty result leaves
     * the spinner as it is, so the timeout decides.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if (data != null && data.getCount() > 0) {
            hideProgressBar();
            mEmptyListTextView.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    protected void setProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.preview_progress_bar);
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
    }

    protected void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(ProgressBar.GONE);
        }
        mHandler.removeCallbacks(mProgressBarRunnable);
    }

    /**
     * Called with each new location, from the location service or its address lookups.
     */
    protected void onLocationUpdated(LatLng loc) {
    }

    protected abstract NotesCardListAdapter makeAdapter();

    protected abstract void onEndList();

    protected abstract int[] getDataLoaderIds();

    protected abstract String[] getDataProjection(int loaderId);

    protected abstract Uri getDataContentUri(int loaderId);

    protected abstract String getEmptyListMessage();
}
