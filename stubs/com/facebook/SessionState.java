// Stands in for the Facebook SDK 3.x SessionState.
package com.facebook;

public enum SessionState {
    /**
     * Only two states here, where the SDK also has CREATED, OPENING, OPENED_TOKEN_UPDATED and
     * CLOSED_LOGIN_FAILED.
     */
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
