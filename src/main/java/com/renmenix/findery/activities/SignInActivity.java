/*
 * Hosts the sign-in fragment and turns the launching intent's extras into fragment arguments; an
 * absent extra falls back to a default. The title follows the requested mode and changes again
 * when the fragment reports a toggle through SignInUpToggleWatcher. A local receiver waits for the
 * USER_CHANGED broadcast, then, if the intent carried a pending action, runs it with a flag
 * marking that sign-in was needed, and closes the screen. Activity results with request code 32769
 * are passed on to the fragment, and an OK result for 1001 closes the screen. onDestroy removes
 * the receiver and, when an id was given, the interactive log-in registration.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.fragments.SignInFragment;
import com.renmenix.findery.ui.Fragments;
import com.renmenix.findery.utils.SignedInActionUtils;

public class SignInActivity extends ChildActivity implements SignInFragment.SignInUpToggleWatcher {

    /**
     * Keys of the launching intent's extras; each is read by one of the private getters below.
     */
    public static final String EXTRA_ID = "com.renmenix.findery.extras.SignInActivity.ID";
    public static final String EXTRA_MODE = "com.renmenix.findery.extras.SignInActivity.MODE";
    public static final String EXTRA_INCLUDE_OTHER_SERVICES = "com.renmenix.findery.extras.SignInActivity.INCLUDE_OTHER_SERVICES";
    public static final String EXTRA_INCLUDE_SWITCHER = "com.renmenix.findery.extras.SignInActivity.INCLUDE_SWITCHER";
    public static final String EXTRA_INCLUDE_TERMS = "com.renmenix.findery.extras.SignInActivity.INCLUDE_TERMS";

    /**
     * These sign-up flags count as false when they are absent.
     */
    public static final String EXTRA_SIGNUP_FACEBOOK = "com.renmenix.findery.extras.SignInActivity.SIGNUP_FACEBOOK";
    public static final String EXTRA_SIGNUP_GOOGLE = "com.renmenix.findery.extras.SignInActivity.SIGNUP_GOOGLE";
    public static final String EXTRA_SIGNUP_FROM_LAUNCH = "com.renmenix.findery.extras.SignInActivity.SIGNUP.FROM_LAUNCH";

    /**
     * An action id of -1, or none at all, means no pending action. When an id is set, the bundle
     * must be present as well.
     */
    public static final String EXTRA_ACTION_ID = "com.renmenix.findery.extras.SignInActivity.ACTION_ID";
    public static final String EXTRA_ACTION_BUNDLE = "com.renmenix.findery.extras.SignInActivity.ACTION_BUNDLE";

    /**
     * getMode falls back to MODE_SIGN_IN when the intent has no mode extra.
     */
    public static final int MODE_SIGN_IN = 0;
    public static final int MODE_SIGN_UP = 1;

    /**
     * Stays null unless EXTRA_ID was passed; onDestroy uses it to unregister from interactive
     * log-in.
     */
    private String mSignInId;

    /**
     * Assigned inside the inject callback on a fresh start, or found by container id after
     * recreation; onActivityResult forwards results to it.
     */
    private Fragment signInFragment;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.account.USER_CHANGED".equals(act)){
                // Example: action id 5 with a bundle gets extra_had_to_sign set to true and goes
                // to SignedInActionUtils.doAction; with no action id the screen just finishes.
                if (hasExtraAction()){
                    int actionId = getIntent().getIntExtra(EXTRA_ACTION_ID, -1);
                    Bundle actionBundle = getIntent().getBundleExtra(EXTRA_ACTION_BUNDLE);

                    // Relies on EXTRA_ACTION_BUNDLE being supplied, since getBundleExtra returns
                    // null when it is missing.
                    actionBundle.putBoolean("extra_had_to_sign", true);
                    SignedInActionUtils.doAction(SignInActivity.this, actionId, actionBundle);
                }
                // Runs whether or not an action was replayed, so any user change closes this
                // screen.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode = getMode();
        // Only MODE_SIGN_IN, which is 0, gives the sign-in title; any other value, such as 1 or 7,
        // shows sign-up.
        setTitle(mode == MODE_SIGN_IN ? R.string.sign_in : R.string.sign_up);

        if (getIntent().hasExtra(EXTRA_ID)){
            mSignInId = getIntent().getStringExtra(EXTRA_ID);
        }

        //this should only reload on creation
        if (savedInstanceState == null) {
            // Injection happens only on a fresh start, because after recreation the fragment
            // manager restores the fragment and a second one would be added.
            Fragments.inject(getSupportFragmentManager(), android.R.id.content, R.layout.fragment_sign_in, new Function<Void, Fragment>() {
                @Override
                public Fragment apply(Void input) {
                    Bundle args = new Bundle();
                    // Each argument copies one intent extra after the getter has applied its
                    // default.
                    args.putInt("com.renmenix.findery.args.SignInFragment.MODE", getMode());
                    args.putBoolean("com.renmenix.findery.args.SignInFragment.INCLUDE_OTHER_SERVICES", includeOtherServices());
                    args.putBoolean("com.renmenix.findery.args.SignInFragment.INCLUDE_TERMS", includeTerms());
                    args.putBoolean("com.renmenix.findery.args.SignInFragment.INCLUDE_SWITCHER", includeSwitcher());

                    args.putBoolean("com.renmenix.findery.args.SignInFragment.SIGNUP_FACEBOOK", getSignupFacebook());
                    args.putBoolean("com.renmenix.findery.args.SignInFragment.SIGNUP_GOOGLE", getSignupGoogle());
                    args.putBoolean("com.renmenix.findery.args.SignInFragment.FROM_LAUNCH", getLaunchFromSignup());

                    // Stored in the field so that later activity results can be forwarded to this
                    // fragment.
                    signInFragment = Fragments.instantiate(SignInActivity.this, SignInFragment.class, args);
                    return signInFragment;
                }
            });
        }
        else{
            // Picks up the fragment the framework restored into the content container.
            signInFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }


        // Registered on every creation, including recreation, and undone in onDestroy.
        register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();

        // isEmpty is true for both null and "", so nothing is unregistered unless a real id was
        // passed.
        if (!TextUtils.isEmpty(mSignInId)){
            CurrentUser.unregisterFromInteractiveLogIn(mSignInId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 closes the screen only on RESULT_OK; other result codes leave it open.
        if (requestCode == 1001 && resultCode == RESULT_OK){
            finish();
        }
        else if (requestCode == 32769){
            // Request 32769 is handed to the fragment by hand; result codes other than 32769 and
            // 1001 are ignored here.
            signInFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void register(){
        IntentFilter filt = new IntentFilter();
        filt.addAction("com.renmenix.findery.event.account.USER_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);
    }

    private void unregister(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * -1 is the marker for no action, so -1 can never be used as a real action id.
     */
    private boolean hasExtraAction(){
        return getIntent().getIntExtra(EXTRA_ACTION_ID, -1) != -1;
    }

    private int getMode() {
        return getIntent().getIntExtra(EXTRA_MODE, MODE_SIGN_IN);
    }

    /**
     * An absent extra counts as true; the switcher and terms getters below follow the same rule.
     */
    private boolean includeOtherServices(){
        return getIntent().hasExtra(EXTRA_INCLUDE_OTHER_SERVICES) ?
                getIntent().getBooleanExtra(EXTRA_INCLUDE_OTHER_SERVICES, true) : true;
    }
    private boolean includeSwitcher(){
        return getIntent().hasExtra(EXTRA_INCLUDE_SWITCHER) ?
                getIntent().getBooleanExtra(EXTRA_INCLUDE_SWITCHER, true) : true;
    }
    private boolean includeTerms(){
        return getIntent().hasExtra(EXTRA_INCLUDE_TERMS) ?
                getIntent().getBooleanExtra(EXTRA_INCLUDE_TERMS, true) : true;
    }

    /**
     * An absent extra counts as false; the Google and from-launch getters follow the same rule.
     */
    private boolean getSignupFacebook(){
        return getIntent().hasExtra(EXTRA_SIGNUP_FACEBOOK) ?
                getIntent().getBooleanExtra(EXTRA_SIGNUP_FACEBOOK, false) : false;
    }
    private boolean getSignupGoogle(){
        return getIntent().hasExtra(EXTRA_SIGNUP_GOOGLE) ?
                getIntent().getBooleanExtra(EXTRA_SIGNUP_GOOGLE, false) : false;
    }

    private boolean getLaunchFromSignup(){
        return getIntent().hasExtra(EXTRA_SIGNUP_FROM_LAUNCH) ?
                getIntent().getBooleanExtra(EXTRA_SIGNUP_FROM_LAUNCH, false) : false;
    }

    /**
     * Called by the fragment when the user switches forms: true sets the sign-in title and false
     * sets the sign-up title.
     */
    @Override
    public void onSignInToggled(boolean singIn) {
        setTitle(singIn ? R.string.sign_in : R.string.sign_up);
    }
}
