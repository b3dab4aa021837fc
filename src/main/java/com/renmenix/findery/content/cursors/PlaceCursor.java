/*
 * Reads place rows from a Cursor (id, name, address, coordinates, neighborhood and city) through
 * one stateless shared instance. Each getter reads the row the Cursor is on.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class PlaceCursor extends ObjectCursor
{
	private static final PlaceCursor INSTANCE = new PlaceCursor();

	public static PlaceCursor getInstance()
	{ return INSTANCE; }

	protected PlaceCursor()
	{ }

	/**
	 * The id is read as a long, unlike TagsCursor, which reads its id as a String.
	 */
	public long getId(Cursor cursor)
	{ return getLong(cursor, "places_id"); }

	public String getName(Cursor cursor)
	{ return getString(cursor, "places_name"); }

	/**
	 * Returned unchanged; no HTML entities are decoded here, unlike the note and notemap titles.
	 */
	public String getAddress(Cursor cursor)
	{ return getString(cursor, "places_address"); }

    public double getLatitude(Cursor cursor)
    { return getDouble(cursor, "places_latitude"); }

    public double getLongitude(Cursor cursor)
    { return getDouble(cursor, "places_longitude"); }

    public String getNeighborhood(Cursor cursor)
    { return getString(cursor, "places_neighborhood"); }

    public String getCity(Cursor cursor)
    { return getString(cursor, "places_city"); }
}
