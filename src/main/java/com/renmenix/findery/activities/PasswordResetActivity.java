package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renmenix.findery.R;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ToastUtils;
import com.renmenix.findery.utils.UIUtils;

/**
 * Asks the API to mail a password reset link. Returns RESULT_OK once the request succeeded.
 */
public class PasswordResetActivity extends ChildActivity {

    private EditText mEmail;
    private View mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        mEmail = (EditText) UIUtils.findViewById(this, R.id.edit_password_reset_email);
        mEmail.setText(getIntent().getStringExtra("com.renmenix.findery.activities.extras.EMAIL"));
        mButton = UIUtils.findViewById(this, R.id.button_password_reset);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmail.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    mButton.setEnabled(false);
                    new ApiServiceClient(PasswordResetActivity.this).resetPassword(email);
                } else {
                    Interactions.displayAlertDialog(PasswordResetActivity.this, "PasswordReset",
                            getString(R.string.dialog_title_hold_it_now),
                            getString(R.string.dialog_message_invalid_email), getString(R.string.button_ok));
                }
            }
        });

        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.PASSWORD_RESET_SUCCESS");
        filter.addAction("com.renmenix.findery.event.PASSWORD_RESET_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.PASSWORD_RESET_SUCCESS".equals(intent.getAction())) {
                ToastUtils.showToast(PasswordResetActivity.this, R.string.password_reset_sent, Toast.LENGTH_LONG);
                PasswordResetActivity.this.setResult(RESULT_OK);
                finish();
            } else {
                mButton.setEnabled(true);
                Interactions.displayAlertDialog(PasswordResetActivity.this, "PasswordReset",
                        getString(R.string.dialog_title_uh_oh),
                        getString(R.string.password_reset_failed), getString(R.string.button_ok));
            }
        }
    };
}
