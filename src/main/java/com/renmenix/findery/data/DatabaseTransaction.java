/*
 * Runs a caller-supplied function inside one SQLite transaction on the helper's writable database,
 * and collects the content URIs that the function reports through changed(). Those URIs are passed
 * to the content resolver only after the function returns and the transaction is marked
 * successful, and this happens before endTransaction. An exception from the function is logged and
 * swallowed, so the transaction ends without being marked successful and no notification is sent.
 * The URI list is shared state across a run, and the finally block always empties it so the next
 * execute starts clean.
 */
package com.renmenix.findery.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.helpers.OpenHelper;

import java.util.List;

import timber.log.Timber;

public class DatabaseTransaction {

    private Context mContext;
    private FinderyContract mContract;
    private final OpenHelper mHelper;

    /**
     * Keeps insertion order, so notifications go out in the order URIs were first reported.
     */
    private List<Uri> mChangedUris = Lists.newLinkedList();

    public DatabaseTransaction(Context ctx, FinderyContract contract, OpenHelper hlp) {
        mContext = ctx;
        mContract = contract;
        mHelper = hlp;
    }

    public final void execute(Function<DatabaseTransaction, Void> func) {

        Timber.d("updating database");

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The function gets this object so it can reach the database and call changed() while
            // the transaction is open.
            func.apply(this);
            db.setTransactionSuccessful();
            notifyChangedUris();
        }
        catch (Exception ex) {
            Timber.e(ex, "Exception during transaction");
        } finally {
            clearChangedUris();
            db.endTransaction();
        }
    }

    /**
     * Duplicates are skipped by a linear contains check, so each URI is notified at most once per
     * transaction.
     */
    public void changed(Uri u) {
        if (!mChangedUris.contains(u)) {
            mChangedUris.add(u);
        }
    }

    public void changed(Uri... u) {
        for (Uri ur : u) {
            changed(ur);
        }
    }

    private void notifyChangedUris() {
        ContentResolver res = mContext.getContentResolver();
        for (Uri u : mChangedUris) {
            // A null observer means no observer is excluded, so every registered observer of the
            // URI is told.
            res.notifyChange(u, null);
        }
    }

    private void clearChangedUris() {
        mChangedUris.clear();
    }

    protected FinderyContract contract() {
        return mContract;
    }

    public SQLiteDatabase getReadableDatabase() {
        return mHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return mHelper.getWritableDatabase();
    }

}
