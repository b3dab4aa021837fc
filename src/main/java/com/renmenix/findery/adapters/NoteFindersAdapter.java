package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;

import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;

/**
 * Adapter to display a list of users related to a note. We show an emblem on the avatar
 * of users who favorited the note.
 */
public class NoteFindersAdapter extends AuthorsSmallAvatarAdapter {

    public NoteFindersAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    protected boolean isEmblemVisible(Cursor cr) {
        UserNotesRelationshipCursor r = UserNotesRelationshipCursor.getInstance();
        return r.getIsFavorited(cr);
    }
}
