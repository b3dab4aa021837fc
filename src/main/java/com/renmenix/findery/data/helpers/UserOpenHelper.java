package com.renmenix.findery.data.helpers;

import android.content.Context;

import com.google.common.collect.Iterables;

import java.util.Arrays;

/**
 * Connection to Sqlite database related to metadata that pertains to the current logged-in user.
 */

public class UserOpenHelper extends OpenHelper {

    public UserOpenHelper(Context context) {
        // This is a separate file from transient.db, so user-specific rows can be handled on their
        // own.
        super(context, "user.db", 8);
    }

    @Override
    protected Iterable<String> getAllTables() {
        String[] tables = new String[] {
                /** Local Tables */
                "authentications",

                /** Metadata Tables */
                "user_authors_relationships",
                "user_notes_relationships",
                "user_notemaps_relationships",
                "user_comments_relationships",

                /** Data Tables */
                "private_notes_table",
                "settings",

                /** Association Tables */
                "assoc_flagged_notes",
                "assoc_note_recipients",
        };
        // Adds the base-class names as well, so clearing user.db also deletes from every table
        // name the transient helper lists.
        return Iterables.concat(super.getAllTables(), Arrays.asList(tables));
    }
}
