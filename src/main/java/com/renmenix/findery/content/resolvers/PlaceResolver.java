/*
 * Fetches one place's id, name and city as a cursor for a callback.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;

public class PlaceResolver extends Resolver {

    public PlaceResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
    }

    /**
     * The callback sees the row only when it exists, and only until it returns.
     */
    public void lookupPlace(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().placeUri(apiId), new String[] {
                "places_id", "places_name", "places_city"
        }, func);
    }

}
