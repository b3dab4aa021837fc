/*
 * Lists friends found through a social account, each row with an avatar, a username and a
 * follow/following button pair of which only one is shown. Both buttons carry three keyed tags
 * from getView: the friend's id, the other button and the row position. A tap swaps the pair and
 * updates the friend's isFollowing flag straight away. Then, after CurrentUser supplies a token,
 * it sends the follow or unfollow call through ApiServiceClient.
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
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

/**
 * List adapter for social account friends.
 */
public class SocialFriendsAdapter extends BaseAdapter implements ListAdapter {

	/** Context used to acquire the current user's token. */
	private Context mContext;

	/** Service client for background follow actions. */
	protected ApiServiceClient mClient;

	/** Helper for new item construction and image cache access, */
	private final AdapterViewHelper mHelper;

	/** The list of social account friends shown. */
	private ArrayList<SocialAccountFriend> mFriends;

	/** Creates the adapter for the given context. */
	public SocialFriendsAdapter(Context context) {
		// An empty list keeps getCount valid before setSocialFriends is called.
		mFriends = Lists.newArrayList();
		mContext = context;
		mHelper = new AdapterViewHelper(context);
		mClient = new ApiServiceClient(context);
	}



	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return mFriends.size();
	}


	/** {@inheritDoc} */
	@Override
	public SocialAccountFriend getItem(int position) {
		return mFriends.get(position);
	}


	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		return position;
	}


	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;

		// Child lookups and listener wiring happen only when a row is first inflated.
		if (convertView == null) {
			convertView = mHelper.newView(R.layout.item_add_friends_social, parent);
			vh = new ViewHolder();

			vh.avatar = (ImageView)UIUtils.findViewById(convertView, R.id.image_item_add_friends_social_avatar);
			vh.name = (TextView)UIUtils.findViewById(convertView, R.id.label_item_add_friends_social_name);
			vh.follow = (ImageView)UIUtils.findViewById(convertView, R.id.button_item_add_friends_social_follow);
			vh.follow.setOnClickListener(mOnButtonClickListener);
			vh.following = (ImageView)UIUtils.findViewById(convertView, R.id.button_item_add_friends_social_following);
			vh.following.setOnClickListener(mOnButtonClickListener);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final SocialAccountFriend friend = getItem(position);

		mHelper.loadAvatarImage(vh.avatar, friend.avatar, R.dimen.avatar_size);
		UIUtils.setText(vh.name, friend.username);

		// Each bind resets both buttons from the friend's flag, since a recycled row still shows
		// its last friend's state. The follow button stays visible but disabled while nobody is
		// signed in.
		if (friend.isFollowing) {
			vh.follow.setVisibility(View.INVISIBLE);
			vh.following.setVisibility(View.VISIBLE);
		} else {
			vh.follow.setVisibility(View.VISIBLE);
			if (CurrentUser.signedIn()) {
				vh.follow.setEnabled(true);
			} else {
				vh.follow.setEnabled(false);
			}
			vh.following.setVisibility(View.INVISIBLE);
		}

		// Rewritten on each bind so a tap acts on the friend now at this position. The
		// partner-button tag lets a handler flip the pair without the holder.
		vh.follow.setTag(R.integer.add_friends_id_tag, friend.apiId);
		vh.follow.setTag(R.integer.add_friends_view_tag, vh.following);
		vh.follow.setTag(R.integer.add_friends_position_tag, position);
		vh.following.setTag(R.integer.add_friends_id_tag, friend.apiId);
		vh.following.setTag(R.integer.add_friends_view_tag, vh.follow);
		vh.following.setTag(R.integer.add_friends_position_tag, position);

		return convertView;
	}


	/** Sets the object list for the adapter class. */
	public void setSocialFriends(ArrayList<SocialAccountFriend> list) {
		// A null list is swapped for an empty one; otherwise the caller's list is held directly.
		mFriends = (list == null) ? new ArrayList<SocialAccountFriend>() : list;
		notifyDataSetChanged();
	}


	/**
	 * Both buttons of every row route through this one listener, chosen by view id.
	 */
	private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.button_item_add_friends_social_follow:
					handleFollow(view);
					break;
				case R.id.button_item_add_friends_social_following:
					handleFollowing(view);
					break;
			}
		}
	};


	/**
	 * Handles when the follow button is pressed.
	 *
	 * @param v The follow button view.
	 */
	private void handleFollow(View v) {
		final long id = (long) v.getTag(R.integer.add_friends_id_tag);
		final View following = (View) v.getTag(R.integer.add_friends_view_tag);
		// The row and its flag are updated first, so the change appears at once and survives a
		// rebind even before the request is sent.
		v.setVisibility(View.INVISIBLE);
		following.setVisibility(View.VISIBLE);
		getItem((int)v.getTag(R.integer.add_friends_position_tag)).isFollowing = true;
		CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				// No follow request is sent when the friend is the current user.
				if (!CurrentUser.isCurrent(id)) {
					mClient.follow(id);
				}
			}
		});
	}


	/**
	 * Handles when the following button is pressed, used to unfollow.
	 *
	 * @param v The following button view.
	 */
	private void handleFollowing(View v) {
		final long id = (long) v.getTag(R.integer.add_friends_id_tag);
		final View follow = (View) v.getTag(R.integer.add_friends_view_tag);
		v.setVisibility(View.INVISIBLE);
		follow.setVisibility(View.VISIBLE);
		final SocialAccountFriend user = getItem((int)v.getTag(R.integer.add_friends_position_tag));
		user.isFollowing = false;
		CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				// Passes the friend's id along with the current user's id from the callback.
				mClient.unfollow(id, apiId);
			}
		});
	}


	/** Static view holder class for better view load performance. */
	private static class ViewHolder {
		ImageView avatar, follow, following;
		TextView name;
	}
}
