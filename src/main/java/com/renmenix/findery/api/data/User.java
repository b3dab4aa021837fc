/*
 * Reads a user profile from JSON. The blurb is a top-level key, while the id, username, avatar and
 * following flag come from a nested "user" object. The nested getters catch JSONException, log a
 * warning, and fall back to 0, null or false, so a missing field inside "user" does not throw from
 * them.
 */
package com.renmenix.findery.api.data;

import android.net.Uri;

import com.renmenix.findery.utils.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class User extends Data {


    public User(JSONObject object){
        super(object);
    }

    public String getBlurb(){
        return getString("blurb");
    }

    public long getUserId() {

        JSONObject jo = getObject("user");

        // Stays 0 when "id" is absent or not numeric.
        long rv = 0;

        try {

            rv =  jo.getLong("id");

        } catch (JSONException e){
            Timber.w("JSONException FeaturedUser", e);
        }

        return rv;
    }

    public String getUserName() {

        JSONObject jo = getObject("user");

        String rv = null;

        try {
            rv =  jo.getString("username");

        } catch (JSONException e){
            Timber.w("JSONException FeaturedUser", e);
        }

        return rv;
    }

    public Uri getAvatarUri() {

        JSONObject jo = getObject("user");

        Uri rv = null;

        try {

            // The avatar's URL root becomes an image URI at the default avatar size; a missing
            // avatar object or urlRoot leaves the result null.
            String avatarUrl = jo.getJSONObject("avatar").getString("urlRoot");

            rv = ImageUtils.makeImageUri(avatarUrl, ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);

        } catch (JSONException e){
            Timber.w("JSONException FeaturedUser", e);
        }

        return rv;
    }

    public boolean getIsFollowing() {

        JSONObject jo = getObject("user");

        boolean rv = false;

        try {
            // Reassigning jo moves one level down, so the flag is read from
            // user.currentUserData.isFollowing; if either level is missing, the result is false.
            jo = jo.getJSONObject("currentUserData");
            rv = jo.getBoolean("isFollowing");
        } catch (JSONException e){
            Timber.w("JSONException FeaturedUser", e);
        }

        return rv;
    }
}
