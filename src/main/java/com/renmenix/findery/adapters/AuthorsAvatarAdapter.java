package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * Adapter for avatar image and emblem overlay for user information.
 */
public class AuthorsAvatarAdapter extends CursorAdapter {

    /**
     * Protected so the small subclass can inflate its own layout and reuse the same cursor
     * accessor.
     */
    protected final AdapterViewHelper mHelper;
    protected final AuthorCursor mAuthorCursor;

    protected static class ViewHolder {
        ImageView avatar;
        ImageView emblem;
    }

    /**
     * Constructor for AuthorsAvatarAdapter.
     *
     * @param context context
     * @param c       cursor to populate the adapter with
     */
    public AuthorsAvatarAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
        // Uses a shared AuthorCursor accessor instead of creating one per adapter.
        mAuthorCursor = AuthorCursor.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // new view, new holder
        View v = mHelper.newView(R.layout.part_profile_avatar_with_emblem, viewGroup);

        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.avatar = UIUtils.findViewById(v, R.id.image_part_avatar_emblem_avatar);
            vh.emblem = UIUtils.findViewById(v, R.id.image_part_avatar_emblem_emblem);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // create view holder
        ViewHolder vh = (ViewHolder) view.getTag();

        //default avatar image
        vh.avatar.setImageResource(R.drawable.avatar_small);

        mHelper.loadAvatarImage(vh.avatar, mAuthorCursor.getAvatarUri(cursor),
                                                                R.dimen.discovery_avatar_size);

        // The visibility is set on every bind so the emblem state from a recycled row never
        // carries over.
        vh.emblem.setVisibility(isEmblemVisible(cursor) ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells whether the emblem overlay is shown for the current row; subclasses may override.
     *
     * @param cr cursor through which status is looked up
     * @return true to show the emblem, false otherwise
     */
    protected boolean isEmblemVisible(Cursor cr) {
        // The base adapter never shows the emblem; a subclass overrides this to turn it on from
        // cursor data.
        return false;
    }
}
