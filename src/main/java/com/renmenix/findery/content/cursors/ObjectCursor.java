/*
 * Base class for the row readers. Each helper looks up the column index by name on every call and
 * then reads that column from the row the Cursor is on. The HTML helpers turn stored text into
 * Spanned output for display.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.renmenix.findery.utils.ImageUtils;

import java.util.Arrays;
import java.util.Date;

public abstract class ObjectCursor
{
	/**
	 * "\r\n" comes first so that a Windows line break becomes one <br /> and not two. For example,
	 * "a\r\nb" becomes "a<br />b".
	 */
	private static final String BREAKS[] = new String[] {"\r\n", "\r", "\n"};
	
	protected String getString(Cursor cr, String columnName)
	{ return cr.getString(cr.getColumnIndex(columnName)); }

	protected int getInt(Cursor cr, String columnName)
	{ return cr.getInt(cr.getColumnIndex(columnName)); }

	protected long getLong(Cursor cr, String columnName)
	{ return cr.getLong(cr.getColumnIndex(columnName)); }

	/**
	 * The column holds milliseconds since the epoch.
	 */
	protected Date getDate(Cursor cr, String columnName)
	{ return new Date(cr.getLong(cr.getColumnIndex(columnName))); }

	protected Uri getImageUri(Cursor cr, String column, String size)
	{ return ImageUtils.makeImageUri(getString(cr, column), size); }
	
	protected double getDouble(Cursor cr, String columnName)
	{ return cr.getDouble(cr.getColumnIndex(columnName)); }

	/**
	 * Only positive values are true, so 0 and any negative value read as false.
	 */
	protected boolean getBool(Cursor cr, String columnName)
	{ return getInt(cr, columnName) > 0; }
	
	protected boolean isNull(Cursor cr, String columnName)
	{ return cr.isNull(cr.getColumnIndex(columnName)); }
	
	/**
	 * Splits the text on "\r?\n", drops empty lines and joins the rest with a double break. For
	 * example, "a\n\n\nb" becomes "a<br/><br/>b". A null column gives null.
	 */
	protected Spanned getHtmlWithParagraphs(Cursor cr, String columnName)
	{
		Spanned rv = null;
		
		String s = getString(cr, columnName);
		if (s != null)
		{
			String body =
				TextUtils.join("<br/><br/>", Iterables.filter(Arrays.asList(TextUtils.split(s, "\r?\n")),
				new Predicate<String>(){
					@Override
					public boolean apply(String t)
					{ return !TextUtils.isEmpty(t); }
				}));
			
			rv = Html.fromHtml(body);
		}
	
	    return rv;
	}	
	/**
	 * Unlike getHtmlWithParagraphs, this keeps blank lines, so "a\n\nb" becomes "a<br /><br />b".
	 */
	protected Spanned getHtmlWithBreaks(Cursor cr, String columnName)
    {
        Spanned rv = null;

        String s = getString(cr, columnName);
        if (s != null)
        {
            for (String b : BREAKS)
                s = s.replace(b, "<br />");
            rv = Html.fromHtml(s);
        }

        return rv;
    }

	/**
	 * Decodes entities such as "&amp;" to plain characters by running the text through the HTML
	 * parser; null input gives null.
	 */
	protected String getStringWithEntities(Cursor cr, String columnName)
	{
		Spanned html = null;
		String rv = null;
		String s = getString(cr, columnName);
		if (s != null)
		{
			html = Html.fromHtml(s);
			rv = html != null ? html.toString() : null;
		}
		return rv;
	}
}
