/*
 * Turns a note's embedded external media into a SQLite row and writes it to the external_media
 * table. make builds the ContentValues from the API object and the owning note's id. Callers then
 * pass that row to insertOrUpdate or insertIfMissing, and both hand it to the shared Tables
 * helpers with note_id as the key column, so rows are matched by note rather than by a media id of
 * their own.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renmenix.findery.api.data.ExternalMedia;
import com.renmenix.findery.data.Tables;

public class ExternalMediaTable {

    /**
     * Returns null when media is null or noteId is 0, so callers must check the result before
     * inserting. Otherwise the base columns are always put, even when a getter returns null, while
     * the thumbnail columns follow the checks below.
     */
    public static ContentValues make(ExternalMedia media, long noteId) {
        ContentValues vals = null;
        if(media != null && noteId != 0) {
            vals = new ContentValues();
            vals.put(Columns.NOTE_ID, noteId);
            vals.put(Columns.HTML, media.getHtml());
            vals.put(Columns.MEDIA_TYPE, media.getMediaType());
            vals.put(Columns.PROVIDER_NAME, media.getProviderName());
            vals.put(Columns.PROVIDER_ICON, media.getProviderIcon());
            vals.put(Columns.HEIGHT, media.getHeight());
            vals.put(Columns.WIDTH, media.getWidth());
            vals.put(Columns.REQUEST_URL, media.getRequestUrl());
            vals.put(Columns.URL, media.getUrl());
            String thumbnailUrl = media.getThumbnailUrl();
            // Thumbnail keys are written only for a non-empty URL, and size keys only when
            // non-zero. For example, URL "t.jpg" with width 120 and height 0 yields thumbnail_url
            // and thumbnail_width=120 but no thumbnail_height key at all, rather than a stored 0.
            if(!TextUtils.isEmpty(thumbnailUrl)) {
                vals.put(Columns.THUMBNAIL_URL, thumbnailUrl);
                int thumbnailHeight = media.getThumbnailHeight();
                if(thumbnailHeight != 0) {
                    vals.put(Columns.THUMBNAIL_HEIGHT, thumbnailHeight);
                }
                int thumbnailWidth = media.getThumbnailWidth();
                if(thumbnailWidth != 0) {
                    vals.put(Columns.THUMBNAIL_WIDTH, thumbnailWidth);
                }
            }
        }
        return vals;
    }

    public static final String TABLE = "external_media";

    /**
     * There is no separate id column; NOTE_ID is the column both write helpers below use to find
     * an existing row.
     */
    public interface Columns {
        String NOTE_ID = "note_id";
        String HTML = "html";
        String MEDIA_TYPE = "media_type";
        String PROVIDER_NAME = "provider_name";
        String PROVIDER_ICON = "provider_icon";
        String HEIGHT = "height";
        String WIDTH = "width";
        String REQUEST_URL = "request_url";
        String URL = "url";
        String THUMBNAIL_URL = "thumbnail_url";
        String THUMBNAIL_WIDTH = "thumbnail_width";
        String THUMBNAIL_HEIGHT = "thumbnail_height";
    }

    public static long insertOrUpdate(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertOrUpdate(db, TABLE, vals, Columns.NOTE_ID);
    }

    /**
     * Uses the same note_id key as insertOrUpdate and passes false as the helper's flag, as the
     * other note and notemap tables do.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.NOTE_ID, false);
    }

}
