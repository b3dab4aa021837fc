/*
 * Wraps a ContentResolver with synchronous query helpers that subclasses call with URIs from a
 * FinderyContract. Each query is read and closed inside the helper. Results reach callers only
 * through callbacks: a positioned cursor, a ContentValues copy of one row, or a start/one/finish
 * stream. The single-row helpers report "no row" through missing(), and the Function-based
 * overloads turn that into doing nothing.
 */
package com.renmenix.findery.content.resolvers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;

public class Resolver {

    /**
     * One listener type serves both kinds of lookup. The cursor helpers call apply(Cursor), the
     * value helpers call apply(ContentValues), and either kind calls missing() when there is no
     * row.
     */
    public interface IResolution {
        void apply(Cursor cr);
        void missing();
        void apply(ContentValues vals);
    }

    /**
     * The order is start, then one per row, then finish after the cursor is closed.
     */
    public interface IMany {
        void start();
        void one(ContentValues vals);
        void finish();
    }

    private final ContentResolver mResolver;
    private final FinderyContract mContract;


    public Resolver(Context ctx, FinderyContract contract) {
        mResolver = ctx.getContentResolver();
        mContract = contract;
    }

    protected FinderyContract contract() {
        return mContract;
    }


    /**
     * A missing row is silently ignored here, so func runs at most once and never with an empty
     * cursor.
     */
    protected void lookupOneCursor(Uri contentUri, String[] projection,
                              final Function<Cursor, Void> func) {
        lookupOneCursor(contentUri, projection, null, new IResolution() {
            public void apply(Cursor cr) {
                func.apply(cr);
            }
            public void apply(ContentValues vals) {}
            public void missing() {}
        });
    }

    /**
     * The cursor is closed after apply returns, so the resolution must copy anything it needs
     * during the call. A null cursor and an empty result both lead to missing().
     */
    protected void lookupOneCursor(Uri contentUri, String[] projection, String sortOrder, IResolution resolution) {
        Cursor cr = mResolver.query(contentUri, projection, null, null, sortOrder);
        if (cr != null && cr.moveToFirst()) {
            resolution.apply(cr);
            cr.close();
        }
        else {
            if (cr != null) cr.close();
            resolution.missing();
        }
    }

    /**
     * The same as lookupOneCursor, but it positions the cursor on the final row. For a one-row
     * result both give the same row.
     */
    protected void lookupLastCursor(Uri contentUri, String[] projection, String sortOrder, IResolution resolution) {
        Cursor cr = mResolver.query(contentUri, projection, null, null, sortOrder);
        if (cr != null && cr.moveToLast()) {
            resolution.apply(cr);
            cr.close();
        }
        else {
            if (cr != null) cr.close();
            resolution.missing();
        }
    }

    /**
     * The ContentValues counterpart of the simpler lookupOneCursor overload: func runs only when a
     * row exists.
     */
    protected void lookupOne(Uri contentUri, String[] projection, final Function<ContentValues, Void> func) {
        lookupOne(contentUri, projection, null, new IResolution() {
            public void apply(Cursor cr) {}
            public void apply(ContentValues vals) {
                func.apply(vals);
            }
            public void missing() {}
        });
    }

    /**
     * Adapts a cursor lookup by copying the projected columns out before the cursor is closed, so
     * the resolution gets values it can keep.
     */
    protected void lookupOne(Uri contentUri, final String[] projection,
                             String sortOrder, final IResolution resolution) {
        lookupOneCursor(contentUri, projection, sortOrder, new IResolution() {
            public void apply(Cursor cr) {
                resolution.apply(extract(cr, projection));
            }
            public void apply(ContentValues vals) {}
            public void missing() {
                resolution.missing();
            }
        });
    }

    protected void lookupLastOne(Uri contentUri, final String[] projection, String sortOrder, final IResolution resolution) {
        lookupLastCursor(contentUri, projection, sortOrder, new IResolution() {
            public void apply(Cursor cr) {
                resolution.apply(extract(cr, projection));
            }
            public void apply(ContentValues vals) {}
            public void missing() {
                resolution.missing();
            }
        });
    }

    /**
     * Every column is stored as a string, whatever its SQL type; for example, an id of 42 becomes
     * "42". Keys are the projection names.
     */
    private ContentValues extract(Cursor cr, String[] projection) {
        ContentValues vals = new ContentValues();
        for (String n : projection) {
            vals.put(n, cr.getString(cr.getColumnIndex(n)));
        }
        return vals;
    }


    /**
     * Rows arrive in cursor order, each copied before the next move. No sort order is passed, so
     * the provider's default order applies.
     */
    protected void lookupMany(Uri contentUri, String[] projection, IMany many) {
        Cursor cr = mResolver.query(contentUri, projection, null, null, null);
        if (cr != null) {
            many.start();
            while (cr.moveToNext()) many.one(extract(cr, projection));
            cr.close();
            many.finish();
        }
    }

    /**
     * The projection only shapes the query; the result is the row count. It returns -1 when no
     * cursor comes back, so 0 always means an empty result.
     */
    protected int count(Uri contentUri, String[] projection) {
        int rv = -1;

        Cursor cr = mResolver.query(contentUri, projection, null, null, null);
        if (cr != null) {
            rv = cr.getCount();
            cr.close();
        }

        return rv;
    }

}
