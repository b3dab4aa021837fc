/*
 * Handles incoming pushes in two steps. buildNotification reads the push extras and passes them to
 * the subclass's track, returning null so that no notification is posted for the push itself.
 * populate then reads every stored notification row and posts, replaces or cancels one summary
 * notification. Every push and the summary share one notification id, so a new summary always
 * replaces the one before it. Subclasses supply the storage through track and the intents for
 * tapping and dismissing the summary.
 */
package com.renmenix.findery.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;

import com.renmenix.findery.R;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.resolvers.NotificationsResolver;
import com.renmenix.findery.content.resolvers.Resolver;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns each push into a stored notification (through track) and shows one summary notification
 * of all stored ones (through populate). A push's extras carry actor_id, news_item_id, api_id and
 * news_type.
 */
public abstract class NotificationBuilder implements PushNotificationBuilder {
    private static final int NOTIFICATION_ID = 1;

    private final Context mContext;

    public NotificationBuilder(Context context) {
        mContext = context;
    }

    protected abstract void track(long actorId, long newsId, String text, long apiId, String newsType);

    protected abstract PendingIntent getContentIntent();

    protected abstract PendingIntent getDeleteIntent();

    /**
     * Records the push and returns no notification: the summary is posted by populate once the
     * actor is known.
     */
    @Override
    public Notification buildNotification(String alert, Map<String, String> extras) {
        // A missing extra becomes 0; an extra that is not a number makes Long.parseLong throw
        // NumberFormatException.
        track(toLong(extras.get("actor_id")), toLong(extras.get("news_item_id")), alert,
                toLong(extras.get("api_id")), extras.get("news_type"));
        return null;
    }

    @Override
    public int getNextId(String alert, Map<String, String> extras) {
        // The same id for every push, matching the NOTIFICATION_ID that populate posts and
        // cancels.
        return NOTIFICATION_ID;
    }

    private static long toLong(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    /**
     * Shows the latest stored notification, or a count when there are several; with none stored,
     * removes it.
     */
    public void populate() {
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        new NotificationsResolver(mContext, TransientContract.instance()).lookupAll(new Resolver.IMany() {
            @Override
            public void start() {
            }

            @Override
            public void one(ContentValues vals) {
                rows.add(vals);
            }

            @Override
            public void finish() {
            }
        });

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no stored rows, cancel clears any summary still showing.
        if (rows.isEmpty()) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        // The last row delivered counts as the latest. Example: with three rows the title is the
        // multiple-notification string with 3 and the text comes from the third row; with one row
        // the title is that row's authors_username.
        ContentValues last = rows.get(rows.size() - 1);
        String title = rows.size() > 1
                ? mContext.getString(R.string.notification_title_multiple, rows.size())
                : last.getAsString("authors_username");
        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_left_note)
                .setContentTitle(title)
                .setContentText(last.getAsString("notifications_text"))
                .setContentIntent(getContentIntent())
                .setDeleteIntent(getDeleteIntent())
                .setAutoCancel(true)
                .build();
        // Posting with the fixed id updates any summary already showing rather than adding a
        // second one.
        nm.notify(NOTIFICATION_ID, notification);
    }
}
