// Stands in for Urban Airship's PushManager: keeps the builder and receiver class; deliver() is how a run sends a push.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

import java.util.Map;
import java.util.UUID;

public class PushManager {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    /**
     * This stub never broadcasts this action, while the library sends it when a user opens a
     * notification.
     */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_PUSH_ID = "com.urbanairship.push.PUSH_ID";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

    private static final PushManager sShared = new PushManager();
    private static boolean sEnabled;

    private PushNotificationBuilder mBuilder;
    private Class<?> mReceiver;

    public static PushManager shared() {
        return sShared;
    }

    /**
     * Only sets a flag: no registration runs and ACTION_REGISTRATION_FINISHED is never sent,
     * unlike Urban Airship, which starts device registration on enable.
     */
    public static void enablePush() {
        sEnabled = true;
    }

    public static void disablePush() {
        sEnabled = false;
    }

    public void setNotificationBuilder(PushNotificationBuilder builder) {
        mBuilder = builder;
    }

    public void setIntentReceiver(Class<?> receiver) {
        mReceiver = receiver;
    }

    public String getAPID() {
        return UAirship.shared().getApid();
    }

    /** A push arriving; dropped while push is disabled. */
    public void deliver(String alert, Map<String, String> extras) {
        if (!sEnabled) {
            return;
        }
        Context context = UAirship.shared().getApplicationContext();
        int id = mBuilder.getNextId(alert, extras);
        Notification n = mBuilder.buildNotification(alert, extras);
        if (n != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
        }
        Intent i = new Intent(ACTION_PUSH_RECEIVED).setClass(context, mReceiver)
                .putExtra(EXTRA_ALERT, alert)
                .putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString())
                .putExtra(EXTRA_NOTIFICATION_ID, id);
        for (Map.Entry<String, String> e : extras.entrySet()) {
            i.putExtra(e.getKey(), e.getValue());
        }
        context.sendBroadcast(i);
    }
}
