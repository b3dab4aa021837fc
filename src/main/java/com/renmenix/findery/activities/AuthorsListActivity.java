package com.renmenix.findery.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AuthorsAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.FollowersCursor;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.PagingScrollListener;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

/**
 * Lists authors from a content URI; TYPE set to the Followers class name marks follower/following
 * lists, whose columns are read through FollowersCursor.
 */
public class AuthorsListActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION_FOLLOWERS = FinderyContract.buildIdentifiableProjection(
            "followers_name", "followers_username", "followers_hometown", "followers_image_url");

    private static final String[] PROJECTION_AUTHORS = FinderyContract.buildIdentifiableProjection(
            "authors_name", "authors_username", "authors_hometown", "authors_image_url");

    private Uri mContentUri;
    private boolean mIsFollowers;
    private AuthorsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Bundle extras = getIntent().getExtras();
        mContentUri = extras.getParcelable("com.renmenix.findery.activities.extras.CONTENT_URI");
        mIsFollowers = FinderyContract.Followers.class.getName().equals(
                extras.getString("com.renmenix.findery.activities.extras.TYPE"));
        String title = extras.getString("com.renmenix.findery.activities.extras.TITLE");
        if (title != null) {
            getActionBar().setTitle(title);
        }

        mAdapter = new AuthorsAdapter(this,
                mIsFollowers ? FollowersCursor.getInstance() : AuthorCursor.getInstance(), R.layout.item_author);
        ListView listView = (ListView) UIUtils.findViewById(this, android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new PagingScrollListener(this,
                (UUID) extras.getSerializable("com.renmenix.findery.activities.extras.NEXT_ID")));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the author's API id in both kinds of list.
                Interactions.startProfileActivity(AuthorsListActivity.this, id);
            }
        });

        getSupportLoaderManager().initLoader(2038, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, mContentUri, mIsFollowers ? PROJECTION_FOLLOWERS : PROJECTION_AUTHORS,
                null, null, null);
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
