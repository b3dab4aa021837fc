package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.renmenix.findery.R;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

/**
 * Changes the signed-in user's email through a profile update; closes when the service reports the
 * change.
 */
public class ChangeEmailActivity extends ChildActivity {

    private EditText mEmail;
    private View mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        mEmail = (EditText) UIUtils.findViewById(this, R.id.edit_change_email);
        mButton = UIUtils.findViewById(this, R.id.button_change_email_save);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserUpdate update = new UserUpdate();
                update.email = mEmail.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(update.email).matches()) {
                    mButton.setEnabled(false);
                    new ApiServiceClient(ChangeEmailActivity.this).updateProfile(CurrentUser.apiId(), update);
                } else {
                    Interactions.displayAlertDialog(ChangeEmailActivity.this, "ChangeEmail",
                            getString(R.string.dialog_title_hold_it_now),
                            getString(R.string.dialog_message_invalid_email), getString(R.string.button_ok));
                }
            }
        });

        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.USER_EMAIL_CHANGED");
        filter.addAction("com.renmenix.findery.event.USER.UPDATE.FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onConnectionError(int code) {
        mButton.setEnabled(true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.USER_EMAIL_CHANGED".equals(intent.getAction())) {
                finish();
            } else {
                mButton.setEnabled(true);
                Interactions.displayAlertDialog(ChangeEmailActivity.this, "ChangeEmail",
                        getString(R.string.dialog_title_uh_oh),
                        TextUtils.join("\n", intent.getStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS")),
                        getString(R.string.button_ok));
            }
        }
    };
}
