/*
 * Callback that receives a ViewSwitcher through onContextualShown.
 */
package com.renmenix.findery.ui;

import android.widget.ViewSwitcher;

public interface OnContextualListener {
    public void onContextualShown(ViewSwitcher v);
}
