/*
 * Reads note-point rows from a Cursor as an id and a coordinate pair, through one stateless shared
 * instance.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class NotePointCursor extends ObjectCursor
{
	private static final NotePointCursor INSTANCE = new NotePointCursor();

	public static NotePointCursor getInstance()
	{ return INSTANCE; }

	protected NotePointCursor()
	{ }

	/**
	 * Returns the latitude of the current row only, so the Cursor must already be on the wanted
	 * row.
	 */
	public double getLatitude(Cursor cursor)
	{ return getDouble(cursor, "notepoints_latitude"); }

	public double getLongitude(Cursor cursor)
	{ return getDouble(cursor, "notepoints_longitude"); }

    public long getId(Cursor cursor)
    { return getLong(cursor, "notepoints_id"); }
}
