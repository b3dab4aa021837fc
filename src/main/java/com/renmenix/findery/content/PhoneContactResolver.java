/*
 * Looks up one device contact by its row id in the Android Contacts provider and hands the
 * matching row to a callback.
 */
package com.renmenix.findery.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.common.base.Function;

public class PhoneContactResolver {
    private final ContentResolver mResolver;

    public PhoneContactResolver(Context ctx) {
        mResolver = ctx.getContentResolver();
    }

    /**
     * The query asks for the id, display name and photo id, filtering with _id=? bound to
     * contactId. func gets the cursor on its first row and its return value is ignored; it must
     * read what it needs during the call.
     */
    public void lookupContactForContactId(long contactId, Function<Cursor, Void> func) {
        Cursor cr = mResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_ID
                },
                String.format("%s=?", ContactsContract.Contacts._ID),
                new String[] { Long.toString(contactId) },
                null);
        // On no match func is never called. The cursor is closed here in either case.
        try {
            if (cr != null && cr.moveToFirst()) {
                func.apply(cr);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }
}
