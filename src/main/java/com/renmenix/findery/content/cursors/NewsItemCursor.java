/*
 * Single shared instance reading a news feed row. It exposes the row's creation date, an int type
 * code, and the ids of the note, user, followee, place, notemap and comment it refers to.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

import java.util.Date;

public final class NewsItemCursor extends ObjectCursor {
    private static final NewsItemCursor INSTANCE = new NewsItemCursor();
    public static NewsItemCursor getInstance() {
        return INSTANCE;
    }
    protected NewsItemCursor(){}

    public Date getCreatedAt(Cursor cursor) {
        return getDate(cursor, "news_created_at");
    }

    public int getType(Cursor cr) {
        // The type code is returned as stored; this class maps no meaning onto it.
        return getInt(cr, "news_type");
    }

    public long getNoteId(Cursor cursor) {
        // Each id getter reads its column through getLong; none checks for null first.
        return getLong(cursor, "news_note_id");
    }

    public long getUserId(Cursor cr) {
        return getLong(cr, "news_user_id");
    }

    public long getFolloweeId(Cursor cr) {
        return getLong(cr, "news_followee_id");
    }

    public long getPlaceId(Cursor cr) {
        return getLong(cr, "news_place_id");
    }

    public long getNotemapId(Cursor cr) {
        return getLong(cr, "news_notemap_id");
    }

    public long getCommentId(Cursor cr) {
        return getLong(cr, "news_comment_id");
    }
}
