/*
 * Sends each content query through the controllers the subclass supplies and returns the first
 * non-null cursor. That cursor is registered for change notifications on the queried uri. Type
 * lookup, delete and insert do no work and return null or zero.
 */
package com.renmenix.findery.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public abstract class AbstractContentProvider extends ContentProvider {

	/**
	 * Read on every query, so the list order decides which controller wins when more than one
	 * would accept the same uri.
	 */
	protected abstract List<Controller> getControllers();
	
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {    	
    	List<Controller> controllers = this.getControllers();
    	Cursor rv = null;
    	// the first controller that matches the uri wins
    	for (int i = 0, size = controllers.size(); rv == null && i < size; i++) {
    		Controller c = controllers.get(i);
    		rv = c.query(uri, projection, selection, selectionArgs, sortOrder);

    	}
			
		if (rv != null) {
			// With the uri registered, the cursor hears any change notified for that uri and can
			// reload.
			rv.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		// Null when no controller accepted the uri.
		return rv;
    }

    
    @Override
    public String getType(Uri uri) {
    	return null;
    }

    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
