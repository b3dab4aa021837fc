/*
 * Reports whether the viewer follows a notemap, as 1 for true and 0 otherwise.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class CurrentUserNotemapsDataReference extends Data {
    public CurrentUserNotemapsDataReference(JSONObject obj) {
        super(obj);
    }

    public int isFollowing() {
        return this.getBoolean("isFollowing") ? 1 : 0;
    }
}
