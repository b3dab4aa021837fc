// Stands in for the Facebook SDK 3.x UiLifecycleHelper: links a status callback to its activity until onDestroy.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {
    static final List<UiLifecycleHelper> sHelpers = new ArrayList<>();

    final Activity mActivity;
    final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
        sHelpers.add(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Ignored here, where the SDK hands the result to the active session to finish a login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        sHelpers.remove(this);
    }
}
