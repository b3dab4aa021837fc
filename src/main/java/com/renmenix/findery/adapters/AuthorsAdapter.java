/*
 * Builds member list rows: newView inflates the layout the caller chose and caches its four child
 * views in a holder, and bindView fills them from the current cursor row. Each field is read
 * through the supplied AuthorListItem and then formatted by AdapterViewHelper, so the same adapter
 * serves any cursor shape that the AuthorListItem understands.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.AuthorListItem;
import com.renmenix.findery.utils.UIUtils;

/**
 * Cursor-based together with a supporting AuthorListItem implementation, used to populate
 * lists of members.
 */
public class AuthorsAdapter extends CursorAdapter {
    /**
     * Protected so subclasses can read fields through the same extractor.
     */
    protected final AuthorListItem mAuthorListItem;
    private final AdapterViewHelper mHelper;
    private int mLayoutResId;

    /**
     * Constructor for AuthorsAdapter.
     *
     * @param context        context
     * @param authorListItem relevant AuthorListItem implementation
     * @param layoutResId    resource ID to inflate the view
     */
    public AuthorsAdapter(Context context, AuthorListItem authorListItem, int layoutResId) {
        // Starts with a null cursor, so the list is empty until a cursor is swapped in.
        super(context, null);
        // The layout must contain the four ids newView looks up, or the holder fields stay unset
        // and binding fails.
        mLayoutResId = layoutResId;
        mHelper = new AdapterViewHelper(context);
        mAuthorListItem = authorListItem;
    }

    /**
     * Lookups happen once per inflated row; recycled rows reuse the holder through the view tag.
     */
    protected static class ViewHolder {
        TextView username;
        TextView name;
        View address;
        ImageView avatar;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // new view, new holder
        View v = mHelper.newView(mLayoutResId, viewGroup);
        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.username = UIUtils.findViewById(v, R.id.label_author_username);
            vh.name = UIUtils.findViewById(v, R.id.label_author_name);
            vh.address = UIUtils.findViewById(v, R.id.container_part_address);
            vh.avatar = UIUtils.findViewById(v, R.id.image_avatar);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // create view holder
        ViewHolder vh = (ViewHolder) view.getTag();

        // populate views
        setUserName(vh.username, cursor);
        // The real name is hidden with GONE when empty, and the hometown is made INVISIBLE when
        // empty.
        setName(vh.name, cursor);
        setAddress(vh.address, cursor);
        setAvatarImage(vh.avatar, cursor);
    }

    /**
     * These setters are protected hooks, so a subclass can change one field without rewriting
     * bindView.
     */
    protected void setUserName(TextView v, Cursor cursor) {
        UIUtils.setText(v, mAuthorListItem.getUserName(cursor));
    }

    protected void setName(TextView v, Cursor cursor) {
        mHelper.setRealNameWithVisibility(v, mAuthorListItem.getName(cursor));
    }

    protected void setAddress(View v, Cursor cursor) {
        mHelper.setLocationText(v, mAuthorListItem.getHomeTown(cursor));
    }

    /**
     * The avatar is sized by the search_members_avatar_size dimension rather than the general
     * avatar size.
     */
    protected void setAvatarImage(ImageView v, Cursor cursor) {
        mHelper.loadAvatarImage(v, mAuthorListItem.getAvatarUri(cursor),
                                                            R.dimen.search_members_avatar_size);
    }
}
