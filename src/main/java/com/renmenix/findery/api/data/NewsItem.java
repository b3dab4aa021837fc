/*
 * Wraps one activity feed entry: a type and category string, an id, a timestamp and several
 * optional nested objects. Each nested getter wraps its sub-object in the matching model class on
 * every call and returns null when it is missing, so callers check for null before use.
 */
package com.renmenix.findery.api.data;

import java.util.Date;

import org.json.JSONObject;

public class NewsItem extends Data {
    public NewsItem(JSONObject obj) {
        super(obj);
    }

    public String getType() {
        return getString("type");
    }

    public long getId() {
        return getLong("id");
    }

    public Note getNote() {
        JSONObject o = getObject("note");

        if (o != null) {
            return new Note(o);
        } else {
            return null;
        }
    }

    public String getCategory() {
        return getString("category");
    }

    /**
     * "createdAt" holds seconds since the epoch, which Data.getDate converts.
     */
    public Date getCreatedAt() {
        return getDate("createdAt");
    }

    /**
     * Shared by getUser and getFollowee, which read different keys but need the same null check
     * and Author wrapping.
     */
    private Author getAuthor(String key) {
        JSONObject o = getObject(key);

        if (o != null) {
            return new Author(o);
        } else {
            return null;
        }
    }

    public Author getUser() {
        return getAuthor("user");
    }

    public Author getFollowee() {
        return getAuthor("followee");
    }

    public Place getPlace() {
        JSONObject o = getObject("place");

        if (o != null) {
            return new Place(o);
        } else {
            return null;
        }
    }

    public Notemap getNotemap() {
        JSONObject o = getObject("notemap");

        if (o != null) {
            return new Notemap(o);
        } else {
            return null;
        }
    }

    public Comment getComment() {
        JSONObject o = getObject("comment");

        if (o != null) {
            return new Comment(o);
        } else {
            return null;
        }
    }
}
