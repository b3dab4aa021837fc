/*
 * Holds the current viewer's relation flags toward another user and reports each one as an int, 1
 * for true and 0 otherwise.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class CurrentUserAuthorsDataReference extends Data {
    public CurrentUserAuthorsDataReference(JSONObject jo) {
            super(jo);
    }

    /**
     * A missing, null or non-boolean flag reads as 0, the same as an explicit false.
     */
    public int isCurrentUser() {
        return this.getBoolean("isCurrentUser") ? 1 : 0;
    }

    public int isBlocking() {
        return this.getBoolean("isBlocking") ? 1 : 0;
    }

    public int isBlocked() {
        return this.getBoolean("isBlocked") ? 1 : 0;
    }

    public int isFollowing() {
        return this.getBoolean("isFollowing") ? 1 : 0;
    }

    public int isFollowed() {
        return this.getBoolean("isFollowed") ? 1 : 0;
    }
}
