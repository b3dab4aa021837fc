/*
 * Turns news feed items from the API into rows of the news table. The item's type and category
 * strings are converted to the integer codes declared here through two lookup maps, which are
 * filled once when the class loads. make stores only the ids of the user, note, followee, notemap,
 * place and comment an item refers to, so the news row is joined to other tables by those ids. The
 * delete helpers remove rows by note id or by category.
 */
package com.renmenix.findery.data.primary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.data.Tables;

import java.util.Map;

import timber.log.Timber;

public class NewsTable {

    /**
     * Integer codes stored in the type column; TYPE_UNKNOWN (0) is what typeId returns for any
     * string missing from TYPES.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NEW_GLOBAL_NOTE = 1;
    public static final int TYPE_FOLLOW_SOMEONE_YOU = 2;
    public static final int TYPE_FOLLOW_YOU_SOMEONE = 3;
    public static final int TYPE_FOLLOW_FRIEND_SOMEONE = 4;
    public static final int TYPE_YOU_LEFT_NEW_NOTE = 5;
    public static final int TYPE_FRIEND_LEFT_NEW_NOTE_FOR_YOU = 6;
    public static final int TYPE_SOMEONE_YOU_FOLLOW_CREATES_NEW_NOTE = 7;
    public static final int TYPE_FRIEND_FAVORITED_A_NOTE = 8;
    public static final int TYPE_PLACE_YOU_FOLLOW_HAS_NEW_NOTE = 9;
    public static final int TYPE_NOTEMAP_YOU_FOLLOW_HAS_NEW_NOTE = 10;
    public static final int TYPE_SOMEONE_COMMENTS_ON_YOUR_NOTE = 11;
    public static final int TYPE_SOMEONE_COMMENTED_AFTER_YOU = 12;
    public static final int TYPE_SOMEONE_FAVORITES_YOUR_COMMENT = 13;
    public static final int TYPE_FRIEND_FAVORITE_A_COMMENT = 14;
    public static final int TYPE_SOMEONE_AT_MENTIONS_YOU_COMMENT = 15;
    public static final int TYPE_SOMEONE_AT_MENTIONS_YOU_NOTE = 16;
    public static final int TYPE_SOMEONE_FINDS_YOUR_NOTE = 17;
    public static final int TYPE_SOMEONE_FAVORITES_YOUR_NOTE = 18;
    public static final int TYPE_SOMEONE_ADDED_YOUR_NOTE_NOTEMAP = 19;
    public static final int TYPE_SOMEONE_YOU_FOLLOW_CREATES_NOTEMAP = 20;
    public static final int TYPE_WELCOME = 21;

    /**
     * Codes stored in the category column. CATEGORIES never maps to CATEGORY_UNKNOWN, and
     * categoryId falls back to CATEGORY_COMMUNITY, so categoryId itself never returns 0.
     */
    public static final int CATEGORY_UNKNOWN = 0;
    public static final int CATEGORY_COMMUNITY = 1;
    public static final int CATEGORY_YOU = 2;
    public static final int CATEGORY_FOLLOWING = 3;

    public static final String TABLE = "news";

    /**
     * Both maps are filled only in the static block below and read by typeId and categoryId. Keys
     * are the exact, case-sensitive strings received from the API.
     */
    private static final Map<String, Integer> TYPES = Maps.newHashMap();
    private static final Map<String, Integer> CATEGORIES = Maps.newHashMap();

    static {

        TYPES.put("new_global_note", TYPE_NEW_GLOBAL_NOTE);
        TYPES.put("someone_follows_you", TYPE_FOLLOW_SOMEONE_YOU);
        TYPES.put("you_follow_someone", TYPE_FOLLOW_YOU_SOMEONE);
        TYPES.put("friend_followed_someone", TYPE_FOLLOW_FRIEND_SOMEONE);
        TYPES.put("you_left_new_note", TYPE_YOU_LEFT_NEW_NOTE);
        TYPES.put("friend_left_new_note_for_you", TYPE_FRIEND_LEFT_NEW_NOTE_FOR_YOU);
        TYPES.put("someone_you_follow_creates_new_note", TYPE_SOMEONE_YOU_FOLLOW_CREATES_NEW_NOTE);
        TYPES.put("friend_favorited_a_note", TYPE_FRIEND_FAVORITED_A_NOTE);
        TYPES.put("place_you_follow_has_new_note", TYPE_PLACE_YOU_FOLLOW_HAS_NEW_NOTE);
        TYPES.put("notemap_you_follow_has_new_note", TYPE_NOTEMAP_YOU_FOLLOW_HAS_NEW_NOTE);
        TYPES.put("someone_comments_on_your_note", TYPE_SOMEONE_COMMENTS_ON_YOUR_NOTE);
        TYPES.put("someone_commented_after_you_on_someone_elses_note",
                TYPE_SOMEONE_COMMENTED_AFTER_YOU);
        TYPES.put("someone_favorites_your_comment", TYPE_SOMEONE_FAVORITES_YOUR_COMMENT);
        TYPES.put("friend_favorited_a_comment", TYPE_FRIEND_FAVORITE_A_COMMENT);
        TYPES.put("someone_at_mentions_you_in_a_comment", TYPE_SOMEONE_AT_MENTIONS_YOU_COMMENT);
        TYPES.put("someone_at_mentions_you_in_a_note", TYPE_SOMEONE_AT_MENTIONS_YOU_NOTE);
        TYPES.put("someone_finds_your_note", TYPE_SOMEONE_FINDS_YOUR_NOTE);
        TYPES.put("someone_favorites_your_note", TYPE_SOMEONE_FAVORITES_YOUR_NOTE);
        TYPES.put("someone_added_your_note_to_notemap", TYPE_SOMEONE_ADDED_YOUR_NOTE_NOTEMAP);
        TYPES.put("someone_you_follow_creates_new_notemap", TYPE_SOMEONE_YOU_FOLLOW_CREATES_NOTEMAP);
        TYPES.put("welcome",TYPE_WELCOME);

        CATEGORIES.put("community", CATEGORY_COMMUNITY);
        CATEGORIES.put("you", CATEGORY_YOU);
        CATEGORIES.put("following", CATEGORY_FOLLOWING);

    }

