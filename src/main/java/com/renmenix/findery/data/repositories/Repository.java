package com.renmenix.findery.data.repositories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.helpers.OpenHelper;

/**
 * Database Repository
 */
public abstract class Repository {

    private Context mContext;

    private FinderyContract mContract;

    private final OpenHelper mHelper;

    public Repository(Context ctx,
                      FinderyContract contract,
                      OpenHelper openHelper) {
        mContext = ctx;
        mContract = contract;
        mHelper = openHelper;
    }

    /**
     * Notify any listeners that changes have been made at this URI
     * TODO: Move such functionality elsewhere
     * @param uri The URI to update
     */
    @Deprecated
    protected void changed(Uri uri) { mContext.getContentResolver().notifyChange(uri, null); }

    protected FinderyContract contract() { return mContract; }
    /**
     * Both getters go to the helper on each call rather than caching a database handle.
     */
    protected SQLiteDatabase getReadableDatabase() { return mHelper.getReadableDatabase(); }
    protected SQLiteDatabase getWritableDatabase() { return mHelper.getWritableDatabase(); }
}
