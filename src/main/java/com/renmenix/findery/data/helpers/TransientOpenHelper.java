package com.renmenix.findery.data.helpers;

import android.content.Context;

/*
 * Represents data that can be cleared at will by the application during normal operations
 */

public class TransientOpenHelper extends OpenHelper {
    public TransientOpenHelper(Context context) {
        // A version higher than the file's stored version makes the asset helper run its upgrade
        // path.
        super(context, "transient.db", 9);
    }

}
