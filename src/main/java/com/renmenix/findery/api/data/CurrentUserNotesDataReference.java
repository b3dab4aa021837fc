/*
 * Holds the viewer's permission and state flags on one note, each returned as an int.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class CurrentUserNotesDataReference extends Data {
    public CurrentUserNotesDataReference(JSONObject obj) {
        super(obj);
    }

    /**
     * Each flag goes through Data.getBoolean, so a missing, null or non-boolean value becomes 0
     * and only a value read as true becomes 1.
     */
    public int canComment() {
        return this.getBoolean("canComment") ? 1 : 0;
    }

    public int canFavorite() {
        return this.getBoolean("canFavorite") ? 1 : 0;
    }

    public int isFavorited() {
        return this.getBoolean("isFavorited") ? 1 : 0;
    }

    public int isFound() {
        return this.getBoolean("isFound") ? 1 : 0;
    }

    public int isUnfound() {
        return this.getBoolean("isUnfound") ? 1 : 0;
    }
}
