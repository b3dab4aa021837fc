/*
 * Reads notification preferences from a settings row, one flag for each pair of channel (email or
 * phone) and event kind. Every flag is true only when the stored value is exactly 1.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class SettingsCursor extends ObjectCursor
{
	private static final SettingsCursor INSTANCE = new SettingsCursor();

	public static SettingsCursor getInstance()
	{ return INSTANCE; }

	protected SettingsCursor()
	{ }

	/**
	 * Compares with == 1 instead of using getBool, so a stored 2 reads false here although getBool
	 * would read it as true.
	 */
	public boolean getEmailLeaves(Cursor cursor)
	{ return getInt(cursor, "settings_email_leaves") == 1; }

	public boolean getEmailMentions(Cursor cursor)
	{ return getInt(cursor, "settings_email_mentions") == 1; }

	public boolean getEmailComments(Cursor cursor)
	{ return getInt(cursor, "settings_email_comments") == 1; }

	public boolean getEmailFollows(Cursor cursor)
	{ return getInt(cursor, "settings_email_follows") == 1; }

	public boolean getEmailFavorites(Cursor cursor)
	{ return getInt(cursor, "settings_email_favorites") == 1; }

	/**
	 * The phone flags follow the same exactly-1 rule as the email flags.
	 */
	public boolean getPhoneLeaves(Cursor cursor)
	{ return getInt(cursor, "settings_phone_leaves") == 1; }

	public boolean getPhoneMentions(Cursor cursor)
	{ return getInt(cursor, "settings_phone_mentions") == 1; }

	public boolean getPhoneComments(Cursor cursor)
	{ return getInt(cursor, "settings_phone_comments") == 1; }

	public boolean getPhoneFollows(Cursor cursor)
	{ return getInt(cursor, "settings_phone_follows") == 1; }

	public boolean getPhoneFavorites(Cursor cursor)
	{ return getInt(cursor, "settings_phone_favorites") == 1; }

}
