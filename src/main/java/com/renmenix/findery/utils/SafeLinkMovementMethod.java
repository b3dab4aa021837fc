/*
 * Handles taps on text links through the platform LinkMovementMethod, but any exception thrown
 * while following a link is caught, logged and reported with a short toast instead of propagating.
 */
package com.renmenix.findery.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.renmenix.findery.R;

import timber.log.Timber;

public class SafeLinkMovementMethod extends LinkMovementMethod {
    /**
     * One shared, stateless instance is created eagerly and returned by getInstance.
     */
    private static SafeLinkMovementMethod mSafeLinkMovementMethod = new SafeLinkMovementMethod();

    public static SafeLinkMovementMethod getInstance() {
        return mSafeLinkMovementMethod;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean result = false;
        try {
            result = super.onTouchEvent(widget, buffer, event);
        } catch (Exception ex) {
            Timber.w("attempted to launch a malformed link: " + ex.getMessage());
            ToastUtils.showToast(widget.getContext(), R.string.toast_malformed_link,
                    Toast.LENGTH_SHORT);
            // Reporting the touch as handled stops it from being processed further after the
            // failure.
            result = true;
        }
        return result;
    }
}
