package com.renmenix.findery.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Class that handles a static instance of a toast so no more than one appears on the screen at any
 * given time
 */
public class ToastUtils {
    /**
     * Holding the last toast statically keeps its Context alive until the next toast replaces it;
     * it must only be touched from the main thread.
     */
    private static Toast mToast = null;

    /**
     * Shows a toast as effectively as possible by ensuring no more than one toast is visible at any
     * time, and removing any previous toast.
     *
     * @param context    to use for displaying the toast
     * @param message    to use within the toast
     * @param toastType  constraint to define how long to display the toast
     * @param toastLayer constraint for where to show toast as defined by {@link
     *                   android.view.Gravity}
     */
    public static void showGravitedToast(Context context, int message, int toastType,
                                         int toastLayer) {
        // The previous toast is cancelled first so toasts replace each other instead of queuing.
        dismissToast();
        mToast = Toast.makeText(context, message, toastType);
        // Zero x and y offsets place the toast exactly at the requested gravity.
        mToast.setGravity(toastLayer, 0, 0);
        mToast.show();
    }

    /**
     * Shows a toast as effectively as possible by ensuring no more than one toast is visible at any
     * time, and removing any previous toast.
     *
     * @param context    to use for displaying the toast
     * @param message    to use within the toast
     * @param toastType  constraint to define how long to display the toast
     * @param toastLayer constraint for where to show toast as defined by {@link
     *                   android.view.Gravity}
     */
    public static void showGravitedToast(Context context, String message, int toastType,
                                         int toastLayer) {
        dismissToast();
        mToast = Toast.makeText(context, message, toastType);
        mToast.setGravity(toastLayer, 0, 0);
        mToast.show();
    }

    /**
     * Shows a toast as effectively as possible by ensuring no more than one toast is visible at any
     * time, and removing any previous toast.
     *
     * @param context    to use for displaying the toast
     * @param message    to use within the toast
     * @param toastType  constraint to define how long to display the toast
     */
    public static void showToast(Context context, int message, int toastType) {
        dismissToast();
        mToast = Toast.makeText(context, message, toastType);
        mToast.show();
    }

    /**
     * Shows a toast as effectively as possible by ensuring no more than one toast is visible at any
     * time, and removing any previous toast.
     *
     * @param context    to use for displaying the toast
     * @param message    to use within the toast
     * @param toastType  constraint to define how long to display the toast
     */
    public static void showToast(Context context, String message, int toastType) {
        dismissToast();
        mToast = Toast.makeText(context, message, toastType);
        mToast.show();
    }

    private static void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
