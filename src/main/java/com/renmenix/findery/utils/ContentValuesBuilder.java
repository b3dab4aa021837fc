/*
 * Helpers that put a value into ContentValues only when it is present, so a missing value never
 * adds its key.
 */
package com.renmenix.findery.utils;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.renmenix.findery.api.data.ImageReference;
import com.renmenix.findery.api.data.ListReference;

public class ContentValuesBuilder {

    /**
     * Stores the list's count, not its items.
     */
    public static void maybeAddCount(ContentValues values, String key, ListReference listRef) {
        if (listRef != null) {
            values.put(key, listRef.getCount());
        }
    }

    public static void putImageUrl(ContentValues values, String key, ImageReference value) {
        if (value != null) {
            Uri uri = value.getUrlRoot();
            // The image is stored as the string form of its root URL.
            values.put(key, uri.toString());
        }
    }

    public static void maybeAddCoverImage(ContentValues values, String key, String coverImageUrl) {
        // TextUtils.isEmpty rejects both null and the empty string.
        if (!TextUtils.isEmpty(coverImageUrl)) {
            values.put(key, coverImageUrl);
        }
    }

    public static void maybeAddThumbnailUrl(ContentValues values, String key, String url) {
        if(!TextUtils.isEmpty(url)) {
            values.put(key, url);
        }
    }
}
