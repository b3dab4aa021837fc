/*
 * Shows a note's comments and lets a signed-in user post a new comment, or edit or delete existing
 * ones. Loader 2010 reads the note's comments, ordered by creation time, into a CommentsAdapter.
 * Loader 2012 reads the current user's avatar URL. ApiServiceClient is asked once for the note
 * details, and again for the next page each time the list scrolls to its top. Local broadcasts
 * either restore text after a throttled post or switch the Post button when the account changes.
 * Back or Up with unsent text opens a discard dialog instead of leaving.
 */
package com.renmenix.findery.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.CommentsAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.CommentCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TopScrollListener;
import com.renmenix.findery.ui.widget.TypefaceEditText;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;
import com.renmenix.findery.utils.network.Status;

import java.util.UUID;

/**
 * The activity is also the LoaderCallbacks for both of its loaders, so every loader callback
 * switches on the id, 2010 or 2012.
 */
public class AddCommentActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The extra key in the Intent for the note id.
     */
    public static final String EXTRA_NOTE_ID = "extra_note_id";

    /**
     * The extra key in the Intent for the note author id.
     */
    public static final String EXTRA_NOTE_AUTHOR_ID = "extra_note_author_id";

    private static final String TAG = "AddCommentActivity";

    /**
     * These indexes must match the order of entries in R.array.dialog_comment_items: discard
     * first, cancel second.
     */
    private static final int DIALOG_ITEM_DISCARD = 0;
    private static final int DIALOG_ITEM_CANCEL = 1;

    /**
     * Loader 2012 reads only the avatar URL, which loadAvatar uses.
     */
    private static final String[] PROJECTION_DETAILS = FinderyContract.buildProjection("authors_image_url");

    /**
     * These are the columns for loader 2010. The long-click handler reads a row's id, author id
     * and raw text through CommentCursor.
     */
    private static final String[] PROJECTION_COMMENTS = FinderyContract.buildIdentifiableProjection(
            "comments_id", "comments_comment", "comments_created_at",
            "comments_author_username", "authors_id", "authors_image_url",
            "authors_name", "authors_username"
    );

    private long mNoteId;
    private long mNoteAuthorId;
    private ListView mCommentsList;
    private TypefaceEditText mCommentText;
    private Button mPost;
    private ApiServiceClient mApiClient;
    /**
     * Holds the UUID returned by details(). nextPage passes it back to next() to ask for the
     * following page.
     */
    private UUID mDetailsNextId;
    private CommentsAdapter mCommentsAdapter;
    private String mLastComment;
    /**
     * Both fields are set on every long-press, even when no action menu opens. The action callback
     * reads them when edit or delete is chosen.
     */
    private long mSelectedCommentId;
    private String mSelectedComment;

    /**
     * THROTTLED restores the text cleared on post so the user can retry. mLastComment is set only
     * when a post is built, so the text is restored only after a post.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() can be compared without a null check, because the filter only admits the
            // two listed actions.
            if (intent.getAction().equals("com.renmenix.findery.event.THROTTLED")) {
                Interactions.showAlertDialog(AddCommentActivity.this, TAG, getString(R.string.dialog_title_hold_your_horses),
                        getString(R.string.dialog_message_throttled), getString(R.string.button_ok), null, null, null);
                if (mLastComment != null) {
                    mCommentText.setText(mLastComment);
                    mCommentText.setSelection(mLastComment.length());
                }
            } else if (intent.getAction().equals("com.renmenix.findery.event.account.USER_CHANGED")) {
                // Keeps the Post button in step with the sign-in state after sign-in or sign-out.
                mPost.setEnabled(CurrentUser.signedIn());
            }
        }
    };

    /**
     * This flag is set only in onRestart. So the first restart while signed in calls
     * initLoader(2012) even when onCreate already did. initLoader then reuses the existing loader
     * with that id instead of making a new one.
     */
    private boolean mAuthorInitialized;
    private ContextActionCallback mContextActionCallback = new ContextActionCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_comment);
        // getExtras() must not be null here. getLong returns 0 when a key is missing.
        mNoteId = getIntent().getExtras().getLong(EXTRA_NOTE_ID);
        mNoteAuthorId = getIntent().getExtras().getLong(EXTRA_NOTE_AUTHOR_ID);
        mCommentText = (TypefaceEditText) findViewById(R.id.new_comment_text);
        mPost = UIUtils.findViewById(this, R.id.btn_post);
        mPost.setEnabled(CurrentUser.signedIn());

        if (CurrentUser.signedIn()) { // Only focus on Add Comment field if user is logged in
            mCommentText.requestFocus();
        } else {
            UIUtils.hideKeyboard(this);
        }

        findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostComment();
            }
        });

        // This order matters. The API client must exist before requestAdditionalInformation uses
        // it. The adapter must exist before initLoader, because onLoadFinished swaps cursors into
        // mCommentsAdapter.
        initApiClient();
        initReceiver();
        requestAdditionalInformation();
        initCommentsList();
        // Loader 2010: comments of the note
        getSupportLoaderManager().initLoader(2010, null, this);

        if (CurrentUser.signedIn()) {
            // Loader 2012: details of the current user
            getSupportLoaderManager().initLoader(2012, null, this);
        }

        // When a signed-out user focuses the field, the keyboard is hidden and sign-in opens, so
        // no text can be typed while signed out.
        mCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !CurrentUser.signedIn()) {
                    UIUtils.hideKeyboard(AddCommentActivity.this);
                    Interactions.startSignIn(AddCommentActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv;

        switch (item.getItemId()) {
            case android.R.id.home:
                // hasPendingChanges shows the dialog as a side effect. The Up event is consumed
                // either way, so the activity stays open until the user picks discard.
                if (!hasPendingChanges()) {
                    finish();
                }
                rv = true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public void onBackPressed() {
        if (!hasPendingChanges()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true and opens the discard dialog only when the field holds text. For an empty field
     * it returns false, with no dialog, and the caller finishes.
     */
    private boolean hasPendingChanges() {
        boolean rv = false;

        if (!TextUtils.isEmpty(mCommentText.getText())) {
            displayConfirmationDialog();
            rv = true;
        }
        return rv;
    }

    private void displayConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_discard_comment);
        builder.setItems(R.array.dialog_comment_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DIALOG_ITEM_DISCARD:
                        finish();
                        break;
                    case DIALOG_ITEM_CANCEL:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        // Since the dialog cannot be cancelled, Back and touches outside it do nothing. The user
        // must pick discard or cancel.
        builder.setCancelable(false);
        builder.show();
    }

    private void initApiClient() {
        mApiClient = new ApiServiceClient(this);
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.renmenix.findery.event.THROTTLED");
        intentFilter.addAction("com.renmenix.findery.event.account.USER_CHANGED");
        // The receiver stays registered from onCreate until onDestroy, so broadcasts still arrive
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    private void nextPage() {
        // mDetailsNextId is assigned in onCreate before the scroll listener is attached.
        mApiClient.next(mDetailsNextId);
    }

    private void requestAdditionalInformation() {
        mDetailsNextId = mApiClient.details(1, mNoteId);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Covers a user who signs in after the activity started, for example by returning from the
        // sign-in screen opened on focus. The avatar loader is then started once.
        if (!mAuthorInitialized && CurrentUser.signedIn()) {
            getSupportLoaderManager().initLoader(2012, null, this);
            mAuthorInitialized = true;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader rv = null;

        switch (id) {
            case 2010: {
                // Rows are sorted by comments_created_at ascending, the SQL default, so the oldest
                // comment comes first.
                rv = new CursorLoader(this, TransientContract.instance().noteCommentsUri(mNoteId), PROJECTION_COMMENTS,
                        null, null, "comments_created_at");
                break;
            }
            case 2012: {
                // The user id is read once, when the loader is created.
                rv = new CursorLoader(this, TransientContract.instance().authorUri(CurrentUser.apiId()),
                        PROJECTION_DETAILS, null, null, null);
                break;
            }
            default: {
                break;
            }
        }
        // Returns null for any id other than 2010 or 2012.
        return rv;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2010: {
                mCommentsAdapter.swapCursor(data);
                break;
            }
            case 2012: {
                // loadAvatar does nothing when the cursor is empty, because moveToFirst returns
                // false.
                loadAvatar(data);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's reference to its cursor before the loader closes it. This runs for
        // a reset of either loader id.
        mCommentsAdapter.swapCursor(null);
    }

    private void initCommentsList() {
        mCommentsAdapter = new CommentsAdapter(this /* context */, null /* cursor */, mNoteId /* noteId */);
        mCommentsList = (ListView) findViewById(R.id.comments_listview);
        mCommentsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CommentCursor commentCursor = CommentCursor.getInstance();
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                Optional<Long> authorApiId = commentCursor.getAuthorId(cursor);
                boolean isCommentAuthor = authorApiId.isPresent() && CurrentUser.apiId() == authorApiId.get();
                boolean isNoteAuthor = CurrentUser.apiId() == mNoteAuthorId;
                // For example, a signed-in note author long-pressing someone else's comment gets
                // the menu with delete only, because isCommentAuthor is false and edit stays
                // hidden.
                boolean showActionMenu = CurrentUser.signedIn() && (isNoteAuthor || isCommentAuthor);

                mSelectedCommentId = commentCursor.getId(cursor);
                mSelectedComment = commentCursor.getRawCommentText(cursor);
                mContextActionCallback.showEdit(isCommentAuthor); // Enable modification only if current user owns the comment.

                if (showActionMenu) { // Show contextual action menu only if current user owns the comment or note
                    startActionMode(mContextActionCallback);
                }
                // Returning true consumes the long-click only when the menu opens. Otherwise the
                // list handles it normally.
                return showActionMenu;
            }
        });
        mCommentsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                // Returning false lets the list still receive the touch, so scrolling and clicks
                // keep working.
                return false;
            }
        });
        mCommentsList.setOnScrollListener(new TopScrollListener() {
            @Override
            protected void onTop() {
                nextPage();
            }
        });
        mCommentsList.setAdapter(mCommentsAdapter);
    }

    private void onPostComment() {
        // Connectivity is checked before the text, so the network check runs even when the field
        // is empty.
        if (Status.checkNetworkConnectivity(AddCommentActivity.this, R.string.no_connectivity_dialog_message_comment_post)
                && !TextUtils.isEmpty(mCommentText.getText())) {
            ApiServiceClient apiServiceClient = new ApiServiceClient(this);
            // getPostCommentBundle runs while the argument is evaluated, before setText(null)
            // clears the field. That is what keeps a copy of the text in mLastComment for the
            // throttled case.
            apiServiceClient.post(5, getPostCommentBundle());
            mCommentText.setText(null);
        }
    }

    // Helper methods
    private Bundle getPostCommentBundle() {
        // This saves the text as a side effect, before the caller clears the field.
        mLastComment = mCommentText.getText().toString();

        Bundle bundle = new Bundle();
        // The note id and comment text go under the column-style keys "notes_id" and
        // "comments_comment".
        bundle.putLong("notes_id", mNoteId);
        bundle.putString("comments_comment", mLastComment);
        return bundle;
    }

    private void loadAvatar(Cursor authorCursor) {
        if (authorCursor.moveToFirst()) {
            ImageView avatar = UIUtils.findViewById(this, R.id.user_image_avatar);
            ImageUtils.loadAvatarImage(avatar, AuthorCursor.getInstance().getAvatarUri(authorCursor),
                    R.dimen.discovery_avatar_size);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager softKeyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, so the keyboard call is skipped
        // then.
        if (focused != null) {
            softKeyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter's observers and removes the receiver registered in initReceiver, so
        // neither outlives the activity.
        mCommentsAdapter.removeObservers();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private class ContextActionCallback implements ActionMode.Callback {

        /**
         * showEdit sets this flag before startActionMode, so onPrepareActionMode reads the value
         * for the comment just selected.
         */
        private boolean mShowEdit = false;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.comments_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Only the edit item is toggled. Delete stays visible whenever the menu is shown.
            menu.findItem(R.id.edit).setVisible(mShowEdit);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();

            switch (itemId) {
                case R.id.edit:
                    // The action mode is closed before the editor starts, so the contextual bar
                    // does not stay open behind it.
                    mode.finish();
                    Interactions.startEditComment(AddCommentActivity.this, mNoteId, mSelectedCommentId, mSelectedComment);
                    break;
                case R.id.delete:
                    mode.finish();
                    Bundle bundle = new Bundle();
                    // Deletion sends the note id and the selected comment id under the API extras
                    // keys.
                    bundle.putLong("com.renmenix.findery.extras.API.note", mNoteId);
                    bundle.putLong("com.renmenix.findery.extras.API.comment", mSelectedCommentId);
                    mApiClient.delete(5, bundle);
                    break;
            }
            // Returns true for every item, including ids this switch does not handle.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Allow to destroy action mode contextual action menu.
        }

        public void showEdit(boolean showEdit) {
            mShowEdit = showEdit;
        }
    }
}
