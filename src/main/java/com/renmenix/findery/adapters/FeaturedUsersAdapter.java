/*
 * Lists featured users with an avatar, a name, a description and a follow/following button pair,
 * backed by an in-memory list that setFeaturedUsers replaces. getView recycles rows through a
 * ViewHolder tag. It also stores on both buttons the user's API id, the row position and the
 * opposite button, so one shared click listener can act without finding the row. A press swaps the
 * visible button and flips the item's isFollowing flag straight away. Only afterwards does it ask
 * CurrentUser for a token interactively, making the follow or unfollow call through
 * ApiServiceClient in the callback.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.FeaturedUser;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

public class FeaturedUsersAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Starts empty, so getCount is 0 until setFeaturedUsers is called.
     */
    private ArrayList<FeaturedUser> mFeaturedUsers = Lists.newArrayList();
    protected ApiServiceClient mClient;
    private Context mContext;
    private final AdapterViewHelper mHelper;

    /**
     * One listener shared by all rows tells the buttons apart by view id; clicks from any other id
     * are ignored.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_item_featured_user_follow:
                    handleFollow(view);
                    break;
                case R.id.button_item_featured_user_following:
                    handleFollowing(view);
                    break;
            }
        }
    };

    public FeaturedUsersAdapter(Context context) {
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mClient = new ApiServiceClient(context);
    }

    @Override
    public int getCount() {
        return mFeaturedUsers.size();
    }

    @Override
    public FeaturedUser getItem(int position) {
        return mFeaturedUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay tied to a user once setFeaturedUsers
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = mHelper.newView(R.layout.item_featured_user, parent);

            vh = new ViewHolder();
            vh.avatar = (ImageView) UIUtils.findViewById(convertView, R.id.image_item_featured_user_avatar);
            vh.name = (TextView) UIUtils.findViewById(convertView, R.id.label_item_featured_username);
            vh.description = (TextView) UIUtils.findViewById(convertView, R.id.label_item_featured_user_description);
            vh.follow = (ImageView) UIUtils.findViewById(convertView, R.id.button_item_featured_user_follow);
            vh.follow.setOnClickListener(mOnButtonClickListener);
            vh.following = (ImageView) UIUtils.findViewById(convertView, R.id.button_item_featured_user_following);
            vh.following.setOnClickListener(mOnButtonClickListener);
            convertView.setTag(vh);
        }
        else {
            vh = (ViewHolder) convertView.getTag();
        }

        final FeaturedUser user = getItem(position);
        mHelper.loadAvatarImage(vh.avatar, user.avatar, R.dimen.avatar_size);
        UIUtils.setText(vh.name, user.username);
        UIUtils.setText(vh.description, user.description);
        // Exactly one of the two buttons is visible for each row, chosen from the item's
        // isFollowing flag.
        if (user.isFollowing) {
            vh.follow.setVisibility(View.INVISIBLE);
            vh.following.setVisibility(View.VISIBLE);
        } else {
            vh.follow.setVisibility(View.VISIBLE);

            // Only the follow button depends on sign-in; the following button is never disabled
            // here.
            if (CurrentUser.signedIn()) {
                vh.follow.setEnabled(true);
            } else {
                vh.follow.setEnabled(false);
            }
            vh.following.setVisibility(View.INVISIBLE);
        }

        // Set on every bind because recycled buttons still carry the previous position's tags;
        // each button points at its sibling so the handler can reveal it.
        vh.follow.setTag(R.integer.add_friends_id_tag, user.apiId);
        vh.follow.setTag(R.integer.add_friends_view_tag, vh.following);
        vh.follow.setTag(R.integer.add_friends_position_tag, position);
        vh.following.setTag(R.integer.add_friends_id_tag, user.apiId);
        vh.following.setTag(R.integer.add_friends_view_tag, vh.follow);
        vh.following.setTag(R.integer.add_friends_position_tag, position);

        return convertView;
    }

    /**
     * Helper to set featured users data for this adapter; implies notifyDataSetChanged().
     *
     * @param featuredUsers User data; if null or empty, will result in an empty adapter.
     */
    public void setFeaturedUsers(ArrayList<FeaturedUser> featuredUsers) {
        // A null argument becomes an empty list; a non-null list is stored by reference, so the
        // handlers' isFollowing changes land in the caller's FeaturedUser objects.
        mFeaturedUsers = featuredUsers == null ? new ArrayList<FeaturedUser>() : featuredUsers;
        notifyDataSetChanged();
    }

    private void handleFollow(View v) {
        final long id = (long) v.getTag(R.integer.add_friends_id_tag);
        final View following = (View) v.getTag(R.integer.add_friends_view_tag);

        v.setVisibility(View.INVISIBLE);
        following.setVisibility(View.VISIBLE);
        // The flag is stored on the item so that a later rebind of this position still shows the
        // following button.
        getItem((Integer) v.getTag(R.integer.add_friends_position_tag)).isFollowing = true;

        CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
            @Override
            public void active(long apiId, String token) {
                // No follow request is sent when the chosen user is the current user, though the
                // button state has already changed.
                if (!CurrentUser.isCurrent(id)) {
                    mClient.follow(id);
                }
            }
        });
    }

    private void handleFollowing(View v) {
        final long id = (long) v.getTag(R.integer.add_friends_id_tag);
        final View follow = (View) v.getTag(R.integer.add_friends_view_tag);

        v.setVisibility(View.INVISIBLE);
        follow.setVisibility(View.VISIBLE);
        FeaturedUser user = getItem((Integer) v.getTag(R.integer.add_friends_position_tag));
        user.isFollowing = false;

        CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
            @Override
            public void active(long apiId, String token) {
                // Unlike follow, unfollow also passes the current user's API id taken from the
                // token callback.
                mClient.unfollow(id, apiId);
            }
        });
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView description;
        ImageView follow;
        ImageView following;
    }
}
