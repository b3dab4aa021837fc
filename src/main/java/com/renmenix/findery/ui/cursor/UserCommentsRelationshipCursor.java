/*
 * Shared singleton that reads one boolean column, user_cs_relationships_is_favorited, from the
 * current row of any Cursor passed in; it holds no per-cursor state, so one instance serves all
 * callers.
 */
package com.renmenix.findery.ui.cursor;

import android.database.Cursor;

import com.renmenix.findery.content.cursors.ObjectCursor;

public final class UserCommentsRelationshipCursor extends ObjectCursor {
	private static final UserCommentsRelationshipCursor INSTANCE = new UserCommentsRelationshipCursor();

	public static UserCommentsRelationshipCursor getInstance() {
		return INSTANCE;
	}

	protected UserCommentsRelationshipCursor() {
		super();
	}

	public boolean getIsFavorited(Cursor cursor) {
		return getBool(cursor, "user_cs_relationships_is_favorited");
	}
}
