/*
 * Lists notemaps from a content URI given in the launch extras in a ListView, and opens a
 * notemap's details when its row is tapped. If the listed author is the current user, reaching the
 * end of the list requests a sync of the type given in the extras; otherwise a
 * PagingScrollListener pages with the NEXT_ID extra. A single loader (2001) queries the URI and
 * swaps each result into the adapter, which also clears the sync-in-progress flag.
 */
package com.renmenix.findery.activities;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotemapsAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.ui.EndScrollListener;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.PagingScrollListener;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

import timber.log.Timber;

public class NotemapsActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "NotemapsListActivity";

    /**
     * Columns the adapter needs for each notemap row.
     */
    private static final String[] PROJECTION_NOTEMAPS = FinderyContract.buildIdentifiableProjection(
            "notemaps_id",
            "notemaps_name",
            "notemaps_description",
            "authors_id",
            "authors_name",
            "authors_username",
            "notemaps_notecount",
            "notemaps_image_url"
    );

    private NotemapsAdapter mNotemapsAdapter;

    /**
     * Remains 0 when the author extra is absent; onCreate uses it once to choose between
     * sync-on-end and paging.
     */
    private long mAuthorId;
    private Uri mContentUri;
    private UUID mNextId;
    /**
     * Set when an end-of-list sync is requested and cleared on each loader delivery, so at most
     * one sync request is made per delivery.
     */
    private boolean mIsSyncingNext = false;
    private int mSyncTypeNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notemaps_list);

        // init activity from extras, fail if not
        if (!(initFromExtras(getIntent().getExtras()))) {
            finish();
        } else {
            final ListView listview = (ListView) UIUtils.findViewById(this, android.R.id.list);
            listview.setDrawSelectorOnTop(true);
            listview.setSelector(R.drawable.selector_rounded_rect_list_item);
            // The id the list passes for the tapped row is used directly as the notemap id.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // Open the notemap's details
                    Interactions.startNotemapDetails(NotemapsActivity.this, id);
                }
            });

            // set list to sync on end scrolls if contents belong to the current user,
            // otherwise just ordinary paging
            if (CurrentUser.isCurrent(mAuthorId)) {
                listview.setOnScrollListener(new EndScrollListener(null) {
                    @Override
                    protected void onEnd() {
                        // Further end-of-list events are ignored until onLoadFinished clears the
                        // flag.
                        if (!mIsSyncingNext) {
                            CurrentUser.requestImmediateSync(mSyncTypeNext);
                            mIsSyncingNext = true;
                        }
                    }
                });
            } else {
                listview.setOnScrollListener(new PagingScrollListener(this, mNextId));
            }

            mNotemapsAdapter = new NotemapsAdapter(this, null, R.layout.item_notemap, true);
            listview.setAdapter(mNotemapsAdapter);

            initLoaders();
        }
    }

    /**
     * @return true if successfully initialized, false otherwise (typically
     * invoked with invalid/missing extras data)
     */
    private boolean initFromExtras(Bundle extras) {
        // Only the content URI decides success; the other extras are optional and otherwise keep
        // their defaults: null UUID, author 0 and sync type 0.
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
            }

            if (extras.containsKey("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT")) {
                mSyncTypeNext = extras.getInt("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT");
            }
        }
        return rv;
    }

    private void initLoaders() {
        // The id must match the case in onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(2001, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader loader = null;
        switch (id) {
            case 2001:
                loader = new CursorLoader(this,
                        mContentUri,
                        PROJECTION_NOTEMAPS,
                        null,
                        null,
                        null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int id = cursorLoader.getId();
        switch (id) {
            case 2001:
                // Clearing the flag on every delivery re-enables the end-of-list sync.
                mIsSyncingNext = false;
                mNotemapsAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor from the adapter when the loader resets it.
        mNotemapsAdapter.swapCursor(null);
    }
}
