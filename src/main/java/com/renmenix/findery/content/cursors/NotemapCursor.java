/*
 * Reads notemap rows from a Cursor as typed values through one stateless shared instance. Each
 * getter works on the row the Cursor is on.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import com.renmenix.findery.utils.ImageUtils;

import java.util.Date;

public final class NotemapCursor extends ObjectCursor
{
	private static final NotemapCursor INSTANCE = new NotemapCursor();

	public static NotemapCursor getInstance()
	{ return INSTANCE; }

	protected NotemapCursor()
	{ }

	/**
	 * HTML entities in the name are decoded, so callers get plain text.
	 */
	public String getTitle(Cursor cr)
	{ return getStringWithEntities(cr, "notemaps_name"); }

	public int getNoteCount(Cursor cr)
	{ return getInt(cr, "notemaps_notecount"); }

	/**
	 * Line breaks are kept as <br /> in the rendered description.
	 */
	public Spanned getDescription(Cursor cr)
	{ return getHtmlWithBreaks(cr, "notemaps_description"); }

	public String getLink(Cursor cr)
	{ return getString(cr, "notemaps_link"); }

	public Date getCreatedAt(Cursor cr)
	{ return getDate(cr, "notemaps_created_at"); }

	/**
	 * Appends the size as a path segment to the stored URL instead of calling
	 * ImageUtils.makeImageUri. For example, base ".../img" gives ".../img/" followed by the size.
	 * A null or empty URL skips the parse and returns null.
	 */
	public Uri getImageUri(Cursor cr)
	{
		Uri rv = null;
		String baseUri = getString(cr, "notemaps_image_url");
		if (!TextUtils.isEmpty(baseUri))
			rv = Uri.withAppendedPath(Uri.parse(baseUri), ImageUtils.DEFAULT_NOTEMAP_IMAGE_SIZE);
		return rv;
	}
	
	public long getId(Cursor cr)
	{ return getLong(cr, "notemaps_id"); }
	
	public String getContentType(Cursor cr)
	{ return getString(cr, "notemap_content_type"); }
}
