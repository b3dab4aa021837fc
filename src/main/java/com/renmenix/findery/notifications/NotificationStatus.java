/*
 * Reads the push id from the shared PushManager instance each time it is called.
 */
package com.renmenix.findery.notifications;

import com.urbanairship.push.PushManager;

/**
 * Push registration state.
 */
public class NotificationStatus {

    /**
     * The Urban Airship push id, or null before registration.
     */
    public static String apId() {
        return PushManager.shared().getAPID();
    }
}
