/*
 * A fake contacts provider whose rows each test sets. set stores the rows and registers a new
 * provider under ContactsContract.AUTHORITY through Robolectric. query answers two kinds of URI,
 * email rows and contact rows, and numbers contacts from 1 by their position.
 */
package com.renmenix.findery.friends;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** The device's address book for a run: contacts (id, name, email) served under ContactsContract's authority. */
public class AddressBook extends ContentProvider {
    /**
     * Each entry is {name, email}. This must be set before any query, since query reads it without
     * a null check.
     */
    private static String[][] sContacts;

    public static void set(String[]... contacts) {
        sContacts = contacts;
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Paths starting with /data/emails get email rows (contact_id, data1 = email). Any other
        // path with more than one segment, such as a single contact, gets null.
        boolean emails = uri.getPath().startsWith("/data/emails");
        if (!emails && uri.getPathSegments().size() > 1) return null;
        MatrixCursor c = new MatrixCursor(emails ? new String[]{"_id", "contact_id", "data1"}
                : new String[]{"_id", "display_name", "photo_id"});
        for (int i = 0; i < sContacts.length; i++) {
            // The selection text is ignored, and only args[0] filters by the 1-based id. With {Ann
            // A, ...} and {Zed, ...}, the arg "2" returns only Zed, and null args return both.
            if (args == null || args[0].equals(String.valueOf(i + 1))) {
                c.addRow(new Object[]{i + 1, emails ? i + 1 : sContacts[i][0], emails ? sContacts[i][1] : null});
            }
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
