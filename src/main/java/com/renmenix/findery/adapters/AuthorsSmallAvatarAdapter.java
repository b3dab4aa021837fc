package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.UIUtils;

/**
 * Adapter for small avatar image and emblem overlay for user information.  The emblem is
 * never shown.
 */
public class AuthorsSmallAvatarAdapter extends AuthorsAvatarAdapter {

    /**
     * Constructor for AuthorsSmallAvatarAdapter.
     *
     * @param context context
     * @param c       cursor to populate the adapter with
     */
    public AuthorsSmallAvatarAdapter(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * This repeats the base return value to state that small avatars never show the emblem,
     * whatever the base later does.
     */
    @Override
    protected boolean isEmblemVisible(Cursor cr) {
        return false;
    }

    /**
     * Same holder setup as the base class, but with the small layout; the view ids have to match
     * that layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // new view, new holder
        View v = mHelper.newView(R.layout.part_profile_avatar_with_emblem_small, viewGroup);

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

        // Unlike the base class, no default avatar is set first, so a recycled row keeps its
        // previous image until the load replaces it.
        mHelper.loadAvatarImage(vh.avatar, mAuthorCursor.getAvatarUri(cursor),
                                                                R.dimen.avatar_size);

        vh.emblem.setVisibility(isEmblemVisible(cursor) ? View.VISIBLE : View.GONE);
    }
}
