/*
 * Routes local broadcasts to callbacks keyed by intent action. register builds a filter from the
 * map's keys, wraps the map in a receiver that looks up each arriving action, and registers it
 * with the LocalBroadcastManager; the returned receiver is the handle that unregister needs to
 * stop delivery.
 */
package com.renmenix.findery.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Function;

import java.util.Map;

public class Broadcasts {
    public static BroadcastReceiver register(
            final Context ctx,
            final Map<String, Function<Intent, Void>> actions) {

        IntentFilter filt = new IntentFilter();
        for (final String act : actions.keySet()) {
            filt.addAction(act);
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                // The map is looked up on each delivery, so later changes to it affect which
                // callback runs but not which actions the filter lets in.
                if (actions.containsKey(act)) {
                    actions.get(act).apply(intent);
                }
            }
        };

        LocalBroadcastManager.getInstance(ctx).registerReceiver(
                receiver, filt);

        return receiver;
    }

    public static void unregister(Context ctx, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }
}
