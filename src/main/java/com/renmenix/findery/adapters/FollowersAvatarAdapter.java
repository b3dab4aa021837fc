/*
 * Binds follower rows from a cursor into avatar-only items for the compact followers row. newView
 * inflates each item and caches its ImageView in a ViewHolder tag. bindView resets that image to
 * the default small avatar, then loads the follower's avatar URI from FollowersCursor at the
 * discovery avatar size through AdapterViewHelper.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.FollowersCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * Adapter for showing data in the mini followers row.
 */
public class FollowersAvatarAdapter extends CursorAdapter {
    private final AdapterViewHelper mHelper;
    private final FollowersCursor mFollowersCursor;

    public FollowersAvatarAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
        mFollowersCursor = FollowersCursor.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View v = mHelper.newView(R.layout.item_author_avatar, viewGroup);
        // A holder is attached only when inflation returned a view; bindView expects this tag to
        // be present.
        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.avatar = (ImageView) UIUtils.findViewById(v, R.id.image_item_authors_avatar);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        // Resetting first stops a recycled item from showing the previous follower's avatar before
        // the new one is loaded.
        vh.avatar.setImageResource(R.drawable.avatar_small);
        mHelper.loadAvatarImage(
                vh.avatar, mFollowersCursor.getAvatarUri(cursor), R.dimen.discovery_avatar_size);
    }

    private static class ViewHolder {
        ImageView avatar;
    }
}
