/*
 * Reads the current user's relationship to a note from a Cursor row as boolean flags, through one
 * stateless shared instance.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class UserNotesRelationshipCursor extends ObjectCursor
{
	private static final UserNotesRelationshipCursor INSTANCE = new UserNotesRelationshipCursor();

	public static UserNotesRelationshipCursor getInstance()
	{ return INSTANCE; }

	protected UserNotesRelationshipCursor()
	{ }

	/**
	 * The column name must match the query's column exactly as written.
	 */
	public boolean getCanComment(Cursor cursor)
	{ return getBool(cursor, "user_notes_relationships_can_commennt");  }

	public boolean getCanFavorite(Cursor cursor)
	{ return getBool(cursor, "user_notes_relationships_can_favorite"); }

	public boolean getIsFavorited(Cursor cursor)
	{ return getBool(cursor, "user_notes_relationships_is_favorited"); }

	/**
	 * getIsFound and getIsUnfound read separate columns, and each uses getBool, so any positive
	 * value is true.
	 */
	public boolean getIsFound(Cursor cursor)
	{ return getBool(cursor, "user_notes_relationships_is_found");  }

	public boolean getIsUnfound(Cursor cursor)
	{ return getBool(cursor, "user_notes_relationships_is_unfound");  }
}
