// Stands in for Play services' ConnectionResult: an error code and the resolution that fixes it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int code, PendingIntent resolution) {
        mCode = code;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mCode;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }

    /**
     * Only the resolution is checked here; Play services also needs a nonzero error code.
     */
    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // A null resolution makes this throw, where Play services just returns.
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + mCode + "}";
    }
}
