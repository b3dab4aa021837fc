/*
 * Serializes request data into UTF-8 JSON StringEntity bodies for the API. Each method fills a
 * JSONObject from plain arguments, a Bundle of extras or a PrefsUpdate or UserUpdate object, and
 * wraps its toString() in a StringEntity. Checked JSON and encoding errors are caught and logged
 * or printed rather than thrown, so callers must expect a null return when the entity cannot be
 * created. In builders that put and encode inside one try, a JSONException leaves the result null;
 * in those with two separate try blocks, whatever was put before the failure is still encoded.
 */
package com.renmenix.findery.api.builders;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.notifications.NotificationStatus;
import com.renmenix.findery.utils.LocationUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StringEntityBuilder {
    /**
     * Body is {"note_id": id}, e.g. 42 gives {"note_id":42}.
     */
    public static StringEntity makeAddNoteNotemapEntity(long noteApiId) {
        StringEntity rv = null;
        JSONObject json = new JSONObject();
        try {
            json.put("note_id", noteApiId);
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            Timber.e("Can't create json for add note to notemap.", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Nests the id one level down, e.g. 7 gives {"blocked_user":{"id":7}}.
     */
    public static StringEntity makeBlockEntity(long userId) {
        StringEntity rv = null;
        JSONObject json = new JSONObject();
        JSONObject blocked = new JSONObject();
        try {
            blocked.put("id", userId);
            json.put("blocked_user", blocked);
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            Timber.e("Can't create json for blocks.", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Each flag becomes 1 or 0 rather than a JSON boolean. Email flags map to send_*_emails keys
     * and phone flags to android_send_*_notifications keys, with the leaves flags going to the
     * note_recipient keys. A null data throws NullPointerException, which neither catch handles.
     */
    public static StringEntity makeUpdatePrefsEntity(PrefsUpdate data) {
        StringEntity rv = null;
        JSONObject json = new JSONObject();
        try {
            json.put("send_note_recipient_emails", (data.emailLeaves ? 1 : 0));
            json.put("send_at_mentioned_emails", (data.emailMentions ? 1 : 0));
            json.put("send_note_commented_emails", (data.emailComments ? 1 : 0));
            json.put("send_new_follower_emails", (data.emailFollows ? 1 : 0));
            json.put("send_note_favorited_emails", (data.emailFavorites ? 1 : 0));

            json.put("android_send_note_recipient_notifications", (data.phoneLeaves ? 1 : 0));
            json.put("android_send_at_mentioned_notifications", (data.phoneMentions ? 1 : 0));
            json.put("android_send_note_commented_notifications", (data.phoneComments ? 1 : 0));
            json.put("android_send_new_follower_notifications", (data.phoneFollows ? 1 : 0));
            json.put("android_send_note_favorited_notifications", (data.phoneFavorites ? 1 : 0));
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            Timber.e("Can't create json for user's prefs.", e);
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for user's prefs.", e);
        }
        return rv;
    }

    /**
     * JSON errors here are caught before encoding, so a partly filled object is still sent.
     * org.json's put drops a key whose value is null, so unset name, description, hometown,
     * username, blog_url or twitter fields are omitted rather than sent as null.
     */
    public static StringEntity makeUpdateProfileEntity(UserUpdate data) {
        StringEntity rv = null;
        JSONObject json = new JSONObject();
        try {
            json.put("name", data.realName);

            json.put("description", data.bio);
            json.put("hometown", data.location);
            json.put("username", data.username);

            // The password change is sent only as a pair: current "old" with new "" sends neither
            // key.
            if (!TextUtils.isEmpty(data.currentPassword)
                    && !TextUtils.isEmpty(data.newPassword)) {
                json.put("current_password", data.currentPassword);
                json.put("password", data.newPassword);
            }

            if (!TextUtils.isEmpty(data.email)) {
                json.put("email", data.email);
            }

            JSONObject settings = new JSONObject();
            settings.put("blog_url", data.website);
            settings.put("twitter", data.twitter);
            json.put("settings", settings);

            String lang = Locale.getDefault().toString();
            json.put("lang", lang);
        } catch (JSONException e) {
            Timber.e("Can't create json for user's settings.", e);
        }
        try {
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for user's settings.", e);
        }
        return rv;
    }

    /**
     * zoom_level is fixed at 15 for a place, whereas a note's zoom comes from its extras. loc must
     * be non-null; reading it throws NullPointerException, which is not caught.
     */
    public static StringEntity makePlaceNameEntity(String placeName, LatLng loc) {
        StringEntity rv = null;

        JSONObject json = new JSONObject();
        try {
            json.put("name", placeName);

            JSONObject location = new JSONObject();
            location.put("latitude", loc.latitude);
            location.put("longitude", loc.longitude);
            location.put("zoom_level", 15);
            json.put("location", location);

        } catch (JSONException e) {
            Timber.e("Can't create json for place entity", e);
        }
        try {
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for note entity", e);
        }
        return rv;
    }

    /**
     * Reads the note from extras by fixed keys. Missing coordinate or zoom extras fall back to
     * Bundle's default of 0, so a note without note_latitude is sent with latitude 0, and a
     * missing title or message string is null and its key is dropped. tags_ids is sent as an empty
     * array when note_tags is absent, while recipients_ids, display_address, notemaps_ids,
     * place_id and source appear only when their extra exists.
     */
    public static StringEntity makeNoteEntity(Bundle extras) {
        StringEntity rv = null;

        JSONObject json = new JSONObject();
        try {
            json.put("title", extras.getString("notes_title"));
            json.put("message", extras.getString("notes_message"));

            JSONObject location = new JSONObject();
            location.put("latitude", extras.getDouble("note_latitude"));
            location.put("longitude", extras.getDouble("note_longitude"));
            location.put("zoom_level", extras.getFloat("note_zoom_level"));
            json.put("location", location);

            json.put("visibility", extras.getString("note_visibility"));
            if (extras.containsKey("note_recipient")) {
                // The recipient, tag and notemap extras must hold an ArrayList; any other
                // Serializable type fails the cast with ClassCastException, which the
                // JSONException catch does not handle.
                json.put("recipients_ids", new JSONArray((ArrayList<Integer>)extras.getSerializable("note_recipient")));
            }
            if (extras.containsKey("notes_display_address")) {
                json.put("display_address", extras.getString("notes_display_address"));
            }
            if (extras.containsKey("note_tags")) {
                json.put("tags_ids", new JSONArray((ArrayList<Integer>)extras.getSerializable("note_tags")));
            }
            else {
                json.put("tags_ids", new JSONArray());
            }
            if (extras.containsKey("com.renmenix.findery.extras.API.notemaps")) {
                json.put("notemaps_ids", new JSONArray((ArrayList<Integer>)extras.getSerializable("com.renmenix.findery.extras.API.notemaps")));
            }
            // The notes_image_url extra is parsed as an integer id: "42" becomes image_id 42,
            // while a non-numeric string throws NumberFormatException, which is not caught here;
            // an empty or missing value sends no image_id.
            String imageId = extras.getString("notes_image_url");
            if (!TextUtils.isEmpty(imageId)) {
                json.put("image_id", Integer.parseInt(imageId));
            }
            if (extras.containsKey("place_id")) {
                json.put("place_id", extras.getLong("place_id"));
            }
            if (extras.containsKey("source")) {
                json.put("source", extras.getString("source"));
            }
        } catch (JSONException e) {
            Timber.e("Can't create json for note entity", e);
        }
        try {
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for note entity", e);
        }
        return rv;
    }

    /**
     * Body is {"name": title, "description": description}; a null argument drops its key.
     */
    public static StringEntity makeUpdateNotemapsEntity(String title, String description) {
        StringEntity rv = null;
        JSONObject json = new JSONObject();
        try {
            json.put("name", title);
            json.put("description", description);
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            Timber.e("Can't create json for notemap.", e);
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for notemap.", e);
        }
        return rv;
    }

    /**
     * Only the comments_comment extra is read; if it is missing, getString returns null and the
     * body is the empty object {}.
     */
    public static StringEntity makeCommentEntity(Bundle extras) {
        StringEntity rv = null;

        JSONObject json = new JSONObject();
        try {
            json.put("comment", extras.getString("comments_comment"));
        } catch (JSONException e) {
            Timber.e("Can't create json for comment entity", e);
        }
        try {
            rv = new StringEntity(json.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Can't create json for comment entity", e);
        }
        return rv;
    }

    /**
     * Same push id as the logout request params, sent here as a JSON body.
     */
    public static StringEntity makeLogoutEntity() {
        StringEntity rv = null;

        JSONObject o = new JSONObject();
        try {
            o.put("android_apid", NotificationStatus.apId());
        } catch (JSONException e) {
            Timber.e("Failed to create JSON for logout update");
        }

        try {
            rv = new StringEntity(o.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Failed to encode JSON for logout update");
        }
        return rv;
    }

    /**
     * Pairs the bounds string from LocationUtils with a fixed device_type of android.
     */
    public static StringEntity makeUserLocationEntity(LatLngBounds bounds) {
        StringEntity rv = null;

        JSONObject o = new JSONObject();
        try {
            o.put("bounds", LocationUtils.boundsToString(bounds));
            o.put("device_type", "android");
        } catch (JSONException e) {
            Timber.e("Failed to create JSON for bounds");
        }

        try {
            rv = new StringEntity(o.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Failed to encode JSON for bounds");
        }
        return rv;
    }

    /**
     * The token goes out as auth_credentials and socialId as uid.
     */
    public static StringEntity makeConnectSocialAccountEntity(String socialId, String name, String token) {
        StringEntity rv = null;
        JSONObject o = new JSONObject();
        try {
            o.put("auth_credentials", token);
            o.put("uid",socialId);
            o.put("name", name);
        } catch (JSONException e) {
            Timber.e("Failed to create JSON for bounds");
        }

        try {
            rv = new StringEntity(o.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Failed to encode JSON for bounds");
        }
        return rv;
    }

    /**
     * emails must be non-null; an empty list yields {"emails":[]}. Strings are added in list
     * order, duplicates included.
     */
    public static StringEntity makeAddressBookEntity(ArrayList<String> emails) {
        StringEntity rv = null;
        JSONArray ja = new JSONArray();
        for (String email : emails) {
            ja.put(email);
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("emails",ja);
        } catch (JSONException e) {
            Timber.e("Failed to create JSON for addressbook");
        }
        try {
            rv = new StringEntity(jo.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e("Failed to encode JSON for addressbook");
        }
        return rv;
    }
}
