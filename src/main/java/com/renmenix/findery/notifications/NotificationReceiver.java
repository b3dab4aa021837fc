/*
 * Logs push broadcasts: the end of registration, with the current push id, and the receipt or
 * opening of a push. Other actions are ignored, and nothing is shown or stored here.
 */
package com.renmenix.findery.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import timber.log.Timber;

/**
 * Receives Urban Airship's push intents. Pushes are handled by NotificationBuilder, so this only
 * logs them.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is on the left of equals, so a null action simply matches nothing.
        if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
            Timber.i("push registration finished (apid=%s)", NotificationStatus.apId());
        } else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)
                || PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Timber.d("push event: %s", action);
        }
    }
}
