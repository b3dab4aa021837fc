/*
 * Reads contact fields out of a Cursor row by column name through one shared singleton, and turns
 * the row's "_id" into a contact URI.
 */
package com.renmenix.findery.ui.cursor;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.renmenix.findery.content.cursors.ObjectCursor;

public final class PhoneContactCursor extends ObjectCursor {
	private static final PhoneContactCursor INSTANCE = new PhoneContactCursor();

	public static PhoneContactCursor getInstance() {
		return INSTANCE;
	}

	protected PhoneContactCursor() {
		super();
	}

	public String getEmail(Cursor cursor) {
		return getString(cursor, "data1");
	}

	public Long getContactId(Cursor cursor) {
		return getLong(cursor, "contact_id");
	}

	public String getDisplayName(Cursor cursor) {
		return getString(cursor, "display_name");
	}
	
	public Uri getAvatar(Cursor cursor) {
		long id = getLong(cursor, "_id");
		// Appends the row's "_id" as a path segment, so an id of 42 yields the Contacts content
		// URI ending in /42.
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(id));
	}
}
