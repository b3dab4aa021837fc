/*
 * Joins the rows of several cursors into one cursor. The count is the sum of the non-null cursors'
 * counts, and each move finds the cursor that holds the requested position and moves it to the
 * matching local offset. Column reads go to mCursor, the cursor chosen by the last move, so the
 * cursors are expected to share one column layout. Null entries are skipped everywhere, and
 * observers are registered on every non-null cursor so a change in any of them reaches this
 * cursor's listeners.
 */
package com.renmenix.findery.content.cursors;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * Presents several cursors as one, in order. Subclasses may change how positions map to the
 * cursors by overriding onMove and setting mCursor, the cursor whose current row is read.
 * Closing it leaves the given cursors open: their loaders own them.
 */
public class MergeCursor extends AbstractCursor {
    /**
     * Starts as the first non-null cursor so column names are available before any move, and
     * becomes null after a move past the last row.
     */
    protected Cursor mCursor;
    private final Cursor[] mCursors;

    public MergeCursor(Cursor[] cursors) {
        mCursors = cursors;
        for (Cursor c : mCursors) {
            if (c != null) {
                mCursor = c;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Cursor c : mCursors) {
            if (c != null) count += c.getCount();
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        mCursor = null;
        // Example: with counts 3 and 5 and newPosition 4, the first cursor covers 0 to 2, start
        // becomes 3, and the second cursor is moved to 4 - 3 = 1.
        int start = 0;
        for (Cursor c : mCursors) {
            if (c == null) continue;
            if (newPosition < start + c.getCount()) {
                mCursor = c;
                return c.moveToPosition(newPosition - start);
            }
            start += c.getCount();
        }
        // No cursor holds the position, so mCursor stays null and the move reports failure.
        return false;
    }

    @Override
    public String[] getColumnNames() {
        // Falls back to the first non-null cursor, and to no columns at all when every entry is
        // null.
        if (mCursor != null) return mCursor.getColumnNames();
        for (Cursor c : mCursors) {
            if (c != null) return c.getColumnNames();
        }
        return new String[0];
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor c : mCursors) {
            if (c != null) c.unregisterDataSetObserver(observer);
        }
    }
}
