package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ToastUtils;

/**
 * While in front, shows the service's connection errors in a dialog and its success messages in a
 * toast, and passes each error's status code (0 when none) to onConnectionError.
 */
public class ConnectionAwareActivity extends FragmentActivity {
    private static final String TAG = "findery/activities/ConnectionAwareActivity";

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.CONNECTION_ERROR".equals(intent.getAction())) {
                String message = intent.getStringExtra("com.renmenix.findery.extra.general.ERROR_MESSAGE");
                if (message != null) {
                    Interactions.showNoConnectionDialog(ConnectionAwareActivity.this, TAG, message);
                }
                onConnectionError(intent.getIntExtra("com.renmenix.findery.extra.general.ERROR_CODE", 0));
            } else {
                ToastUtils.showToast(ConnectionAwareActivity.this,
                        intent.getStringExtra("com.renmenix.findery.extra.general.SUCCESS.MESSAGE"),
                        Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.CONNECTION_ERROR");
        filter.addAction("com.renmenix.findery.event.CONNECTION_SUCCESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
    }

    protected void onConnectionError(int code) {
    }
}