    /**
     * Returns null for a null item; getCreatedAt() must be non-null. Each reference column is put
     * only when its object is present, so an item without a followee, for example, has no
     * followee_api_id key at all.
     */
    public static ContentValues make(NewsItem newsItem) {
        ContentValues vals = null;
        if(newsItem != null) {
            vals = new ContentValues();
            vals.put(Columns.ID, newsItem.getId());
            // Type and category strings outside the maps do not fail the row; they become
            // TYPE_UNKNOWN and CATEGORY_COMMUNITY, with a warning logged.
            vals.put(Columns.TYPE, typeId(newsItem.getType()));
            vals.put(Columns.CATEGORY, categoryId(newsItem.getCategory()));
            vals.put(Columns.CREATED_AT, newsItem.getCreatedAt().getTime());
            Author user = newsItem.getUser();
            if(user != null) {
                vals.put(Columns.USER_API_ID, user.getId());
            }
            Note note = newsItem.getNote();
            if(note != null) {
                vals.put(Columns.NOTE_API_ID, note.getId());
            }
            Author author = newsItem.getFollowee();
            if(author != null) {
                vals.put(Columns.FOLLOWEE_API_ID, author.getId());
            }
            Notemap notemap = newsItem.getNotemap();
            if(notemap != null) {
                vals.put(Columns.NOTEMAP_API_ID, notemap.getId());
            }
            Place place = newsItem.getPlace();
            if(place != null) {
                vals.put(Columns.PLACE_API_ID, place.getId());
            }
            Comment comment = newsItem.getComment();
            if(comment != null) {
                vals.put(Columns.COMMENT_API_ID, comment.getId());
            }
        }
        return vals;
    }

    /**
     * Looks the string up in TYPES. For example, "welcome" gives 21, while "Welcome" or null fails
     * containsKey and gives 0 with a warning, since HashMap keys are compared exactly.
     */
    public static int typeId(String type) {
        int rv = TYPE_UNKNOWN;
        if(TYPES.containsKey(type)) {
            // Unboxing cannot throw here, because containsKey has passed and every stored value is
            // a non-null constant.
            rv = TYPES.get(type);
        } else {
            Timber.w(String.format("received item with undefined type (type=%s)", type));
        }
        return rv;
    }

    /**
     * Same lookup as typeId but against CATEGORIES, with CATEGORY_COMMUNITY as the fallback. For
     * example, "you" gives 2, while "other" or null gives 1 and logs a warning.
     */
    public static int categoryId(String cat) {
        int rv = CATEGORY_COMMUNITY;
        if(CATEGORIES.containsKey(cat)) {
            rv = CATEGORIES.get(cat);
        } else {
            Timber.w(String.format("received item with undefined type (type=%s)", cat));
        }
        return rv;
    }

    public interface Columns {
        String ID = "_id";
        String TYPE = "type";
        String CATEGORY = "category";
        String CREATED_AT = "created_at";
        String USER_API_ID = "user_api_id";
        String NOTE_API_ID = "note_api_id";
        String FOLLOWEE_API_ID = "followee_api_id";
        String NOTEMAP_API_ID = "notemap_api_id";
        String COMMENT_API_ID = "comment_api_id";
        String PLACE_API_ID = "place_api_id";
    }

    /**
     * Keyed on _id like the other tables, but passes true for the helper's flag where the other
     * tables in this package pass false.
     */
    public static long insertIfMissing(SQLiteDatabase db, ContentValues vals) {
        return Tables.insertIfMissing(db, TABLE, vals, Columns.ID, true);
    }

    public static int deleteNoteNews(SQLiteDatabase db, long apiId) {
        return db.delete(TABLE, Columns.NOTE_API_ID + " = $s", new String[]{
                Long.toString(apiId)});
    }

    /**
     * Deletes every news row in the given category; pass one of the CATEGORY_ codes, which are
     * bound as a string argument.
     */
    public static void clearNewsByCategory(SQLiteDatabase db, int category) {
        db.delete(TABLE, String.format("%s=?", Columns.CATEGORY),
                new String[] {Integer.toString(category)});
    }

}
