/*
 * Fills list rows describing notemaps from a cursor. newView inflates the given layout through the
 * helper and caches its child views in a holder stored as the view's tag. bindView reads that
 * holder back and sets the title, author, note count and cover from the current row. The author
 * line is hidden only when the row's author id equals the owner id and isMinimalistic returns
 * true, which it never does in this class, so only a subclass that overrides it can turn hiding
 * on.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.ui.cursor.UserNotemapsRelationshipCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * Notemaps adapter.
 */
public class NotemapsAdapter extends CursorAdapter {
    private static final String TAG = "NotemapsAdapter";

    private final AdapterViewHelper mHelper;
    private int mLayoutResId;

    protected final Context mContext;
    protected long mNotemapsOwnerApiId;

    protected ViewSwitcher mViewSwitcher;

    protected final NotemapCursor mNotemapCursor;
    protected final AuthorCursor mAuthorCursor;
    protected final UserNotemapsRelationshipCursor mRelationshipsCursor;


    /**
     * Leaves mNotemapsOwnerApiId at 0, so with this constructor the owner check compares author
     * ids against 0.
     */
    public NotemapsAdapter(Context context, Cursor c, int layoutResId, boolean hasContextualMenu) {
        super(context, c);
        mContext = context;
        mLayoutResId = layoutResId;

        mHelper = new AdapterViewHelper(context);
        mNotemapCursor = NotemapCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mRelationshipsCursor = UserNotemapsRelationshipCursor.getInstance();
    }

    public NotemapsAdapter(Context context, Cursor c, int layoutResId, boolean hasContextualMenu, long notemapsOwnerApiId) {
        this(context, c, layoutResId, hasContextualMenu);
        this.mNotemapsOwnerApiId =  notemapsOwnerApiId;
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // If the helper returns null, no holder is attached and null is returned as the row view.
        View v = mHelper.newView(mLayoutResId, viewGroup);

        if (v != null) {
            NotemapsAdapter.ViewHolder vh = new NotemapsAdapter.ViewHolder();
            vh.title = (TextView) UIUtils.findViewById(v, R.id.label_item_notemaps_title);
            vh.author = (TextView) UIUtils.findViewById(v, R.id.label_item_notemaps_author);
            vh.count = (TextView) UIUtils.findViewById(v, R.id.label_item_notemaps_count);
            vh.cover = (ImageView) UIUtils.findViewById(v, R.id.image_item_cover);
            vh.actionFollow = (ImageButton) UIUtils.findViewById(v, R.id.action_follow);
            vh.actionShare = (ImageButton) UIUtils.findViewById(v, R.id.action_share);
            // bindView depends on this tag to reach the cached child views without searching
            // again.
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NotemapsAdapter.ViewHolder vh = (NotemapsAdapter.ViewHolder) view.getTag();
        setTitle(vh.title, cursor);
        setAuthor(context, vh.author, cursor);
        setCount(context, vh.count, cursor);
        setCoverImage(vh.cover, cursor);

    }

    protected void setTitle(TextView v, Cursor cursor) {
        v.setText(mNotemapCursor.getTitle(cursor));
    }

    protected void setAuthor(Context ctx, TextView v, Cursor cursor) {
        // If minimalistic and the notemap belongs to the notemaps owner, hide the author
        if ((mAuthorCursor.getId(cursor) == mNotemapsOwnerApiId) && isMinimalistic()) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            mHelper.setAuthorText(v, mAuthorCursor.getUserName(cursor));
        }
    }

    protected void setCount(Context ctx, TextView v, Cursor cursor) {
        mHelper.setNoteCount(ctx, v, mNotemapCursor.getNoteCount(cursor));
    }

    /**
     * Resets to the placeholder first so a recycled row does not show the previous notemap's cover
     * while the new image loads.
     */
    protected void setCoverImage(ImageView v, Cursor cursor) {
        // Reset to the placeholder before loading
        v.setImageResource(R.drawable.placeholder_map_noimage);

        // Set image
        mHelper.loadNotemapCoverImage(v, mNotemapCursor.getImageUri(cursor));
    }

    /**
     * Hook for subclasses that always returns false here, so the author label is always shown.
     */
    protected boolean isMinimalistic() {
        return false;
    }

    protected static class ViewHolder {
        TextView title;
        TextView author;
        TextView count;
        ImageView cover;

        ImageButton actionFollow;
        ImageButton actionShare;

    }
}
