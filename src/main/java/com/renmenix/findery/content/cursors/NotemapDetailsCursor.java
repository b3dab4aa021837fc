/*
 * Puts one header row in front of a list: position 0 reads row 0 of the first cursor, and position
 * n reads row n-1 of the second. Later rows of the first cursor are never reached.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public class NotemapDetailsCursor extends MergeCursor
{
	private Cursor mFirstCursor;
	private Cursor mSecondCursor;
	
	public NotemapDetailsCursor(Cursor cursor1, Cursor cursor2)
	{
		super(new Cursor[] {cursor1, cursor2});
		mFirstCursor = cursor1;
		mSecondCursor = cursor2;
	}
	
	@Override
	public boolean onMove(int oldPosition, int newPosition) 
	{
		boolean rv = false;
		// Cleared first so that a failed move leaves no cursor selected.
		mCursor = null;
		
		// If either cursor is missing, no position can be reached.
		if (mFirstCursor == null || mSecondCursor == null)
			return rv;
		
		// row 0 comes from the first cursor, all later rows from the second
		if (newPosition == 0)
		{
	        mCursor = mFirstCursor;
			rv = mCursor.moveToPosition(newPosition);
		}
		else
		{
			// For example, position 3 reads row 2 of the second cursor.
			int moveTo = newPosition -1;
			// A position past the end of the second cursor returns false and selects no cursor.
			if (moveTo < mSecondCursor.getCount())
			{
		        mCursor = mSecondCursor;
				rv = mCursor.moveToPosition(moveTo);
			}
		}
		
		return rv;
	}
}
