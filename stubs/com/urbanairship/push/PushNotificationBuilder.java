// Stands in for Urban Airship's PushNotificationBuilder.
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {
    Notification buildNotification(String alert, Map<String, String> extras);

    int getNextId(String alert, Map<String, String> extras);
}
