/*
 * Looks up the current user's follow relationship with a notemap and a notemap's author id. Each
 * lookup is a single-row cursor passed to a callback.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;

public class NotemapsResolver extends Resolver {

    public NotemapsResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * Always reads through UserContract, whatever contract this resolver was built with.
     */
    public void lookupUserNotemapsRelationships(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(UserContract.instance().userNotemapsRelationshipUri(apiId), new String[] {
                "user_notemaps_relationships_notemap_id",
                "user_notemaps_relationships_is_following"
        }, func);
    }

    /**
     * Queries the notemap row itself and projects only its author id, so the callback's cursor
     * holds that one column.
     */
    public void lookupNotemapAuthor(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().notemapUri(apiId), new String[] {
                "authors_id"
        }, func);
    }

}
