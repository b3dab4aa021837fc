/*
 * Reads the current user's relationship flags for one note and passes the row to a callback
 * through the base class's single-row lookup.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;

public class NotesResolver extends Resolver {

    public NotesResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * Uses this resolver's own contract, unlike the news resolver's note relationship lookup, and
     * also projects the found and unfound flags.
     */
    public void lookupUserNotesRelationships(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().userNotesRelationshipsUri(apiId), new String[] {
                "user_notes_relationships_note_id",
                "user_notes_relationships_can_favorite",
                "user_notes_relationships_is_favorited",
                "user_notes_relationships_is_found",
                "user_notes_relationships_is_unfound"
        }, func);
    }

}
