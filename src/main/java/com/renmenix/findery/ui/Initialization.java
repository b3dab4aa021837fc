/*
 * View wiring helpers that look up each given id under a root view and apply one setting to it: a
 * click listener, visibility, enabled state or a shared text watcher. All but textWatcherGroup
 * call methods on the found view without a null check, so each id passed to them must exist under
 * the root.
 */
package com.renmenix.findery.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Function;

public class Initialization {
    public static void connectAsClickListener(
            View view,
            View.OnClickListener listener,
            int... ids) {

        for (int id : ids) {
            View v = view.findViewById(id);
            v.setOnClickListener(listener);
        }
    }

    public static void show(View view, boolean visible, int... ids) {
        for (int id : ids) {
            View v = view.findViewById(id);
            // Hidden views use GONE, so they also give up their layout space.
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void enable(View view, boolean enabled, int[] ids) {
        for (int id : ids) {
            view.findViewById(id)
                .setEnabled(enabled);
        }
    }

    public static void textWatcherGroup(
            View view,
            int[] ids,
            final Function<Void, Void> func) {

        // One watcher instance is shared by every field, and func runs after any change in any of
        // them.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                func.apply(null);
            }
        };

        for (int id : ids) {
            View v = view.findViewById(id);
            // Ids that resolve to something other than a TextView, or to nothing, are skipped.
            if (v instanceof TextView) {
                ((TextView)v).addTextChangedListener(watcher);
            }
        }
    }
}
