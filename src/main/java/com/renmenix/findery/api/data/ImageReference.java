/*
 * Wraps an image object whose one read field, "urlRoot", is parsed as a Uri.
 */
package com.renmenix.findery.api.data;

import android.net.Uri;

import org.json.JSONObject;

public class ImageReference extends Data {
    public ImageReference(JSONObject object) {
        super(object);
    }

    public Uri getUrlRoot() {
        return getUri("urlRoot");
    }
}
