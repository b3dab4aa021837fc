/*
 * Merges two cursors into one list in which every fourth position (3, 7, 11, and so on) comes from
 * the second cursor and the rest come from the first. When either cursor runs out, the other fills
 * the remaining positions in order. With first count 6 and second count 2, positions 0-2 read
 * first rows 0-2, position 3 reads second row 0, positions 4-6 read first rows 3-5, and position 7
 * reads second row 1.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public class PagerCursor extends MergeCursor
{
	private Cursor mFirstCursor;
	private Cursor mSecondCursor;
	
	public PagerCursor(Cursor cursor1, Cursor cursor2)
	{
		super(new Cursor[] {cursor1, cursor2});
		mFirstCursor = cursor1;
		mSecondCursor = cursor2;
	}
	
	@Override
	public boolean onMove(int oldPosition, int newPosition) 
	{
		boolean rv = false;
		mCursor = null;
		
		// Without a first cursor, no cursor is selected and the move fails.
		if (mFirstCursor == null)
			return rv;
		if (mSecondCursor == null)
		{
			// With no second cursor, the superclass's plain merge handles the move.
			rv = super.onMove(oldPosition, newPosition);
		}
		else if (newPosition > mFirstCursor.getCount() + mSecondCursor.getCount())
			return rv;
		else if ((newPosition + 1) / 4 > mSecondCursor.getCount())
		{
			// second cursor used up in the interleaving: fill with the remaining rows
			int moveTo = newPosition - mSecondCursor.getCount();
			// For example, with first count 10 and second count 1, position 7 gives 7 - 1 = 6 and
			// reads first row 6, right after row 5 at position 6.
			if (moveTo < mFirstCursor.getCount())
			{
				mCursor = mFirstCursor;
				rv = mCursor.moveToPosition(moveTo);
			}
			else
			{
				mCursor = mSecondCursor;
				rv = mCursor.moveToPosition(newPosition - mFirstCursor.getCount());
			}
		}
		else if (newPosition % 4 == 3)
		{
			// every fourth row comes from the second cursor
			int moveTo = newPosition / 4;
			if (moveTo < mSecondCursor.getCount())
			{
				mCursor = mSecondCursor;
				// Once the first cursor has run out, the second continues at an offset past it.
				// For example, with first count 2, position 3 reads second row 3 - 2 = 1.
				if (newPosition - moveTo <= mFirstCursor.getCount())
					rv = mCursor.moveToPosition(moveTo);
				else
					rv = mCursor.moveToPosition(newPosition - mFirstCursor.getCount());
			}
		}
		else
		{
			// Subtracts the second-cursor rows placed before this position. For example, position
			// 5 reads first row 5 - 1 = 4.
			int moveTo = newPosition - newPosition / 4;
			if (moveTo < mFirstCursor.getCount())
			{
				mCursor = mFirstCursor;
				rv = mCursor.moveToPosition(moveTo);
			}
			else
			{
				// After the first cursor runs out, its later positions read the second cursor at
				// newPosition minus the first cursor's count.
				mCursor = mSecondCursor;
				rv = mCursor.moveToPosition(newPosition - mFirstCursor.getCount());
			}
		}
		return rv;
	}
}
