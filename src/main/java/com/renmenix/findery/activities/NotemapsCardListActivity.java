/*
 * Shows notemaps from a content URI passed in the extras as cards in a RecyclerView, laid out as a
 * grid or a list depending on a resource, with the largest note count first. The extras also carry
 * a paging id, the author id, a sync type and a title; if the author is the current user, a
 * profile-only sync is requested at once. At the end of the list, the current user's own content
 * triggers a sync, guarded by a flag until the next load, and anyone else's content asks the API
 * client for the next page. A progress bar runs until a non-empty result arrives; otherwise, after
 * 10 seconds, a no-connectivity message is shown.
 */
package com.renmenix.findery.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotemapCardAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.EndRecyclerScrollListener;

import java.util.UUID;

import timber.log.Timber;

public class NotemapsCardListActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION_NOTEMAPS = FinderyContract.buildIdentifiableProjection(
            "notemaps_id",
            "notemaps_name",
            "notemaps_description",
            "authors_id",
            "authors_name",
            "authors_username",
            "authors_image_url",
            "notemaps_notecount",
            "notemaps_image_url"
    );

    /**
     * 10 * 1000 = 10000 ms before the no-connectivity text replaces the progress bar.
     */
    private static final long PROGRESS_BAR_TIMEOUT = 10 * 1000; // milliseconds

    private Uri mContentUri;
    private UUID mNextId;
    /**
     * Remains 0 without the author extra; onEndList checks it on every end-of-list event to pick
     * sync or paging.
     */
    private long mAuthorId;

    private ApiServiceClient mClient;
    /**
     * Set when an end-of-list sync is requested; onLoadFinished clears it.
     */
    private boolean mIsSyncingNext = false;
    private int mSyncTypeNext;

    // ProgressBar vars
    protected ProgressBar mProgressBar;
    protected TextView mEmptyListTextView;
    protected Handler mHandler = new Handler();

    // List Views
    protected RecyclerView mRecyclerView;
    protected NotemapCardAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notemap_card_list);

        // init activity from extras, fail if not
        if (!(initFromExtras(getIntent().getExtras()))) {
            // A missing content URI ends the activity; the client, adapter, list and loader are
            // then never created.
            finish();
        } else {

            // client
            mClient = new ApiServiceClient(this);

            // adapter
            mAdapter = new NotemapCardAdapter(this);

            // list & empty
            mRecyclerView = (RecyclerView) findViewById(R.id.items_list);
            // layoutManager
            if (getResources().getBoolean(R.bool.card_grid_layout)) {
                final GridLayoutManager glm = new GridLayoutManager(this, 2);
                mRecyclerView.setLayoutManager(glm);
                // scroll listener
                final EndRecyclerScrollListener endRecyclerScrollListener =
                        new EndRecyclerScrollListener(glm) {
                            @Override
                            public void onEnd() {
                                NotemapsCardListActivity.this.onEndList();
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
                                NotemapsCardListActivity.this.onEndList();
                            }
                        };
                mRecyclerView.setOnScrollListener(endRecyclerScrollListener);
            }
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setAdapter(mAdapter);
            // loader
            getSupportLoaderManager().initLoader(2001, null, this);
            // start loading
            setProgressBar();
            mEmptyListTextView = (TextView) findViewById(R.id.label_page_empty_list);
        }
    }

    /**
     * @return true if successfully initialized, false otherwise (typically
     * invoked with invalid/missing extras data)
     */
    private boolean initFromExtras(Bundle extras) {
        // Only the content URI is required; the other extras are applied when present, and
        // getActionBar is used here, so a title extra needs an action bar.
        boolean rv = false;
        if (extras != null) {
            if (extras.containsKey("com.renmenix.findery.activities.extras.CONTENT_URI")) {
                mContentUri = extras.getParcelable("com.renmenix.findery.activities.extras.CONTENT_URI");
                rv = true;
            } else {
                Timber.w(String.format("missing content uri (extras=%s)", extras));
            }

            if (extras.containsKey("com.renmenix.findery.activities.extras.NEXT_ID")) {
                mNextId = (UUID) extras.getSerializable("com.renmenix.findery.activities.extras.NEXT_ID");
            }

            if (extras.containsKey("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID")) {
                mAuthorId = extras.getLong("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID");
                // When the listed content belongs to the signed-in user, a profile-only sync is
                // requested as soon as the extras are read.
                if (CurrentUser.isCurrent(mAuthorId)) CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PROFILE_ONLY);
            }

            if (extras.containsKey("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT")) {
                mSyncTypeNext = extras.getInt("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT");
            }
            
            if (extras.containsKey("com.renmenix.findery.activities.extras.TITLE")) {
                final String title = extras.getString("com.renmenix.findery.activities.extras.TITLE");
                getActionBar().setTitle(title);
            }


        }
        return rv;
    }

    /**
     * For the current user's content this requests a sync of the extras' type once per load; for
     * anyone else it asks the client for the page after mNextId.
     */
    protected void onEndList() {
        if (CurrentUser.isCurrent(mAuthorId)) {
            if (!mIsSyncingNext) {
                CurrentUser.requestImmediateSync(mSyncTypeNext);
                // This flag is cleared when the loader delivers new data, allowing the next
                // end-of-list sync.
                mIsSyncingNext = true;
            }
        } else {
            mClient.next(mNextId);
        }
    }

    /**
     * If the layout lacks the progress bar view, no timeout is posted.
     */
    protected void setProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.preview_progress_bar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
        }
    }

    /**
     * Also removes the pending timeout, so the no-connectivity text cannot appear after a
     * non-empty load.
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
     * Runs 10 seconds after setProgressBar unless cancelled; it hides the bar and shows the
     * no-connectivity message.
     */
    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mEmptyListTextView != null) {
                mEmptyListTextView.setVisibility(View.VISIBLE);
                mEmptyListTextView.setText(getString(R.string.no_connectivity_dialog_message));
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;

        switch (id) {
            case 2001:
                // The sort order puts the notemap with the highest note count first, e.g. 12
                // before 5.
                result = new CursorLoader(this,
                        mContentUri,
                        PROJECTION_NOTEMAPS,
                        null,
                        null,
                        // Sort: Biggest first
                        "notemaps_notecount DESC");
                break;
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(cursor != null) {
            switch (loader.getId()) {
                case 2001:
                    mAdapter.swapCursor(cursor);
                    mIsSyncingNext = false;
                    // Only a non-empty result hides the bar and the empty text; with 0 rows the
                    // timer keeps running, so after 10 seconds the no-connectivity message
                    // appears.
                    int totalItems = cursor.getCount();
                    if (totalItems > 0) {
                        hideProgressBar();
                        mEmptyListTextView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter when the loader resets it.
        mAdapter.swapCursor(null);
    }
}
