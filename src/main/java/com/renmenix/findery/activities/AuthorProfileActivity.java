package com.renmenix.findery.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.UserAuthorsRelationshipCursor;
import com.renmenix.findery.fragments.sections.AuthorProfileFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Fragments;

/**
 * Another author's profile: hosts AuthorProfileFragment with the API_ID extra as its arguments,
 * and offers block or unblock while signed in.
 */
public class AuthorProfileActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private long mApiId;
    private boolean mIsBlocking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiId = getIntent().getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    Fragments.instantiate(this, AuthorProfileFragment.class, getIntent().getExtras())).commit();
        }
        if (CurrentUser.signedIn()) {
            getSupportLoaderManager().initLoader(2016, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.author_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean other = CurrentUser.signedIn() && !CurrentUser.isCurrent(mApiId);
        menu.findItem(R.id.action_block).setVisible(other && !mIsBlocking);
        menu.findItem(R.id.action_unblock).setVisible(other && mIsBlocking);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case R.id.action_block:
                new ApiServiceClient(this).postAssociated(8, mApiId, new int[]{13});
                break;
            case R.id.action_unblock:
                // The service sends the blocker as API_ID and the blocked author in the bundle.
                Bundle extras = new Bundle();
                extras.putLong("com.renmenix.findery.bundle.arg.delete.associated", mApiId);
                new ApiServiceClient(this).deleteAssociated(8, CurrentUser.apiId(), new int[]{13}, extras);
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, UserContract.instance().userAuthorsRelationshipsUri(mApiId),
                FinderyContract.buildProjection("user_authors_relationships_is_blocking"), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            mIsBlocking = UserAuthorsRelationshipCursor.getInstance().getIsBlocking(cursor);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
