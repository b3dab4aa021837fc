/*
 * Wraps an authentication response, exposing its access token and, when the "user" object is
 * present, that user as an Author.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class Authentication extends Data {
    public Authentication(JSONObject jo) {
        super(jo);
    }

    public String getToken() {
        return getString("accessToken");
    }

    /**
     * Returns null when "user" is missing, JSON null or not an object.
     */
    public Author getUser() {
        Author rv = null;
        JSONObject o = getObject("user");
        if (o != null) {
            rv = new Author(o);
        }
        return rv;
    }
}
