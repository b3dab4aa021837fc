/*
 * Reads the current user's relationship to an author from a Cursor row as boolean flags, through
 * one stateless shared instance.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class UserAuthorsRelationshipCursor extends ObjectCursor
{
	private static final UserAuthorsRelationshipCursor INSTANCE = new UserAuthorsRelationshipCursor();

	public static UserAuthorsRelationshipCursor getInstance()
	{ return INSTANCE; }

	protected UserAuthorsRelationshipCursor()
	{ }

	/**
	 * Each flag uses getBool, so any positive stored value is true, and zero or a negative value
	 * is false.
	 */
	public boolean getIsCurrentUser(Cursor cursor)
	{ return getBool(cursor, "user_authors_relationships_is_current_user"); }

	public boolean getIsBlocked(Cursor cursor)
	{ return getBool(cursor, "user_authors_relationships_is_blocked"); }

	/**
	 * This flag and getIsBlocked read separate columns, so both can be true on one row.
	 */
	public boolean getIsBlocking(Cursor cursor)
	{ return getBool(cursor, "user_authors_relationships_is_blocking"); }

	public boolean getIsFollowing(Cursor cursor)
	{ return getBool(cursor, "user_authors_relationships_is_following"); }

	public boolean getIsFollowed(Cursor cursor)
	{ return getBool(cursor, "user_authors_relationships_is_followed"); }

}
