// Stands in for the Facebook SDK 3.x Session: a login opens one with a token made for the run; its activity's callbacks are told.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActive;

    private final Activity mActivity;
    private String mToken = UUID.randomUUID().toString();
    private SessionState mState = SessionState.OPENED;

    private Session(Activity activity) {
        mActivity = activity;
    }

    public static Session openActiveSession(Activity activity) {
        sActive = new Session(activity);
        sActive.tell();
        return sActive;
    }

    private void tell() {
        SessionState state = mState;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (UiLifecycleHelper h : new ArrayList<>(UiLifecycleHelper.sHelpers)) {
                if (h.mActivity == mActivity && h.mCallback != null && !mActivity.isDestroyed()) {
                    h.mCallback.call(this, state, null);
                }
            }
        });
    }

    public static Session getActiveSession() {
        return sActive;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public String getAccessToken() {
        return mToken;
    }

    /**
     * Only drops the token and tells the callbacks, where the SDK also clears its cached token
     * information.
     */
    public void closeAndClearTokenInformation() {
        mToken = null;
        mState = SessionState.CLOSED;
        tell();
    }
}
