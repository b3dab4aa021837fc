/*
 * Shows a destination's notes and notemaps together in one scrolling list of cards. Two cursor
 * loaders read the destination's notes and notemaps. Whenever a load finishes with rows, the two
 * cursors are combined in a PagerCursor and handed to the adapter. Reaching the end of the list
 * shows a progress bar and asks the API client for the next pages, using the paging ids obtained
 * in onCreate. A delayed runnable hides the bar after ten seconds and reveals an empty-list label
 * if the user has not yet scrolled. While the activity is started, a local broadcast receiver
 * feeds the device location into the adapter and may use the resolved address as the title.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.DestinationCardAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.cursors.PagerCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.ui.EndRecyclerScrollListener;
import com.renmenix.findery.ui.Interactions;

import java.util.UUID;

public class DestinationCardListActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String EXTRA_DESTINATION_API_ID = "extra_destination_api_id";

    public static final String EXTRA_DESTINATION_NAME = "extra_destination_name";
    /**
     * Ten seconds in milliseconds (1000 * 10 = 10000); after this delay the progress bar is hidden
     * even if no data has arrived.
     */
    private static final long PROGRESS_BAR_TIMEOUT = 1000 * 10; // 10s.
    // Ensure the Identifier is returned as there is pagination
    private static final String[] NOTE_PROJECTION = FinderyContract.buildIdentifiableProjection(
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
            "authors_image_url"
    );

    /**
     * Columns for the notemap loader; like the note projection it is built through
     * buildIdentifiableProjection, so the rows carry their identifier.
     */
    private static final String[] NOTEMAP_PROJECTION = FinderyContract.buildIdentifiableProjection(
            "notemaps_id",
            "notemaps_name",
            "notemaps_description",
            "notemaps_image_url",
            "notemaps_notecount",
            "notemap_content_type",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url"
    );

    /**
     * Read from the launching intent; onCreate finishes the activity when the extra is absent, so
     * the loaders only ever see a supplied id.
     */
    private long mDestinationId;
    private ApiServiceClient mClient;
    /**
     * Latest cursors delivered by each loader; both are kept so a PagerCursor can be rebuilt from
     * the pair whenever either one changes.
     */
    private Cursor mCurrentNoteCursor = null;
    private Cursor mCurrentNotemapCursor = null;
    /**
     * Paging handles returned by the API client in onCreate and passed back to next() each time
     * the end of the list is reached.
     */
    private UUID mNoteNextId;
    private UUID mNotemapNextId;

    /**
     * Last position reported by the scroll listener. The value -1 means no position has been
     * reported, which the timeout runnable treats as an empty list. The value is also passed to
     * scrollToPosition after each cursor swap.
     */
    private int mCurrentPosition = -1;

    protected RecyclerView mRecyclerView;
    protected DestinationCardAdapter mAdapter;
    protected ProgressBar mProgressBar;
    protected TextView mEmptyListTextView;
    /**
     * Set once a title is applied, so an address resolved later does not replace a name passed in
     * the intent.
     */
    protected boolean mIsTitleSet = false;

    protected Handler mHandler = new Handler();

    /**
     * Runs PROGRESS_BAR_TIMEOUT after setProgressBar unless hideProgressBar removes it first; it
     * shows the empty label only when no scroll position has been reported.
     */
    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mEmptyListTextView != null) {
                if(mCurrentPosition < 0) {
                    mEmptyListTextView.setVisibility(TextView.VISIBLE);
                    mEmptyListTextView.setText(getString(R.string.destination_page_list_empty));
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_card_list);

        // Without the destination id nothing can be loaded, so the else branch finishes the
        // activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_DESTINATION_API_ID)) {
            mDestinationId = extras.getLong(EXTRA_DESTINATION_API_ID);
            // We have to pagination this
            mClient = new ApiServiceClient(this);
            // Both handles are kept in fields and later fed to mClient.next() in onEndList to
            // request further pages for this destination.
            mNoteNextId = mClient.associated(18, mDestinationId, new int[]{1});
            mNotemapNextId = mClient.associated(18, mDestinationId, new int[]{0});

            String name = extras.getString(EXTRA_DESTINATION_NAME);
            if (!TextUtils.isEmpty(name)) {
                getActionBar().setTitle(name);
                mIsTitleSet = true;
            }

            mAdapter = new DestinationCardAdapter(this);

            mRecyclerView = (RecyclerView) findViewById(R.id.items_list);
            // The resource flag picks a two-column grid or a single-column list. Both branches
            // install the same kind of scroll listener, which triggers paging at the end and
            // records the current position.
            if(getResources().getBoolean(R.bool.card_grid_layout)) {
                GridLayoutManager glm = new GridLayoutManager(this, 2);
                mRecyclerView.setLayoutManager(glm);
                EndRecyclerScrollListener endRecyclerScrollListener = new EndRecyclerScrollListener(glm) {
                    @Override
                    public void onEnd() {
                        onEndList();
                    }

                    @Override
                    public void currentPosition(int pos) {
                        mCurrentPosition = pos;
                    }
                };
                mRecyclerView.setOnScrollListener(endRecyclerScrollListener);
            } else {
                LinearLayoutManager llm = new LinearLayoutManager(this);
                mRecyclerView.setLayoutManager(llm);
                EndRecyclerScrollListener endRecyclerScrollListener = new EndRecyclerScrollListener(llm) {
                    @Override
                    public void onEnd() {
                        onEndList();
                    }

                    @Override
                    public void currentPosition(int pos) {
                        mCurrentPosition = pos;
                    }
                };
                mRecyclerView.setOnScrollListener(endRecyclerScrollListener);
            }

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);

            mEmptyListTextView = (TextView) findViewById(R.id.label_page_empty_list);
            // The progress bar is shown before the loaders start, and its timeout runnable is
            // posted at the same moment.
            setProgressBar();
            // Loader 2033 reads notes and 2034 reads notemaps, as chosen in onCreateLoader;
            // initLoader reuses an existing loader with the same id rather than restarting it.
            getSupportLoaderManager().initLoader(2033, null, this);
            getSupportLoaderManager().initLoader(2034, null, this);
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the receiver active only while the
        // activity is started; each start also sends the connect action to LocationService.
        registerCurrentLocationResolver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterCurrentLocationResolver();
    }

    /**
     * A connected event supplies a LatLng directly. An address event supplies an Address, whose
     * coordinates are used instead and whose first address line can become the title.
     */
    private BroadcastReceiver mCurrentLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
                LatLng loc = intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION");
                mAdapter.setCurrentLocation(loc);
                mAdapter.notifyDataSetChanged();
            } else if ("com.renmenix.findery.event.location.ADDRESS".equals(act)) {
                // Make sure that the request was not for other use
                if (intent.hasExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID")) {
                    return;
                }
                Address address = intent.getParcelableExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS");
                mAdapter.setCurrentLocation(new LatLng(address.getLatitude(), address.getLongitude()));
                mAdapter.notifyDataSetChanged();
                // Would have only been updated if the the value was not passed into this activity
                String addressLine = address.getAddressLine(0);
                // The title is filled from the address only when no name came with the intent, and
                // only the first address line is used.
                if (!TextUtils.isEmpty(addressLine) && !mIsTitleSet) {
                    mIsTitleSet = true;
                    getActionBar().setTitle(addressLine);
                }
            }
        }
    };

    private void registerCurrentLocationResolver() {
        // Configure the intent Filter
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.location.CONNECTED");
        filter.addAction("com.renmenix.findery.event.location.ADDRESS");

        LocalBroadcastManager.getInstance(this).registerReceiver(mCurrentLocationReceiver, filter);
        // The service is started with the connect action on every onStart; its results come back
        // through the receiver registered just above.
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(serviceIntent);
    }

    private void unRegisterCurrentLocationResolver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCurrentLocationReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unknown ids fall through and return null; only the two ids passed to initLoader in
        // onCreate are expected here.
        Loader<Cursor> result = null;
        if (id == 2033) {
            // Both loaders query URIs built from mDestinationId with no selection or sort order,
            // so row order comes from the provider.
            result = new CursorLoader(this, TransientContract.instance().destinationNotesUri(mDestinationId), NOTE_PROJECTION, null, null, null);
        } else if (id == 2034) {
            result = new CursorLoader(this, TransientContract.instance().destinationNotemapsUri(mDestinationId), NOTEMAP_PROJECTION, null, null, null);
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor or an empty result leaves the adapter, progress bar and empty label
        // unchanged, so the timeout runnable still decides what the user sees.
        if (data != null) {
            if (loader.getId() == 2033) {
                // A non-empty note cursor is enough to show the list; the notemap cursor is passed
                // as it stands, which is null until its loader has delivered.
                mCurrentNoteCursor = data;
                if (data.getCount() > 0) {
                    PagerCursor pc = new PagerCursor(mCurrentNoteCursor, mCurrentNotemapCursor);
                    mAdapter.swapCursor(pc);
                    // Scrolling to the saved position keeps the user's place after the cursor is
                    // replaced with one holding a new page.
                    mRecyclerView.scrollToPosition(mCurrentPosition);
                    hideProgressBar();
                    // Hiding the label clears an empty message that the timeout may already have
                    // shown.
                    mEmptyListTextView.setVisibility(TextView.GONE);
                }
            } else if (loader.getId() == 2034) {
                mCurrentNotemapCursor = data;
                // The notemap side also needs a non-empty note cursor, so notemaps never appear on
                // their own; for example, notes with 0 rows and notemaps with 5 rows leave the
                // list unchanged.
                if (mCurrentNoteCursor != null && data.getCount() > 0 && mCurrentNoteCursor.getCount() > 0) {
                    PagerCursor pc = new PagerCursor(mCurrentNoteCursor, mCurrentNotemapCursor);
                    mAdapter.swapCursor(pc);
                    mRecyclerView.scrollToPosition(mCurrentPosition);
                    hideProgressBar();
                    mEmptyListTextView.setVisibility(TextView.GONE);
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Looks the bar up each time; when the layout has no such view, nothing is shown and no
     * timeout is posted.
     */
    protected void setProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.preview_progress_bar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(ProgressBar.VISIBLE);
            mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
        }
    }

    /**
     * Removing the pending runnable stops the timeout from later showing the empty label once data
     * has arrived.
     */
    protected void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(ProgressBar.GONE);
        }
        if (mHandler != null && mProgressBarRunnable != null) {
            mHandler.removeCallbacks(mProgressBarRunnable);
        }
    }

    /**
     * Called by the scroll listener at the end of the list. It shows the progress bar again,
     * restarting the ten-second timeout, then requests the next page through both paging handles.
     */
    protected void onEndList() {
        setProgressBar();
        mClient.next(mNoteNextId);
        mClient.next(mNotemapNextId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.destination_card_list, menu);
        return true;
    }

    /**
     * The search item opens the search screen; every other item is passed to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_search:
                Interactions.startSearchActivity(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
