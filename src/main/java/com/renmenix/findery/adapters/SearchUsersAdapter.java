/*
 * Shows user search results, each row with an avatar, username, name and a follow/following button
 * pair of which only one is visible. getView writes three keyed tags onto both buttons: the user's
 * id, the partner button and the row position. A tap flips the pair and sets the row's isFollowing
 * flag at once. It then asks CurrentUser for a token and, once one is available, sends the follow
 * or unfollow call through ApiServiceClient.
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
import com.renmenix.findery.ui.SearchUser;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

/**
 * List adapter for user search results.
 */
public class SearchUsersAdapter extends BaseAdapter implements ListAdapter {

	/** Context used to acquire the current user's token. */
	private Context mContext;

	/** Service client for background follow actions. */
	protected ApiServiceClient mClient;

	/** Helper for new item construction and image cache access, */
	private final AdapterViewHelper mHelper;

	/** The saved list to load search result data from. */
	private ArrayList<SearchUser> mSearchUsers;

	/** Creates the adapter for the given context. */
	public SearchUsersAdapter(Context context) {
		// Starts empty so getCount works before any results are set.
		mSearchUsers = Lists.newArrayList();
		mContext = context;
		mHelper = new AdapterViewHelper(context);
		mClient = new ApiServiceClient(context);
	}



	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return mSearchUsers.size();
	}


	/** {@inheritDoc} */
	@Override
	public SearchUser getItem(int position) {
		return mSearchUsers.get(position);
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

		// Only freshly inflated rows look up their children and attach the shared listener;
		// recycled rows reuse the cached holder.
		if (convertView == null) {
			convertView = mHelper.newView(R.layout.item_search_friends_result, parent);
			vh = new ViewHolder();

			vh.avatar = (ImageView) UIUtils.findViewById(convertView, R.id.image_item_search_user_avatar);
			vh.username = (TextView) UIUtils.findViewById(convertView, R.id.label_item_search_user_username);
			vh.name = (TextView) UIUtils.findViewById(convertView, R.id.label_item_search_user_name);
			vh.follow = (ImageView) UIUtils.findViewById(convertView, R.id.button_item_search_user_follow);
			vh.follow.setOnClickListener(mOnButtonClickListener);
			vh.following = (ImageView) UIUtils.findViewById(convertView, R.id.button_item_search_user_following);
			vh.following.setOnClickListener(mOnButtonClickListener);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final SearchUser user = getItem(position);

		mHelper.loadAvatarImage(vh.avatar, user.avatar, R.dimen.avatar_size);
		UIUtils.setText(vh.username, user.username);
		UIUtils.setText(vh.name, user.name);

		// Button visibility is recomputed on every bind because recycled rows carry the previous
		// user's state, and INVISIBLE keeps the hidden button's layout space. A signed-out viewer
		// sees the follow button disabled.
		if (user.isFollowing) {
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

		// Tags are keyed by resource ids so the three values share one view. They are rewritten on
		// every bind because a recycled button may now belong to another position.
		vh.follow.setTag(R.integer.search_friends_id_tag, user.apiId);
		vh.follow.setTag(R.integer.search_friends_view_tag, vh.following);
		vh.follow.setTag(R.integer.search_friends_position_tag, position);
		vh.following.setTag(R.integer.search_friends_id_tag, user.apiId);
		vh.following.setTag(R.integer.search_friends_view_tag, vh.follow);
		vh.following.setTag(R.integer.search_friends_position_tag, position);

		return convertView;
	}


	/** Sets the object list for the adapter class. */
	public void setSearchUsers(ArrayList<SearchUser> list) {
		// Null becomes an empty list; any other list is kept by reference.
		mSearchUsers = (list == null) ? new ArrayList<SearchUser>() : list;
		notifyDataSetChanged();
	}


	/**
	 * Empties the held list object itself, so a list passed to setSearchUsers is emptied as well.
	 */
	public void clearUsers() {
		mSearchUsers.clear();
		notifyDataSetChanged();
	}


	/**
	 * Dispatches by view id; both buttons of every row share this listener.
	 */
	private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.button_item_search_user_follow:
					handleFollow(view);
					break;
				case R.id.button_item_search_user_following:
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
		final long id = (long) v.getTag(R.integer.search_friends_id_tag);
		final View following = (View) v.getTag(R.integer.search_friends_view_tag);
		// The UI and the model flag change before any token is obtained, so the row shows the new
		// state immediately and a later rebind keeps it.
		v.setVisibility(View.INVISIBLE);
		following.setVisibility(View.VISIBLE);
		getItem((int)v.getTag(R.integer.search_friends_position_tag)).isFollowing = true;
		CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				// Skips the request when the chosen user is the current user.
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
		final long id = (long) v.getTag(R.integer.search_friends_id_tag);
		final View follow = (View) v.getTag(R.integer.search_friends_view_tag);
		v.setVisibility(View.INVISIBLE);
		follow.setVisibility(View.VISIBLE);
		final SearchUser user = getItem((int)v.getTag(R.integer.search_friends_position_tag));
		user.isFollowing = false;
		CurrentUser.acquireTokenInteractivelyForCurrent(mContext, new CurrentUser.IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				// The unfollow call takes both the target id and the current user's id passed to
				// the callback.
				mClient.unfollow(id, apiId);
			}
		});
	}


	/** Static view holder class for better view load performance. */
	private static class ViewHolder {
		ImageView avatar, follow, following;
		TextView username, name;
	}
}
