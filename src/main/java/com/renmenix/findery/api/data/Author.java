/*
 * Wraps a user profile and reads its fields through Data's tolerant getters, which return null
 * rather than throwing when a key is missing or has the wrong type. Nested objects are wrapped
 * again on each call: per-viewer flags as CurrentUserAuthorsDataReference and each related
 * collection as a ListReference built from that collection's "meta" block.
 */
package com.renmenix.findery.api.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Author extends PrimaryData {
    public Author(JSONObject object) {
        super(object);
    }

    public String getUserName() {
        return getString("username");
    }

    public AvatarReference getAvatar() {
        return new AvatarReference(getObject("avatar"));
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * Returns null when "currentUserData" is absent, so callers check before reading the flags.
     */
    public CurrentUserAuthorsDataReference getCurrentUserData () {
        CurrentUserAuthorsDataReference rv = null;
        JSONObject o = getObject("currentUserData");
        if (o != null) {
            rv = new CurrentUserAuthorsDataReference(o);
        }
        return rv;
    }

    public String getHomeTown () {
        return getString("hometown");
    }

    public String getBlogURL () {
        return getString("blogUrl");
    }

    public String getEmail () {
        String rv = null;
        rv = getString("email");
        return rv;
    }

    /**
     * Prefers the top-level "twitter" value and looks inside "settings" only when that value is
     * null or empty. If "settings" has no "twitter" key, the error is logged and the top-level
     * value is returned unchanged.
     */
    public String getTwitter () {
        String rv = getString("twitter");
        if (TextUtils.isEmpty(rv)) {
            try {
                JSONObject o = getObject("settings");
                rv = o.getString("twitter");
            } catch (JSONException e) {
                Timber.e("Can't extract twitter");
            } catch (NullPointerException e) {
                // no settings object; keep the top-level value
            }
        }
        return rv;
    }

    /**
     * Each list getter returns null when its key is absent or holds no "meta" object; otherwise
     * the ListReference carries the list's count and next-page URL.
     */
    public ListReference getNotes() {
        return getListReference("notes");
    }

    public ListReference getNotemaps() {
        return getListReference("notemaps");
    }

    public ListReference getFavorites() {
        return getListReference("favorites");
    }

    public ListReference getFollowedNotemaps() {
        return getListReference("followedNotemaps");
    }

    public ListReference getFollowers() {
        return getListReference("followers");
    }

    public ListReference getFollowing() {
        return getListReference("following");
    }
}
