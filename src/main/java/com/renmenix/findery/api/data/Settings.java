/*
 * Reads notification preferences from a JSON payload. Every getter fetches the nested
 * "preferences" object through the inherited getObject and returns one integer flag from it: five
 * flags are for email and five are for Android phone notifications. Each getter throws
 * JSONException when its key is absent or cannot be read as a number.
 */
package com.renmenix.findery.api.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Data {

    public Settings(JSONObject object){
        super(object);
    }

    /**
     * org.json's getInt also accepts a numeric string or a double, truncating the double to an
     * int, so the values returned here are plain ints rather than booleans.
     */
    public int getEmailLeaves() throws JSONException{
        return getSettingsObject().getInt("send_note_recipient_emails");
    }

    public int getEmailMentions() throws JSONException{
        return getSettingsObject().getInt("send_at_mentioned_emails");
    }

    public int getEmailComments() throws JSONException{
        return getSettingsObject().getInt("send_note_commented_emails");
    }

    public int getEmailFollows() throws JSONException{
        return getSettingsObject().getInt("send_new_follower_emails");
    }

    public int getEmailFavorites() throws JSONException{
        return getSettingsObject().getInt("send_note_favorited_emails");
    }

    public int getPhoneLeaves() throws JSONException{
        return getSettingsObject().getInt("android_send_note_recipient_notifications");
    }

    public int getPhoneMentions() throws JSONException{
        return getSettingsObject().getInt("android_send_at_mentioned_notifications");
    }

    public int getPhoneComments() throws JSONException{
        return getSettingsObject().getInt("android_send_note_commented_notifications");
    }

    public int getPhoneFollows() throws JSONException{
        return getSettingsObject().getInt("android_send_new_follower_notifications");
    }

    public int getPhoneFavorites() throws JSONException{
        return getSettingsObject().getInt("android_send_note_favorited_notifications");
    }

    /**
     * The nested object is fetched again on every call; this class caches nothing.
     */
    private JSONObject getSettingsObject(){
        return getObject("preferences");
    }
}
