/*
 * Reads note rows from a database Cursor and turns each column into a typed value through the
 * ObjectCursor helpers. The class holds no state, so one shared instance serves every caller. Each
 * getter reads the row the Cursor is on, so the caller must move the Cursor to the row first. The
 * column names must match the columns the query returns.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

import java.util.Date;

public final class NoteCursor extends ObjectCursor
{
	private static final NoteCursor INSTANCE = new NoteCursor();

	public static NoteCursor getInstance()
	{ return INSTANCE; }

	protected NoteCursor()
	{ }

	/**
	 * Decodes HTML entities in the stored title; getRawTitle returns the text unchanged, which
	 * suits editing or sending it back.
	 */
	public String getTitle(Cursor cr)
	{ return getStringWithEntities(cr, "notes_title"); }

	public String getRawTitle(Cursor cr)
	{ return getString(cr, "notes_title"); }

	/**
	 * Every line break becomes a <br /> before the text is rendered, so the message keeps its
	 * lines; a null column gives null.
	 */
	public Spanned getMessage(Cursor cr)
	{ return getHtmlWithBreaks(cr, "notes_message"); }

	public String getRawMessage(Cursor cr)
	{ return getString(cr, "notes_message"); }

	public String getDisplayAddress(Cursor cr)
	{ return getString(cr, "notes_display_address"); }

	public String getCity(Cursor cr)
	{ return getString(cr, "note_city"); }

	public String getCountry(Cursor cr)
	{ return getString(cr, "note_country"); }

	public String getLang(Cursor cr)
	{ return getString(cr, "note_lang"); }

	public String getImplicitTitle(Cursor cr)
	{ return getString(cr, "note_implicit_title"); }

	/**
	 * Builds the image Uri from the stored base URL and the default note size by way of
	 * ImageUtils.makeImageUri.
	 */
	public Uri getImageUri(Cursor cr)
	{ return getImageUri(cr, "notes_image_url", ImageUtils.DEFAULT_NOTE_IMAGE_SIZE); }

	public double getLatitude(Cursor cr)
	{ return getDouble(cr, "note_latitude"); }
	
	public double getLongitude(Cursor cr)
	{ return getDouble(cr, "note_longitude"); }
	
	public String getLink(Cursor cr)
	{ return getString(cr, "note_link"); }
	
	public String getVisibility(Cursor cr)
	{ return getString(cr, "note_visibility"); }
	
	/**
	 * The column holds milliseconds since the epoch, which the Date constructor expects.
	 */
	public Date getCreatedAt(Cursor cr)
	{ return getDate(cr, "note_created_at"); }

	/**
	 * Reads the author's image column from the same joined row, sized for an avatar.
	 */
	public Uri getAvatarUri(Cursor cr)
	{ return getImageUri(cr, "authors_image_url", ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE); }
	
	public long getId(Cursor cr)
	{ return getLong(cr, "notes_id"); }

	public int getFavoritersCount(Cursor cr)
	{ return getInt(cr, "notes_favoriters_count"); }
	
	public int getCommentsCount(Cursor cr)
	{ return getInt(cr, "notes_comments_count"); }
	
	/**
	 * Any stored value above zero counts as true.
	 */
	public boolean getHasExternalMedia(Cursor cr)
	{ return getBool(cr, "note_has_external_media"); }
	
	public String getThumbnailUrl(Cursor cursor)
	{ return getString(cursor, "note_thumbnail_url"); }

	public Uri getThumbnailUri(Cursor cursor)
	{
		String url = getThumbnailUrl(cursor);
		// A null or empty URL gives null rather than an empty Uri, so callers can test for a
		// missing thumbnail.
		return TextUtils.isEmpty(url) ? null : Uri.parse(url);
	}

	public String getContentType(Cursor cr)
	{ return getString(cr, "note_content_type"); }

	public long getPlaceId(Cursor cr)
	{ return getLong(cr, "place_id"); }
}
