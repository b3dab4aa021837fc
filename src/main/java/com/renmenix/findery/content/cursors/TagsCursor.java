/*
 * Reads tag rows from a Cursor through one stateless shared instance.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class TagsCursor extends ObjectCursor
{

	private static final TagsCursor INSTANCE = new TagsCursor();

	public static TagsCursor getInstance()
	{ return INSTANCE; }

	protected TagsCursor()
	{ }

	public String getName(Cursor cursor)
	{ return getString(cursor, "tags_name"); }

	/**
	 * The id is returned as a String, not as a long.
	 */
	public String getId(Cursor cursor)
	{ return getString(cursor, "tags_id"); }

}
