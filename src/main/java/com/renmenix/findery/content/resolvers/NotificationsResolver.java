/*
 * Streams every notification row as string values to a listener, using the base class's multi-row
 * helper.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;

import com.renmenix.findery.content.FinderyContract;

public class NotificationsResolver extends Resolver {

    /**
     * Public, so callers can rely on these exact keys in each ContentValues passed to IMany.one.
     */
    public static final String[] PROJECTION = {
            "authors_username",
            "authors_image_url",
            "notifications_text",
            "notifications_actor_id",
            "notifications_news_item_id",
            "notifications_api_id",
            "notifications_news_type"
    };


    public NotificationsResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * If the query returns no cursor, none of the listener's methods are called, including start
     * and finish.
     */
    public void lookupAll(IMany many) {
        lookupMany(contract().notificationsUri(), PROJECTION, many);
    }

}
