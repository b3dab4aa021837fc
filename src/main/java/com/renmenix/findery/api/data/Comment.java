/*
 * Wraps a comment, giving its text, timestamps, favorite count, author and the viewer's
 * permissions on it. Nested objects are wrapped on each call and are null when absent.
 */
package com.renmenix.findery.api.data;

import java.util.Date;

import org.json.JSONObject;

public class Comment extends PrimaryData {
    public Comment(JSONObject obj) {
        super(obj);
    }

    public Author getAuthor() {
        JSONObject o = getObject("author");

        if (o != null) {
            return new Author(o);
        } else {
            return null;
        }
    }

    public String getComment() {
        return getString("comment");
    }

    public Date getCreatedAt() {
        return getDate("createdAt");
    }

    public Date getUpdatedAt() {
      return getDate("updatedAt");
    }

    /**
     * A missing or non-numeric count comes back as 0, so 0 does not show whether the field was
     * sent.
     */
    public int getFavoritersCount() {
        return getInt("favoritersCount");
    }

    /**
     * Null means the response carried no per-viewer data, not that every flag is false.
     */
    public CurrentUserCommentsDataReference getCurrentUserData() {
        JSONObject o = getObject("currentUserData");
        if (o != null) {
            return new CurrentUserCommentsDataReference(o);
        } else {
            return null;
        }
    }
}
