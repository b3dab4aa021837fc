/*
 * Maps API Author objects to rows of the authors table and reads back the stored avatar hash. make
 * flattens an author, its avatar and its counts into ContentValues with the server id in _id. The
 * insert helpers hand that row to Tables with _id as the match column, and update changes the row
 * with a given _id. isAvatarHashDifferent compares a fresh hash with the cached one, so callers
 * can tell when an avatar changed.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.AvatarReference;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.Tables;
import com.renmenix.findery.utils.ContentValuesBuilder;

import java.util.List;

public class AuthorsTable {

    public static final String TABLE = "authors";
    public static final String FOLLOWERS_ALIAS = "followers";

    public interface Columns {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String LINK = "link";
        public static final String USERNAME = "username";
        public static final String DESCRIPTION = "description";
        public static final String EMAIL = "email";
        public static final String AVATAR_IMAGE_URL = "avatar_image_url";
        public static final String AVATAR_HASH = "avatar_hash";
        public static final String HOMETOWN = "hometown";
        public static final String BLOG_URL = "blog_url";
        public static final String TWITTER = "twitter";
        public static final String NOTE_COUNT = "count_notes";
        public static final String NOTEMAP_COUNT = "count_notemaps";
        public static final String FAVORITE_COUNT = "count_favorites";
        public static final String FOLLOWING_COUNT = "count_following";
        public static final String FOLLOWED_COUNT = "count_followed";
        public static final String FOLLOWED_NOTEMAP_COUNT = "count_followed_notemaps";
    }

    public static ContentValues make(Author author) {
        if (author == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        // The server id goes straight into _id, so a stored author's row id equals its server id.
        values.put(Columns.ID, author.getId());
        values.put(Columns.NAME, author.getName());
        values.put(Columns.LINK, author.getLink());
        values.put(Columns.USERNAME, author.getUserName());
        values.put(Columns.DESCRIPTION, author.getDescription());
        values.put(Columns.HOMETOWN, author.getHomeTown());
        values.put(Columns.BLOG_URL, author.getBlogURL());
        values.put(Columns.TWITTER, author.getTwitter());

        // Email is put only when it is non-empty. With db.update, a missing key leaves the stored
        // email unchanged rather than blanking it.
        if (!TextUtils.isEmpty(author.getEmail())) {
            values.put(Columns.EMAIL, author.getEmail());
        }

        AvatarReference avatar = author.getAvatar();
        // The URL is handed to ContentValuesBuilder.putImageUrl even when avatar is null. The hash
        // below needs its own null check because getHash is called directly on the avatar.
        ContentValuesBuilder.putImageUrl(values, Columns.AVATAR_IMAGE_URL, avatar);

        if (avatar != null) {
            String hash = avatar.getHash();
            values.put(Columns.AVATAR_HASH, hash);
        }

        // Each count column goes through ContentValuesBuilder.maybeAddCount with its own getter.
        ContentValuesBuilder.maybeAddCount(values, Columns.NOTE_COUNT, author.getNotes());
        ContentValuesBuilder.maybeAddCount(values, Columns.NOTEMAP_COUNT, author.getNotemaps());
        ContentValuesBuilder.maybeAddCount(values, Columns.FAVORITE_COUNT, author.getFavorites());
        ContentValuesBuilder.maybeAddCount(values, Columns.FOLLOWED_NOTEMAP_COUNT, author.getFollowedNotemaps());
        ContentValuesBuilder.maybeAddCount(values, Columns.FOLLOWED_COUNT, author.getFollowers());
        ContentValuesBuilder.maybeAddCount(values, Columns.FOLLOWING_COUNT, author.getFollowing());

        return values;
    }

    /**
     * Returns absent when the row carries no _id. Otherwise it returns the id that
     * Tables.insertIfMissing gives back, matched on _id.
     */
    public static Optional<Long> insertIfMissing(SQLiteDatabase db, ContentValues author) {
        // If we have an ID from the server, use that to query against as a priority
        if (author.get(Columns.ID) != null) {
            long author_id = Tables.insertIfMissing(db, TABLE, author, Columns.ID, false);
            // author_id is a primitive, so the Optional built here is always present.
            return Optional.fromNullable(author_id);
        }

        return Optional.absent();
    }

    /**
     * Collects ids only for rows that carry an _id and skips the others. The result can therefore
     * be shorter than the input, and its positions need not line up with it.
     */
    public static List<Long> insertManyIfMissing(SQLiteDatabase db, Iterable<ContentValues> notemaps) {
        List<Long> result = Lists.newArrayList();
        for (ContentValues values : notemaps) {
            Optional<Long> id = AuthorsTable.insertIfMissing(db, values);
            if (id.isPresent()) {
                result.add(id.get());
            }
        }
        return result;
    }

    public static long insertOrUpdate(SQLiteDatabase db, ContentValues values) {
        return Tables.insertOrUpdate(db, TABLE, values, Columns.ID);
    }

    /**
     * True when at least one row with this _id changed. False means no author with that id is
     * stored.
     */
    public static boolean update(SQLiteDatabase db, long author_id, ContentValues values) {
        int rowsUpdated = db.update(TABLE, values, String.format("%s=?", Columns.ID),
                new String[] { Long.toString(author_id) });
        return rowsUpdated > 0;
    }

    /**
     * Reads avatar_hash from the row with this _id via Query.oneAsString.
     */
    public static String getHash(SQLiteDatabase db, long dbId) {
        Query query = new Query(TABLE, new String[] {AuthorsTable.Columns.AVATAR_HASH});
        query.filter(AuthorsTable.Columns.ID, dbId);
        return query.oneAsString(db, AuthorsTable.Columns.AVATAR_HASH);
    }

    public static boolean isAvatarHashDifferent(SQLiteDatabase db, long dbId, String hash) {
        String cachedHash = getHash(db, dbId);
        // False for an empty or null new hash; otherwise true when it differs from the cached one.
        // For example, cached "x1" and new "x2" give true, while new "" gives false whatever is
        // cached.
        return (!TextUtils.isEmpty(hash) && !TextUtils.equals(cachedHash, hash));
    }
}
