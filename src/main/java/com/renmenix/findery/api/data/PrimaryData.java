/*
 * Base for API objects that carry an id, adding getters for id, name and link over the JSON object
 * handed to Data.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

/**
 * An API object with an "id", and usually a "name" and a "link".
 */
public class PrimaryData extends Data {
    public PrimaryData(JSONObject obj) {
        super(obj);
    }

    /**
     * Null when "id" is missing.
     */
    public Long getId() {
        return getLong("id");
    }

    public String getName() {
        return getString("name");
    }

    public String getLink() {
        return getString("link");
    }
}
