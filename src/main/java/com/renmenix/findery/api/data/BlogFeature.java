/*
 * Wraps one blog feature item: its title, body, post URL, numeric id and creation time.
 */
package com.renmenix.findery.api.data;

import java.util.Date;

import org.json.JSONObject;

public class BlogFeature extends Data {
    public BlogFeature(JSONObject object) {
        super(object);
    }

    public String getTitle() {
        return getString("title");
    }

    public String getBody () {
        return getUnescaptedString("body");
    }

    public String getPostUrl() {
        return getString("blogPostUrl");
    }

    /**
     * Yields 0 when "id" is missing or not numeric, because getInt defaults to 0.
     */
    public int getId () {
        return getInt("id");
    }

    /**
     * "createdAt" is read as seconds since the epoch and converted to a Date.
     */
    public Date getCreatedAt() {
        return getDate("createdAt");
    }
}
