package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renmenix.findery.R;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

/**
 * Changes the signed-in user's password. The service then signs out and back in with the new
 * password, and this screen closes on the resulting USER_CHANGED.
 */
public class ChangePasswordActivity extends ChildActivity {

    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private View mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mCurrentPassword = (EditText) UIUtils.findViewById(this, R.id.edit_change_password_current);
        mNewPassword = (EditText) UIUtils.findViewById(this, R.id.edit_change_password_new);
        mButton = UIUtils.findViewById(this, R.id.button_change_password_save);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserUpdate update = new UserUpdate();
                update.currentPassword = mCurrentPassword.getText().toString();
                update.newPassword = mNewPassword.getText().toString();
                // The service takes an update without both passwords for a plain profile update.
                if (TextUtils.isEmpty(update.currentPassword) || TextUtils.isEmpty(update.newPassword)) {
                    Interactions.displayAlertDialog(ChangePasswordActivity.this, "ChangePassword",
                            getString(R.string.dialog_title_hold_it_now),
                            getString(R.string.dialog_message_password_blank), getString(R.string.button_ok));
                } else {
                    mButton.setEnabled(false);
                    new ApiServiceClient(ChangePasswordActivity.this).updateProfile(CurrentUser.apiId(), update);
                }
            }
        });

        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.account.USER_CHANGED");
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
            if ("com.renmenix.findery.event.account.USER_CHANGED".equals(intent.getAction())) {
                finish();
            } else {
                mButton.setEnabled(true);
                Interactions.displayAlertDialog(ChangePasswordActivity.this, "ChangePassword",
                        getString(R.string.dialog_title_uh_oh),
                        TextUtils.join("\n", intent.getStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS")),
                        getString(R.string.button_ok));
            }
        }
    };
}
