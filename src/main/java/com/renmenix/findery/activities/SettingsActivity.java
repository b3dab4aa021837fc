/*
 * Shows the settings screen, where four buttons share one click listener that either opens another
 * screen or starts sign-out. Sign-out goes through a confirmation dialog, then shows a loading
 * dialog and calls both the Facebook sign-out and the API sign-out. A listener registered on
 * CurrentUser closes that loading dialog on any user change, and it finishes the activity once the
 * account is null. The listener is attached in onCreate and removed in onDestroy, and onStart asks
 * for a prefs-only sync each time the screen becomes visible.
 */
package com.renmenix.findery.activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.fragments.LoadingDialogFragment;
import com.renmenix.findery.fragments.SignInFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

public class SettingsActivity extends ChildActivity {

    /**
     * Created in onCreate and used only by the positive button of the sign-out dialog.
     */
    private ApiServiceClient mClient;

    /**
     * Built once in onCreate, shown by the sign-out confirmation and dismissed in userChanged, so
     * both paths share this one instance.
     */
    private LoadingDialogFragment mLoadingFragment = null;

    /**
     * One listener serves all four buttons by switching on the view id; an id not listed here
     * falls through and does nothing.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_notifications:
                    Interactions.startNotificationsActivity(SettingsActivity.this);
                    break;
                case R.id.button_change_email:
                    Interactions.startChangeEmail(SettingsActivity.this);
                    break;
                case R.id.button_change_password:
                    Interactions.startChangePassword(SettingsActivity.this);
                    break;
                case R.id.button_sign_out:
                    signOut();
                    break;
            }
        }
    };

    /**
     * Only userChanged reacts; the other two callbacks are left empty on purpose because this
     * screen has nothing to update for them.
     */
    private final CurrentUser.IListener mCurrentUserListener = new CurrentUser.IListener() {
        @Override
        public void userChangeStarted(Account account) {

        }

        @Override
        public void userChanged(Account account) {
            // The dismissal runs on every user change, not only after a sign-out started from this
            // screen.
            UIUtils.dismissDialogFragment(mLoadingFragment);
            // A null account means no user is signed in any more; the isFinishing check keeps
            // finish from being called on an activity that is already closing.
            if (account == null && !SettingsActivity.this.isFinishing()){
                // user has logged out. this activity is no longer valid.
                finish();
            }

        }

        @Override
        public void userProfileUpdated(Account account) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setupButtons();

        mClient = new ApiServiceClient(this);
        // Created up front so it already exists before any button can start sign-out.
        mLoadingFragment = LoadingDialogFragment.create(getString(R.string.profile_sign_out_loading_dialog_text));

        CurrentUser.listen(mCurrentUserListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PREFS_ONLY);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the listen call in onCreate so this activity gets no callbacks after it is
        // destroyed.
        CurrentUser.forget(mCurrentUserListener);
    }

    /**
     * The layout must contain all four ids, because a missing view makes findViewById return null
     * and the following setOnClickListener throw.
     */
    private void setupButtons() {
        View notifications = findViewById(R.id.button_notifications);
        notifications.setOnClickListener(mOnClickListener);
        View email = findViewById(R.id.button_change_email);
        email.setOnClickListener(mOnClickListener);
        View password = findViewById(R.id.button_change_password);
        password.setOnClickListener(mOnClickListener);
        View signout = findViewById(R.id.button_sign_out);
        signout.setOnClickListener(mOnClickListener);
    }

    /**
     * Only builds and shows the confirmation; no sign-out work happens unless the positive button
     * is pressed.
     */
    private void signOut() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.profile_sign_out_dialog_title);
        dialog.setMessage(getString(R.string.profile_sign_out_dialog_text));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.profile_sign_out_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading dialog goes up before the sign-out calls and stays until the
                // CurrentUser listener reports the change.
                mLoadingFragment.show(getSupportFragmentManager(), "Signing out");
                SignInFragment.facebookSignOut();

                mClient.signOutApi();
            }
        });
        // The neutral slot carries the negative label and just closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.profile_sign_out_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        // Showing a dialog on an activity that is finishing can fail, so it is skipped then.
        if (!isFinishing()) {
            dialog.show();
        }

    }


}
