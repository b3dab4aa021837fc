package com.renmenix.findery.adapters;

import android.net.Uri;

/**
 * This is the class for social account friends.
 */
public class SocialAccountFriend {

	/** The user's avatar image address. */
	public Uri avatar;

	/** The user's api id. */
	public Long apiId;

	/** The user's api username. */
	public String username;

	/** The user's email address. */
	public String email;

	/** Whether or not this friend is being followed by the current user. */
	public boolean isFollowing;

}
