/*
 * Looks up the signed-in user's profile and note count through the base class's query helpers,
 * using the shared contract for the URIs.
 */
package com.renmenix.findery.content.resolvers;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Function;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;

public class CurrentUserResolver extends Resolver {

    public CurrentUserResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * Each projected column is copied as a string into a ContentValues keyed by its column name;
     * if the query finds no row, func is never called.
     */
    public void lookupCurrentUser(final Function<ContentValues, Void> func) {
        lookupOne(contract().currentUserUri(), new String[] {
                "authors_id",
                "authors_username",
                "authors_image_url",
                "authors_name",
                "authors_blog_url",
                "authors_description",
                "authors_hometown",
                "authors_twitter",
                "authors_email"
        }, func);
    }

    /**
     * Counts the note rows for the author id that CurrentUser reports. Returns -1, not 0, when the
     * query yields no cursor at all.
     */
    public int lookupCurrentUserNoteCount() {
        return count(contract().authorNotesUri(CurrentUser.apiId()), new String[] {
                "notes_id"
        });
    }

}
