/*
 * Wraps one flag's JSON object; toString prints its id, type and text, read through the inherited
 * getters.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

/**
 * A flag the current user put on a note: "type" and "text".
 */
public class Flag extends PrimaryData {
    public Flag(JSONObject obj) {
        super(obj);
    }

    @Override
    public String toString() {
        return String.format("Flag(id=%s; type=%s; text=%s)", getId(), getString("type"), getString("text"));
    }
}
