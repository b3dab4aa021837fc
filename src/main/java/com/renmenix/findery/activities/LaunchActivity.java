/*
 * Shows the sign-up and sign-in choices. Each one opens the sign-in screen with its own mode and
 * flags, and the sign-ups also log a tracking event and an Adjust event. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, closes this screen once the account
 * changes to a signed-in user. Completing sign-up or sign-in elsewhere therefore also dismisses
 * it. Lifecycle hooks report start and stop to tracking and activate Facebook app event logging on
 * resume.
 */
package com.renmenix.findery.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AppEventsLogger;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.SafeLinkMovementMethod;

public class LaunchActivity extends Activity {

    TextView mSkipButton;
    TextView mSignUp;
    TextView mSignIn;
    TextView mPrivacy;
    TextView mFacebookSignUp;
    TextView mGoogleSignUp;

    /**
     * Also checks signedIn, so an account change that leaves no user signed in does not close the
     * screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            if ("com.renmenix.findery.event.account.USER_CHANGED".equals(act) && CurrentUser.signedIn()) {
                finish();
            }
        }
    };

    /**
     * Only Skip closes this screen directly. The sign-up and sign-in choices leave it open, and it
     * closes through the receiver once a user is signed in.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.label_launch_skip:
                    finish();
                    break;
                case R.id.label_launch_sign_up_email:
                    // The email, Facebook and Google sign-ups share mode 1 and differ only in the
                    // boolean flags passed; plain sign-in uses mode 0.
                    Interactions.startSignInActivity(LaunchActivity.this, 1, false, false, false, false, false);
                    Tracking.categoryEvent("signup_start", "user");
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_SIGNUP"));
                    break;
                case R.id.label_launch_sign_in:
                    Interactions.startSignInActivity(LaunchActivity.this, 0, true, false, false, false, false);
                    break;
                case R.id.button_launch_facebook_sign_up:
                    Interactions.startSignInActivity(LaunchActivity.this, 1, true, false, false, true, false);
                    Tracking.categoryEvent("facebook_signup_start", "user");
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_FACEBOOK_SIGNUP"));
                    break;
                case R.id.button_launch_google_sign_up:
                    Interactions.startSignInActivity(LaunchActivity.this, 1, true, false, false, false, true);
                    Tracking.categoryEvent("google_signup_start", "user");
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_GOOGLE_SIGNUP"));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        initUi();
        // Stays registered for the activity's whole life, so a sign-in finished in a screen
        // started from here still reaches the receiver while this one sits behind it.
        register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so tracking sees each visible period.
        Tracking.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracking.activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, using the app id read from resources.
        AppEventsLogger.activateApp(this, getResources().getString(
                R.string.facebook_app_id));
    }

    private void initUi() {
        mSkipButton = (TextView) findViewById(R.id.label_launch_skip);
        mSkipButton.setOnClickListener(mClickListener);

        mSignUp = (TextView) findViewById(R.id.label_launch_sign_up_email);
        mSignUp.setOnClickListener(mClickListener);

        mPrivacy = (TextView) findViewById(R.id.label_launch_privacy_policy);
        // The movement method makes links inside the privacy text respond to taps.
        mPrivacy.setClickable(true);
        mPrivacy.setMovementMethod(SafeLinkMovementMethod.getInstance());

        mSignIn = (TextView) findViewById(R.id.label_launch_sign_in);
        // ORs in the underline flag so the existing paint flags are kept.
        mSignIn.setPaintFlags(mSignIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mSignIn.setOnClickListener(mClickListener);

        mFacebookSignUp = (TextView) findViewById(R.id.button_launch_facebook_sign_up);
        mFacebookSignUp.setOnClickListener(mClickListener);

        mGoogleSignUp = (TextView) findViewById(R.id.button_launch_google_sign_up);
        mGoogleSignUp.setOnClickListener(mClickListener);
    }

    private void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.account.USER_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
