/*
 * Wraps an uploaded image record, giving its token and its "urlRoot" parsed as a Uri.
 */
package com.renmenix.findery.api.data;

import android.net.Uri;

import org.json.JSONObject;

public class GreyKnoteImage extends PrimaryData {
    public GreyKnoteImage(JSONObject obj) {
        super(obj);
    }

    public String getToken() {
        return getString("token");
    }

    public Uri getUrlRoot() {
        return getUri("urlRoot");
    }
}
