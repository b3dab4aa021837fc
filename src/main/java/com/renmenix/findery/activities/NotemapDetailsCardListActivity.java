/*
 * Shows one notemap's details and its notes as cards in a RecyclerView. The notemap id comes
 * either from the last path segment of an ACTION_VIEW intent's data or from a long extra. That id
 * drives the API requests for the details and the associated notes, and three cursor loaders for
 * the details, the notes and the follow relationship. The adapter gets a combined
 * NotemapDetailsCursor only after both the details and notes cursors have arrived; until then a
 * progress bar runs, and after a 10-second timeout it gives way to an empty-list message. Between
 * onStart and onStop a local broadcast receiver passes location updates to the adapter, and
 * scrolling to the end asks the client for the next page.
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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotemapDetailsCardAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NotemapDetailsCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.ui.EndRecyclerScrollListener;
import com.renmenix.findery.ui.Interactions;

import java.util.UUID;

public class NotemapDetailsCardListActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra keys for the non-VIEW launch path: the id extra is read with getLong and is
     * required, while the name extra only sets the action bar title.
     */
    public static final String EXTRA_NOTEMAP_API_ID = "extra_destination_api_id";
    public static final String EXTRA_NOTEMAP_NAME = "extra_destination_name";

    /**
     * Columns for the notemap header, including the author columns from which onLoadFinished takes
     * the author id that decides whether the edit menu item is shown.
     */
    private static final String[] PROJECTION_NOTEMAP_DETAILS = FinderyContract.buildIdentifiableProjection(
            "notemaps_id",
            "notemaps_name",
            "notemaps_description",
            "notemaps_notecount",
            "notemaps_link",
            "notemaps_image_url",
            "notemap_content_type",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url"
    );

    /**
     * Columns for each note row; this cursor is combined with the details cursor before the
     * adapter sees either.
     */
    private static final String[] PROJECTION_NOTES = FinderyContract.buildIdentifiableProjection(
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
     * Follow-state columns; this cursor goes to the adapter separately through
     * updateFollowingCursor.
     */
    private static final String[] PROJECTION_NOTEMAP_RELATIONSHIPS = {
            "user_notemaps_relationships_notemap_id",
            "user_notemaps_relationships_is_following"
    };

    /**
     * 10 * 1000 = 10000 ms of waiting for data before the empty-list text replaces the progress
     * bar.
     */
    private static final long PROGRESS_BAR_TIMEOUT = 10 * 1000; // milliseconds

    /**
     * Set in onCreate before the client calls and loaders start; every loader URI and the edit
     * action use it.
     */
    private long mNotemapId;
    /**
     * Stays 0 until the details cursor delivers a first row; onCreateOptionsMenu compares it with
     * the signed-in user's id.
     */
    private long mAuthorApiId;

    private ApiServiceClient mClient;
    /**
     * Paging handle returned by the associated-notes request and passed unchanged to next() on
     * each end-of-list event.
     */
    private UUID mNextId;

    /**
     * Latest details and notes cursors; each is replaced on every delivery, and both must be
     * non-null before the adapter is given a combined cursor.
     */
    private Cursor mNotemapDetailsCursor = null;

    private Cursor mNotesCursor = null;

    /**
     * When true, the location receiver does not replace the action bar title with an address line.
     */
    protected boolean mIsTitleSet = false;
    // ProgressBar vars
    protected ProgressBar mProgressBar;
    protected TextView mEmptyListTextView;
    /**
     * Created with the activity, so timeout runnables run on the thread whose looper built the
     * activity.
     */
    protected Handler mHandler = new Handler();

    // List Views
    protected RecyclerView mRecyclerView;
    protected NotemapDetailsCardAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notemap_details_card_list);

        final String action = getIntent().getAction();
        Bundle extras = getIntent().getExtras();
        // For ACTION_VIEW the id is whatever follows the last "/", e.g. a data string ending in
        // "/notemaps/42" yields 42; with no "/" lastIndexOf gives -1, so the whole string is
        // parsed.
        if (Intent.ACTION_VIEW.equals(action)) {
            final String dataString = getIntent().getDataString();
            if (dataString == null) {
                finish();
                return;
            }
            final String notemapApiId = dataString.substring(dataString.lastIndexOf("/") + 1);
            // A trailing "/" leaves an empty segment, so there is no id and the activity closes.
            if (TextUtils.isEmpty(notemapApiId)) {
                finish();
                return;
            }
            // A non-numeric trailing segment cannot be parsed, so the activity finishes.
            try {
                mNotemapId = new Long(notemapApiId);
            } catch (NumberFormatException e) {
                finish();
                return;
            }
        } else {
            // Outside ACTION_VIEW the id extra is mandatory; the name extra changes the title only
            // when it is non-empty.
            if (extras == null || !extras.containsKey(EXTRA_NOTEMAP_API_ID)) {
                finish();
                return;
            }
            mNotemapId = extras.getLong(EXTRA_NOTEMAP_API_ID);
            String title = extras.getString(EXTRA_NOTEMAP_NAME);
            // Set title if passed
            if (!TextUtils.isEmpty(title)) {
                getActionBar().setTitle(title);
            }
        }
        // Reached on both launch paths once an id is known, so from here on the receiver leaves
        // the title alone.
        mIsTitleSet = true;

        // client
        mClient = new ApiServiceClient(this);
        // The client is asked for the notemap details and for its associated notes; the second
        // call's return value is kept for paging in onEndList.
        mClient.details(
                0,
                mNotemapId);
        mNextId = mClient.associated(
                0,
                mNotemapId,
                new int[]{1});

        // adapter
        mAdapter = new NotemapDetailsCardAdapter(this);

        // list & empty
        mRecyclerView = (RecyclerView) findViewById(R.id.items_list);
        // layoutManager
        if (getResources().getBoolean(R.bool.card_grid_layout)) {
            // The card_grid_layout resource picks a two-column grid or a single-column list; both
            // branches attach the same end-of-list callback to their own layout manager.
            final GridLayoutManager glm = new GridLayoutManager(this, 2);
            mRecyclerView.setLayoutManager(glm);
            // scroll listener
            final EndRecyclerScrollListener endRecyclerScrollListener =
                    new EndRecyclerScrollListener(glm) {
                        @Override
                        public void onEnd() {
                            NotemapDetailsCardListActivity.this.onEndList();
                        }
                    };

            mRecyclerView.setOnScrollListener(endRecyclerScrollListener);
        } else {
            final LinearLayoutManager llm = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(llm);
            // scroll listener
            final EndRecyclerScrollListener endRecyclerScrollListener =
                    new EndRecyclerScrollListener(llm) {
                        @Override
                        public void onEnd() {
                            NotemapDetailsCardListActivity.this.onEndList();
                        }
                    };

            mRecyclerView.setOnScrollListener(endRecyclerScrollListener);
        }
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
        mEmptyListTextView = (TextView) findViewById(R.id.label_page_empty_list);
        // start loading
        setProgressBar();

        // loaders
        getSupportLoaderManager().initLoader(2003, null, this); // Load Details
        // These loader ids must match the branches in onCreateLoader and onLoadFinished: 2003
        // details, 2002 notes, 2016 follow relationship.
        getSupportLoaderManager().initLoader(2002, null, this); // Load Notes
        getSupportLoaderManager().initLoader(2016, null, this); // Load Relationship

    }

    /**
     * The receiver is registered and the location service asked to connect in onStart and
     * unregistered in onStop, so location broadcasts reach the adapter only while the activity is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerCurrentLocationResolver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterCurrentLocationResolver();
    }

    /**
     * Maps each loader id to its URI and projection, all keyed by mNotemapId; any other id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;

        if (id == 2003) {
            result = new CursorLoader(
                    this,
                    TransientContract.instance().notemapUri(mNotemapId),
                    PROJECTION_NOTEMAP_DETAILS,
                    null,
                    null,
                    null
            );
        } else if (id == 2002) {
            result = new CursorLoader(
                    this,
                    TransientContract.instance().notemapNotesUri(mNotemapId),
                    PROJECTION_NOTES,
                    null,
                    null,
                    null
            );
        } else if (id == 2016) {
            result = new CursorLoader(
                    this,
                    UserContract.instance().userNotemapsRelationshipUri(mNotemapId),
                    PROJECTION_NOTEMAP_RELATIONSHIPS,
                    null,
                    null,
                    null
            );
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Null cursors are ignored; otherwise the loader id picks which stored cursor or adapter
        // input is updated.
        if (cursor != null) {
            if (loader.getId() == 2003) {
                mNotemapDetailsCursor = cursor;
                // The notemap's author may edit it.
                if (cursor.moveToFirst()) {
                    mAuthorApiId = AuthorCursor.getInstance().getId(cursor);
                    invalidateOptionsMenu();
                }
                // Have both we can populate
                if (mNotesCursor != null) {
                    NotemapDetailsCursor detailsCursor = new NotemapDetailsCursor(mNotemapDetailsCursor, mNotesCursor);
                    mAdapter.swapCursor(detailsCursor);
                    hideProgressBar();
                    mEmptyListTextView.setVisibility(View.GONE);
                }
            } else if (loader.getId() == 2002) {
                mNotesCursor = cursor;
                // Have both we can populate
                if (mNotemapDetailsCursor != null) {
                    NotemapDetailsCursor detailsCursor = new NotemapDetailsCursor(mNotemapDetailsCursor, mNotesCursor);
                    mAdapter.swapCursor(detailsCursor);
                    hideProgressBar();
                    mEmptyListTextView.setVisibility(View.GONE);
                }
            } else if (loader.getId() == 2016) {
                // The follow state is applied independently of the other two cursors, and
                // notifyDataSetChanged rebinds every row so the new state appears.
                mAdapter.updateFollowingCursor(cursor);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notemap_details, menu);
        // Before the details load, mAuthorApiId is 0, so the edit item stays hidden unless the
        // current user's api id is also 0.
        menu.findItem(R.id.action_edit).setVisible(CurrentUser.signedIn() && mAuthorApiId == CurrentUser.apiId());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            Interactions.startEditNotemap(this, mNotemapId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Listens for both location events, then starts LocationService with its connect action; the
     * receiver is in place before the service is started, so it is registered by the time the
     * service can broadcast.
     */
    private void registerCurrentLocationResolver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.location.CONNECTED");
        filter.addAction("com.renmenix.findery.event.location.ADDRESS");
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        mCurrentLocationReceiver,
                        filter
                );

        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(serviceIntent);
    }

    private void unRegisterCurrentLocationResolver() {
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mCurrentLocationReceiver);
    }

    private BroadcastReceiver mCurrentLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            final String action = i.getAction();
            // A connect event carries a LatLng extra that becomes the adapter's current location;
            // all rows are rebound.
            if ("com.renmenix.findery.event.location.CONNECTED".equals(action)) {
                final LatLng location = i.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION");
                mAdapter.setCurrentLocation(location);
                mAdapter.notifyDataSetChanged();
            } else if ("com.renmenix.findery.event.location.ADDRESS".equals(action)) {
                // Only addresses that were not explicitly requested
                if (!i.hasExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID")) {
                    // The address's latitude and longitude become the adapter's location, and its
                    // first address line becomes the title only while mIsTitleSet is false.
                    final Address address =
                            i.getParcelableExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS");
                    // Update Location
                    mAdapter.setCurrentLocation(new LatLng(address.getLatitude(), address.getLongitude()));
                    mAdapter.notifyDataSetChanged();

                    // Update Title
                    final String addressLine = address.getAddressLine(0);
                    if (!TextUtils.isEmpty(addressLine)
                            && !mIsTitleSet) {
                        mIsTitleSet = true;
                        getActionBar().setTitle(addressLine);
                    }
                }
            }
        }
    };

    /**
     * If the layout has no progress bar view, no timeout is posted either, so the empty-list text
     * is never shown by the timer.
     */
    protected void setProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.preview_progress_bar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
        }
    }

    /**
     * Also removes the pending timeout, so the empty-list text cannot appear after data has
     * arrived; a second call has no further effect.
     */
    protected void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mHandler != null && mProgressBarRunnable != null) {
            mHandler.removeCallbacks(mProgressBarRunnable);
        }
    }

    /**
     * Runs PROGRESS_BAR_TIMEOUT after setProgressBar unless cancelled: it hides the bar and shows
     * the empty-list message.
     */
    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mEmptyListTextView != null) {
                mEmptyListTextView.setVisibility(View.VISIBLE);
                mEmptyListTextView.setText(getString(R.string.destination_page_list_empty));
            }
        }
    };

    /**
     * Called by either layout's scroll listener on every end-of-list event; each call passes the
     * same mNextId to the client.
     */
    protected void onEndList() {
        mClient.next(mNextId);
    }
}
