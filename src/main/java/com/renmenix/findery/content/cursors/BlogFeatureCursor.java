/*
 * Single shared instance that reads a blog feature's title, body and post URL by column name from
 * the current cursor row.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;

public final class BlogFeatureCursor extends ObjectCursor {
    private static final BlogFeatureCursor INSTANCE = new BlogFeatureCursor();
    public static BlogFeatureCursor getInstance() {
        return INSTANCE;
    }
    protected BlogFeatureCursor(){}
    public String getTitle(Cursor cursor) {
        return getString(cursor, "blog_features_title");
    }
    public String getBody(Cursor cursor) {
        return getString(cursor, "blog_features_body");
    }
    public String getPostUrl(Cursor cursor) {
        // Uses "blog_post_url", without the "blog_features_" prefix of the other two columns.
        return getString(cursor, "blog_post_url");
    }
}
