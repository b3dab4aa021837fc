/*
 * Reuses NotemapsAdapter with the discovery notemap row layout and the flag set to true,
 * optionally passing an owner API id through to the base class.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;

import com.renmenix.findery.R;

/**
 * Adapter for showing Notemap data in the Discovery list.
 */
public class DiscoverNotemapsAdapter extends NotemapsAdapter {

    public DiscoverNotemapsAdapter(Context context, Cursor c) {
        super(context, c, R.layout.item_discovery_notemap, true);
    }

    public DiscoverNotemapsAdapter(Context context, Cursor cursor, long notemapsOwnerApiId) {
        super(context, cursor, R.layout.item_discovery_notemap, true, notemapsOwnerApiId);
    }
}
