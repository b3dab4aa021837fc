/*
 * Reads the current user's relationship to one comment, using the base class's single-row cursor
 * lookup and passing the row to a callback.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;

public class CommentsResolver extends Resolver {

    public CommentsResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * The callback runs only when a row exists, and the cursor is closed right after it returns,
     * so it must not be kept.
     */
    public void lookupUserCommentsRelationships(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().userCommentsRelationshipsUri(apiId), new String[] {
                "user_comments_relationships_comment_id",
                "user_cs_relationships_can_favorite",
                "user_cs_relationships_is_favorited"
        }, func);
    }

}
