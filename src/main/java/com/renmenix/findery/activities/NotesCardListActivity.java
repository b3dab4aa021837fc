package com.renmenix.findery.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesCardListAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.service.ApiServiceClient;

import java.util.UUID;

/**
 * Cards for a list of notes from CONTENT_URI. The signed-in user's own lists page by syncing
 * CONTENT_SYNC_TYPE_NEXT, other lists through NEXT_ID.
 */
public class NotesCardListActivity extends BaseCardListActivity {

    private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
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
            "authors_image_url");

    private boolean mIsSyncingNext = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("com.renmenix.findery.activities.extras.TITLE");
        if (title != null) {
            getActionBar().setTitle(title);
            mIsTitleSet = true;
        }
        setProgressBar();
    }

    /**
     * The base may ask for the adapter and loaders while onCreate runs, so these read the intent.
     */
    private boolean isOwnList() {
        return CurrentUser.isCurrent(getIntent().getLongExtra("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID", 0));
    }

    @Override
    protected NotesCardListAdapter makeAdapter() {
        // Own lists come from the user database, which the adapter needs to look up places.
        return new NotesCardListAdapter(this, isOwnList());
    }

    @Override
    protected void onEndList() {
        if (isOwnList()) {
            if (!mIsSyncingNext) {
                CurrentUser.requestImmediateSync(
                        getIntent().getIntExtra("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT", -1));
                mIsSyncingNext = true;
            }
        } else {
            new ApiServiceClient(this).next(
                    (UUID) getIntent().getSerializableExtra("com.renmenix.findery.activities.extras.NEXT_ID"));
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Fresh data ends the pending sync, so the next end of the list may sync again.
        mIsSyncingNext = false;
        super.onLoadFinished(loader, data);
    }

    @Override
    protected int[] getDataLoaderIds() {
        return new int[]{2002};
    }

    @Override
    protected String[] getDataProjection(int loaderId) {
        return PROJECTION;
    }

    @Override
    protected Uri getDataContentUri(int loaderId) {
        return getIntent().getParcelableExtra("com.renmenix.findery.activities.extras.CONTENT_URI");
    }

    @Override
    protected String getEmptyListMessage() {
        return getString(R.string.notes_page_list_empty);
    }
}
