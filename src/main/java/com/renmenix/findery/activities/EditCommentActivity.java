/*
 * Lets the user edit the text of an existing comment and save it through the API client. The note
 * id, comment id and current text come from the intent, and the text field is prefilled with that
 * text. Every edit invalidates the options menu, so the save item is enabled only while the text
 * has non-blank content. Saving sends the ids and new text in a bundle to updateComment and closes
 * the screen.
 */
package com.renmenix.findery.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.UIUtils;

public class EditCommentActivity extends ChildActivity {
    public static String EXTRA_NOTE_ID = "com.renmenix.findery.extras.EditCommentActivity.note_id";
    public static String EXTRA_COMMENT_ID = "com.renmenix.findery.extras.EditCommentActivity.comment_id";
    public static String EXTRA_COMMENT = "com.renmenix.findery.extras.EditCommentActivity.comment";

    private TextView mCommentText;
    private long mNoteId;
    private long mCommentId;
    private String mComment;
    private ApiServiceClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        // Unless all three extras are present, none is read, leaving both ids at 0 and the comment
        // null; setText then shows an empty field.
        if(getIntent().hasExtra(EXTRA_COMMENT) &&
                getIntent().hasExtra(EXTRA_COMMENT_ID) &&
                getIntent().hasExtra(EXTRA_NOTE_ID)) {
            mNoteId = getIntent().getLongExtra(EXTRA_NOTE_ID, -1);
            mCommentId = getIntent().getLongExtra(EXTRA_COMMENT_ID, -1);
            mComment = getIntent().getStringExtra(EXTRA_COMMENT);
        }

        mClient = new ApiServiceClient(this);

        mCommentText = UIUtils.findViewById(this, R.id.comment_text);
        mCommentText.setText(mComment);

        // Watch for changes
        mCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilding the menu makes onPrepareOptionsMenu run again, so the save item
                // tracks the current text.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_comment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_save);
        // Trimmed length makes whitespace-only text, such as three spaces, count as 0, which keeps
        // save disabled.
        item.setEnabled(TextUtils.getTrimmedLength(mCommentText.getText()) > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                String commentText = mCommentText.getText().toString();
                // The check is repeated at save time. Blank text is ignored, but the item is still
                // reported as handled and the screen stays open.
                if(!TextUtils.isEmpty(commentText.trim())) {
                    // Save the comment and go back
                    Bundle bundle = new Bundle();
                    bundle.putLong("com.renmenix.findery.extras.API.note", mNoteId);
                    bundle.putLong("com.renmenix.findery.extras.API.comment", mCommentId);
                    bundle.putString("comments_comment", commentText);
                    // The screen finishes right after this call without waiting for any result
                    // from the client.
                    mClient.updateComment(mNoteId, bundle);
                    finish();

                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
