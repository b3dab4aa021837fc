package com.renmenix.findery.adapters;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorPagerAdapter extends ViewPagerAdapter
{
    protected Cursor mCursor;

    public abstract View newView(Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Cursor cursor);

    /**
     * The shared cursor is positioned before each delegation, so subclasses read the row at the
     * current position. These calls expect a non-null cursor, even though getCount allows null.
     */
    @Override
    public View newView(int position, ViewGroup parent)
    {
        mCursor.moveToPosition(position);
        return newView(mCursor, parent);
    }

    @Override
    public void bindView(int position, View view)
    {
        mCursor.moveToPosition(position);
        bindView(view, mCursor);
    }

    @Override
    public int getCount()
    {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    /**
     * This returns the shared cursor, not a copy. Any later move on it changes what the caller
     * sees.
     */
    public Cursor getItem(int position)
    {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  The returned old Cursor
     * is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance as the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor)
    {
        final Cursor result;
        // Passing the same cursor again does nothing and returns null, so the caller must not
        // close it.
        if (newCursor == mCursor)
        {
            result = null;
        }
        else
        {
            result = mCursor;
            mCursor = newCursor;
            notifyDataSetChanged();
        }

        return result;
    }
}
