/*
 * Common calls for showing an author in a list; both AuthorCursor and FollowersCursor implement
 * it.
 */
package com.renmenix.findery.content.cursors;

import android.database.Cursor;
import android.net.Uri;

public interface AuthorListItem {
    Uri getAvatarUri(Cursor cr);
    String getUserName(Cursor cr);
    String getName(Cursor cr);
    String getHomeTown(Cursor cr);
}
