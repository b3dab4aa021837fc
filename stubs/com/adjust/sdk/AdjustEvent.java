// Stands in for Adjust's AdjustEvent.
package com.adjust.sdk;

public class AdjustEvent {
    private final String mToken;

    /**
     * Only stores the token; Adjust's own event also validates it.
     */
    public AdjustEvent(String eventToken) {
        mToken = eventToken;
    }

    @Override
    public String toString() {
        return mToken;
    }
}
