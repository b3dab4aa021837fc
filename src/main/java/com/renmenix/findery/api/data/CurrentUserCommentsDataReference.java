/*
 * Holds the viewer's flags on one comment, each returned as 1 when true and 0 when false, missing
 * or null.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class CurrentUserCommentsDataReference extends Data {
    public CurrentUserCommentsDataReference(JSONObject obj) {
        super(obj);
    }

    public int canFavorite() {
        return this.getBoolean("canFavorite") ? 1 : 0;
    }

    public int isFavorited() {
        return this.getBoolean("isFavorited") ? 1 : 0;
    }
}
