package com.renmenix.findery.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.CircleBitmapDisplayer;
import com.renmenix.findery.ui.Initialization;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.SafeLinkMovementMethod;
import com.renmenix.findery.utils.UIUtils;
import com.renmenix.findery.utils.network.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Fragment that handles the signing in of existing users and registering new users.
 */
public class SignInFragment extends Fragment implements View.OnClickListener, IRegisterable {

    /**
     * Set this {@link android.os.Bundle} argument with an int corresponding to a drawable resource ID to change the
     * background drawable of the header view.
     */
    public static final String ARG_DRAWABLE = "com.renmenix.findery.args.SignInFragment.DRAWABLE";
    /**
     * Set this {@link android.os.Bundle} argument to decide whether a "By signing up, I agree ... Privacy Policy"
     * {@link android.widget.TextView} should be shown above the sign up button or not. Default is <code>true</code>.
     */
    public static final String ARG_INCLUDE_TERMS = "com.renmenix.findery.args.SignInFragment.INCLUDE_TERMS";
    /**
     * Set this {@link android.os.Bundle} argument to decide whether the Facebook and Google+ buttons should be show or
     * not. Default is <code>true</code>.
     */
    public static final String ARG_INCLUDE_OTHER_SERVICES = "com.renmenix.findery.args.SignInFragment.INCLUDE_OTHER_SERVICES";
    /**
     * Set this {@link android.os.Bundle} argument to decide whether the "Create an Account"/"Already have an account?"
     * texts and links should be shown or not. Default is <code>true</code>.
     */
    public static final String ARG_INCLUDE_SWITCHER = "com.renmenix.findery.args.SignInFragment.INCLUDE_SWITCHER";
    /**
     * Set this {@link android.os.Bundle} argument if you want the {@link SignInFragment} to trigger the Facebook sign
     * up functionality during {@link SignInFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}. This will also
     * cause {@link Activity#finish()} to be called if the user cancels the sign up process.
     */
    public static final String ARG_SIGNUP_FACEBOOK = "com.renmenix.findery.args.SignInFragment.SIGNUP_FACEBOOK";
    /**
     * Set this {@link android.os.Bundle} argument to an int representing the start mode for this {@link SignInFragment}
     * (sign up or sign in). Set to 1 for sign up. Default is 0 for sign in.
     */
    public static final String ARG_MODE = "com.renmenix.findery.args.SignInFragment.MODE";
    /**
     * Set this {@link android.os.Bundle} argument if you want the {@link SignInFragment} to trigger the Google sign
     * up functionality during {@link SignInFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}. This will also
     * cause {@link Activity#finish()} to be called if the user cancels the sign up process.
     */
    public static final String ARG_SIGNUP_GOOGLE = "com.renmenix.findery.args.SignInFragment.SIGNUP_GOOGLE";
    /**
     * Set this {@link android.os.Bundle} argument if you want the {@link SignInFragment} to include behavior if
     * the user is signing up directly from the launch screen.
     */
    public static final String ARG_FROM_LAUNCH = "com.renmenix.findery.args.SignInFragment.FROM_LAUNCH";

    private static final String TAG = "SignInFragment";

    private static final int VIEW_INDEX_SIGN_IN = 0;
    private static final int VIEW_INDEX_SIGN_UP = 1;

    private ApiServiceClient mClient;

    private ViewSwitcher mViewSwitcher;
    private UiLifecycleHelper mUiHelper;
    private LoginButton mFacebookSignUpButton;
    private SignInButton mGoogleSignUpButton;
    private Button mSignIn;
    private Button mSignUp;
    private ImageView mSignUpAvatar;
    private View[] mSignUpExtraViews;
    private GraphUser mFacebookUser = null;
    private Bitmap mFacebookAvatar = null;
    private LoadingDialogFragment mFacebookLoadingFragment = null;
    private boolean mIsFromLaunch = false;

    // Google+ variables
    private final static String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Request code for the Google Play services resolution activity. It arrives in
     * onActivityResult and must differ from the other request codes and from
     * Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE.
     */
    public static final int GOOGLE_RC_SIGN_IN = 0x8001;
    private LoadingDialogFragment mGoogleLoadingFragment = null;
    private GoogleApiClient mGoogleApiClient;
    private boolean mIsResolving = false;
    private boolean mShouldResolve = false;
    private Person mGoogleUser = null;
    private String mGoogleEmail = null;
    private Bitmap mGoogleAvatar = null;
    private String mGoogleToken = null;

    private static final int FACEBOOK_SERVICE = 0;
    private static final int GOOGLE_SERVICE = 1;

    /** Request code used as the target of the loading dialogs. */
    private static final int REQUEST_FACEBOOK_USER_CHANGED = 5002;
    /** Request code for accepting whether we want to continue a sign in even though the user's Facebook account was
     * found. */
    private static final int REQUEST_FACEBOOK_ACCOUNT_ALREADY_EXISTS = 5003;
    /** Request code for accepting whether we want to sign up as a new user if there is no such account. */
    private static final int REQUEST_FACEBOOK_NO_SUCH_ACCOUNT = 5004;
    /** Request code for knowing that the user's Facebook account has no email. */
    private static final int REQUEST_FACEBOOK_NO_EMAIL = 5005;

    /** Request code for accepting whether we want to sign in even though the user's Google account was found. */
    private static final int REQUEST_GOOGLE_ALREADY_EXISTS = 5006;
    /** Request code for accepting whether we want to sign up as a new user if there is no such Google account. */
    private static final int REQUEST_CHECK_GOOGLE_ACCOUNT_EXISTS_ON_SIGNIN = 5007;

    /** Forwards Facebook session state changes. */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // A resolution starts only after the user asked for Google sign in
                    // (mShouldResolve), and only one at a time (mIsResolving). This keeps repeated
                    // connection failures from stacking up several resolution screens.
                    if (!mIsResolving && mShouldResolve) {
                        if (result.hasResolution()) {
                            try {
                                if (getActivity() != null) {
                                    // The result comes back to onActivityResult under
                                    // GOOGLE_RC_SIGN_IN, which resets mIsResolving and reconnects.
                                    result.startResolutionForResult(getActivity(), GOOGLE_RC_SIGN_IN);
                                    // This is set only after the resolution has started. If the
                                    // activity is gone, nothing is launched and the flag stays
                                    // false.
                                    mIsResolving = true;
                                }
                            } catch (IntentSender.SendIntentException e) {
                                Timber.e("Could not resolve ConnectionResult.", e);
                                // If the resolution intent could not be sent, the flag is cleared
                                // and the client reconnects. The next failure can then try another
                                // resolution.
                                mIsResolving = false;
                                mGoogleApiClient.connect();
                            }
                        }
                    }
                }
            };

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            UIUtils.dismissDialogFragment(mGoogleLoadingFragment);
            // After a connection, later failures must not start another resolution until the user
            // clicks a Google button again.
            mShouldResolve = false;

            mGoogleEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
            // When there is no current person, no token is fetched and the loading dialog has
            // already been dismissed, so the Google flow stops here without any message.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                mGoogleUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

                // The token is fetched off the main thread. Its result drives the server check and
                // the avatar load in GetIdTokenTask.onPostExecute.
                new GetIdTokenTask().execute(mGoogleEmail);
            } else {
                Timber.d("getCurrentPerson is null");
            }
        }

        @Override
        public void onConnectionSuspended(int i) {}
    };

    /**
     * Handles the results of actions related to signing in and signing up. Shows {@link Interactions} alert dialogs if
     * necessary.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Facebook loading dialog is dismissed on every broadcast this receiver handles,
            // whatever its action.
            UIUtils.dismissDialogFragment(mFacebookLoadingFragment);

            String action = intent.getAction();
            // Received when an attempt to sign in failed. Displays an alert dialog if necessary.
            if ("com.renmenix.findery.event.USER_SIGN_IN_FAILED".equals(action)) {
                // The failure dialog prefills the password reset only when the sign-in field holds
                // a valid email. A username passes an empty string instead.
                String email = (isValidEmail(getSignInUsername())) ? getSignInUsername() : "";
                Interactions.displayLoginFailedDialog(getActivity(), TAG, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Interactions.startPasswordReset(getActivity(), email);
                    }
                });

                // Buttons are made unclickable while a request is pending. Each failure or
                // connection error makes the matching button clickable again.
                mSignIn.setClickable(true);
            }
            // Received when an attempt to sign up failed. Displays an alert dialog with error messages.
            else if ("com.renmenix.findery.event.USER_SIGN_UP_FAILED".equals(action)) {
                ArrayList<String> errors = intent.getStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS");
                // An empty error list is taken as a connection problem rather than as a validation
                // failure.
                String body = (errors.size() > 0) ?
                        String.format(getString(R.string.dialog_message_create_account_failed), TextUtils.join(" ", errors))
                        : getString(R.string.dialog_message_create_account_failed_connection);
                Interactions.displayAlertDialog(getActivity(), TAG,
                        getString(R.string.dialog_title_uh_oh),
                        body,
                        getString(R.string.button_ok));

                mSignUp.setClickable(true);
            }
            // Received when a connection failed. Reenables the sign in and sign up buttons.
            else if ("com.renmenix.findery.event.CONNECTION_ERROR".equals(action)) {
                mSignUp.setClickable(true);
                mSignIn.setClickable(true);
            }
            // Just handling UI for Facebook-related actions
            else if ("com.renmenix.findery.event.AUTH_FACEBOOK_SUCCESS".equals(action)) {
                // A successful Facebook check means an account already exists. This only needs a
                // prompt while the sign-up view is showing.
                if (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_UP) {
                    showAccountAlreadyExistsDialog(intent, FACEBOOK_SERVICE);
                }
            } else if ("com.renmenix.findery.event.AUTH_FACEBOOK_FAILED".equals(action)) {
                // Nothing to do here
            }
            // If the Facebook account is being used to sign in and no such account exists
            else if ("com.renmenix.findery.event.AUTH_FACEBOOK_NO_SUCH_USER".equals(action)) {
                // A missing account only matters when the user was trying to sign in. In the
                // sign-up view it is the expected case.
                if (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_IN) {
                    showNoSuchAccountDialog(intent, FACEBOOK_SERVICE);
                }
            }
            // Received when an account already exists for the Google account
            else if ("com.renmenix.findery.event.AUTH_GOOGLE_SUCCESS".equals(action)) {
                UIUtils.dismissDialogFragment(mGoogleLoadingFragment);

                if (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_UP) {
                    showAccountAlreadyExistsDialog(intent, GOOGLE_SERVICE);
                }
            }
            // Received when the authorization of Google results in an error on the API
            else if ("com.renmenix.findery.event.AUTH_GOOGLE_FAILED".equals(action)) {
                UIUtils.dismissDialogFragment(mGoogleLoadingFragment);
            }
            // If the Google account is being used to sign in and no such account exists
            else if ("com.renmenix.findery.event.AUTH_GOOGLE_NO_SUCH_USER".equals(action)) {
                UIUtils.dismissDialogFragment(mGoogleLoadingFragment);
                if (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_IN) {
                    showNoSuchAccountDialog(intent, GOOGLE_SERVICE);
                }
            }
            // Received when the current user changes. Dismisses the Google loading dialog.
            else if ("com.renmenix.findery.event.account.USER_CHANGED".equals(action)) {
                UIUtils.dismissDialogFragment(mGoogleLoadingFragment);
            }
        }
    };

    /** Displays a dialog asking the user whether to continue signing in if an existing account exists. */
    private void showAccountAlreadyExistsDialog(Intent intent, int service) {
        String username = intent.getStringExtra("com.renmenix.findery.extras.API.general.USER_NAME");
        String serviceName;
        if (service == FACEBOOK_SERVICE) {
            serviceName = "Facebook";
        } else {
            serviceName = "Google";
        }

        OkayDialogFragment dialog = OkayDialogFragment.create(getString(R.string.account_exists_title),
                getString(R.string.account_exists_msg, username, serviceName),
                getString(R.string.yes_sign_in),
                getString(R.string.cancel));
        // The service's ID, email and token are copied into the dialog's arguments. This assumes
        // OkayDialogFragment hands those arguments back as the result data, because
        // onActivityResult reads the same keys from data.
        Bundle extras = dialog.getArguments();
        if (service == FACEBOOK_SERVICE) {
            for (String key : new String[]{"com.renmenix.findery.extras.AUTH.facebook.ID",
                    "com.renmenix.findery.extras.AUTH.facebook.EMAIL", "com.renmenix.findery.extras.AUTH.facebook.TOKEN"}) {
                String value = intent.getStringExtra(key);
                extras.putString(key, value);
            }
            // The request code decides which branch of onActivityResult handles the answer.
            dialog.setTargetFragment(this, REQUEST_FACEBOOK_ACCOUNT_ALREADY_EXISTS);
        } else if (service == GOOGLE_SERVICE) {
            for (String key : new String[]{"com.renmenix.findery.extras.AUTH.google.ID",
                    "com.renmenix.findery.extras.AUTH.google.EMAIL", "com.renmenix.findery.extras.AUTH.google.TOKEN"}) {
                String value = intent.getStringExtra(key);
                extras.putString(key, value);
            }
            dialog.setTargetFragment(this, REQUEST_GOOGLE_ALREADY_EXISTS);
        }
        dialog.show(getFragmentManager(), "Account already exists");
    }

    /** Displays a dialog asking if the sign up should be continued. */
    private void showNoSuchAccountDialog(Intent intent, int service) {
        OkayDialogFragment dialog = OkayDialogFragment.create(getString(R.string.no_such_account_title),
                getString(R.string.no_such_account_msg),
                getString(R.string.yes_sign_up),
                getString(R.string.cancel));
        Bundle extras = dialog.getArguments();
        if (service == FACEBOOK_SERVICE) {
            for (String key : new String[]{"com.renmenix.findery.extras.AUTH.facebook.ID",
                    "com.renmenix.findery.extras.AUTH.facebook.EMAIL", "com.renmenix.findery.extras.AUTH.facebook.TOKEN"}) {
                String value = intent.getStringExtra(key);
                extras.putString(key, value);
            }
            // This routes the answer to the REQUEST_FACEBOOK_NO_SUCH_ACCOUNT branch, which
            // switches to sign up on OK.
            dialog.setTargetFragment(this, REQUEST_FACEBOOK_NO_SUCH_ACCOUNT);
        } else if (service == GOOGLE_SERVICE) {
            for (String key : new String[]{"com.renmenix.findery.extras.AUTH.google.ID",
                    "com.renmenix.findery.extras.AUTH.google.EMAIL", "com.renmenix.findery.extras.AUTH.google.TOKEN"}) {
                String value = intent.getStringExtra(key);
                extras.putString(key, value);
            }
            // This routes the answer to the REQUEST_CHECK_GOOGLE_ACCOUNT_EXISTS_ON_SIGNIN branch,
            // which always disconnects Google first.
            dialog.setTargetFragment(this, REQUEST_CHECK_GOOGLE_ACCOUNT_EXISTS_ON_SIGNIN);
        }
        dialog.show(getFragmentManager(), "No such account");
    }

    /** Displays a dialog informing the user that Facebook needs a registered email in order for sign up to succeed. */
    private void showNoFacebookEmailDialog() {
        OkayDialogFragment dialog = OkayDialogFragment.create(getString(R.string.no_facebook_email_title),
                getString(R.string.no_facebook_email_msg),
                getString(R.string.ok_facebook_email));
        // Whatever the user answers, the REQUEST_FACEBOOK_NO_EMAIL branch closes the Facebook
        // session.
        dialog.setTargetFragment(this, REQUEST_FACEBOOK_NO_EMAIL);
        dialog.show(getFragmentManager(), "No facebook email");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new ApiServiceClient(getActivity());
        mFacebookLoadingFragment = new LoadingDialogFragment();
        // Both loading dialogs target this fragment with the same request code. No case in
        // onActivityResult matches that code, so their results fall through to the default branch.
        mFacebookLoadingFragment.setTargetFragment(this, REQUEST_FACEBOOK_USER_CHANGED);

        mGoogleLoadingFragment = new LoadingDialogFragment();
        mGoogleLoadingFragment.setTargetFragment(this, REQUEST_FACEBOOK_USER_CHANGED);

        // UiLifecycleHelper must receive every lifecycle call in the methods below. Otherwise the
        // Facebook session does not get its state changes or activity results.
        mUiHelper = new UiLifecycleHelper(getActivity(), mFacebookCallback);
        mUiHelper.onCreate(savedInstanceState);

        // Build the Google API client
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .addApi(Plus.API)
                .addScope(new Scope(Scopes.PROFILE))
                .build();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only while the fragment is resumed. Broadcasts sent while
        // paused are therefore missed.
        unregister();
        mUiHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // register() first unregisters, so calling it again never adds the receiver twice.
        register();
        mUiHelper.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_FACEBOOK_ACCOUNT_ALREADY_EXISTS:
                // On cancel, Facebook is signed out so a later attempt starts from a fresh
                // session. The host closes only when the fragment was opened to sign up with
                // Facebook.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Sign out of the Facebook service
                    facebookSignOut();

                    // Finish the activity if we were going through signup workflow
                    if (getArguments().containsKey(ARG_SIGNUP_FACEBOOK)
                            && getArguments().getBoolean(ARG_SIGNUP_FACEBOOK)) {
                        getActivity().finish();
                    }
                }
                if (resultCode == Activity.RESULT_OK) {
                    // These extras are the values that showAccountAlreadyExistsDialog copied from
                    // the original broadcast.
                    String id = data.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.ID");
                    String email = data.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL");
                    String token = data.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN");

                    mFacebookLoadingFragment.show(getFragmentManager(), "Facebook sign in");
                    mClient.authFacebook(id, email, token);
                }
                break;
            case REQUEST_FACEBOOK_NO_SUCH_ACCOUNT:
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Sign out of the Facebook service
                    facebookSignOut();
                }
                // If we selected to sign up
                if (resultCode == Activity.RESULT_OK) {
                    changeMode(VIEW_INDEX_SIGN_UP);

                    if (getActivity() instanceof SignInUpToggleWatcher) {
                        ((SignInUpToggleWatcher)getActivity()).onSignInToggled(false);
                    }
                }
                break;
            case REQUEST_FACEBOOK_NO_EMAIL:
                // The activity is finished only when it is a SignInUpToggleWatcher. The loading
                // dialog and the Facebook session are cleaned up in every case.
                if (getActivity() instanceof SignInUpToggleWatcher) {
                    getActivity().finish();
                }

                // Hide the loading dialog.
                UIUtils.dismissDialogFragment(mFacebookLoadingFragment);

                // Logout the user
                facebookSignOut();
                break;
            case REQUEST_CHECK_GOOGLE_ACCOUNT_EXISTS_ON_SIGNIN:
                // Google is disconnected whatever the answer is. On OK the user moves to the
                // sign-up view and clicks Google again to continue.
                mGoogleApiClient.disconnect();
                if (resultCode == Activity.RESULT_OK) {
                    changeMode(VIEW_INDEX_SIGN_UP);

                    if (getActivity() instanceof SignInUpToggleWatcher) {
                        ((SignInUpToggleWatcher)getActivity()).onSignInToggled(false);
                    }
                }
                break;
            case REQUEST_GOOGLE_ALREADY_EXISTS:
                if (resultCode == Activity.RESULT_CANCELED) {
                    mGoogleApiClient.disconnect();

                    // Finish the activity if we were going through signup workflow
                    if (getArguments().containsKey(ARG_SIGNUP_GOOGLE)
                            && getArguments().getBoolean(ARG_SIGNUP_GOOGLE)) {
                        getActivity().finish();
                    }
                }
                if (resultCode == Activity.RESULT_OK) {
                    String id = data.getStringExtra("com.renmenix.findery.extras.AUTH.google.ID");
                    String email = data.getStringExtra("com.renmenix.findery.extras.AUTH.google.EMAIL");
                    String token = data.getStringExtra("com.renmenix.findery.extras.AUTH.google.TOKEN");

                    mGoogleLoadingFragment.show(getFragmentManager(), "Google sign in");
                    mClient.authGoogle(id, email, token);
                }
                break;
            // Google+ sign in
            case GOOGLE_RC_SIGN_IN:
                // A cancelled Google resolution leaves mShouldResolve set. Any later connection
                // failure may then resolve again without a new click.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mIsResolving = false;
                    // Cancel the sequence
                    // Finish the activity if we were going through signup workflow
                    if (getArguments().containsKey(ARG_SIGNUP_GOOGLE)
                            && getArguments().getBoolean(ARG_SIGNUP_GOOGLE)) {
                        getActivity().finish();
                    }
                } else {
                    if (resultCode != Activity.RESULT_OK) {
                        // Another failing result stops further automatic resolution. A successful
                        // result keeps resolving allowed and reconnects.
                        mShouldResolve = false;
                    }
                    mIsResolving = false;
                    mGoogleApiClient.connect();
                }
                break;
            // Facebook login
            case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
                // If the user cancelled the login workflow. And if we are in a sign up state, then we want to finish
                // the activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (getArguments().containsKey(ARG_SIGNUP_FACEBOOK)
                            && getArguments().getBoolean(ARG_SIGNUP_FACEBOOK)) {
                        getActivity().finish();
                    }
                }

                mUiHelper.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                // Any other request code goes to the Facebook helper, including the one used by
                // the loading dialogs.
                mUiHelper.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** Initializes the view and assigns click listeners. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mViewSwitcher = (ViewSwitcher)UIUtils.findViewById(v, R.id.viewswitcher);
        mSignIn = (Button)UIUtils.findViewById(v, R.id.button_sign_in);
        mSignUp = (Button)UIUtils.findViewById(v, R.id.button_sign_up);
        mSignUpAvatar = (ImageView)UIUtils.findViewById(v, R.id.signup_avatar);
        mSignUpExtraViews = new View[] {
                UIUtils.findViewById(v, R.id.label_signup_email),
                UIUtils.findViewById(v, R.id.signup_email),
                UIUtils.findViewById(v, R.id.label_signup_password),
                UIUtils.findViewById(v, R.id.signup_password),
                UIUtils.findViewById(v, R.id.container_switch_to_sign_in),
        };

        // Sign out of Facebook if a session is open but no user is signed in.
        Session session = Session.getActiveSession();
        // A leftover open Facebook session with no signed-in user would otherwise trigger
        // onSessionStateChange and its account check at once.
        if (session != null && session.isOpened() && !CurrentUser.signedIn()) {
            facebookSignOut();
        }

        Initialization.connectAsClickListener(v, this,
                R.id.label_switch_to_sign_in,
                R.id.label_switch_to_sign_up,
                R.id.button_sign_in,
                R.id.button_sign_up);

        // This call also runs changeMode and may start Facebook or Google sign up automatically.
        // It must come after the views above are assigned.
        initFromArguments(v, getArguments());

        return v;
    }

    /** Handles click events performed on the view. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Show the Sign Up screen
        case R.id.label_switch_to_sign_up:
            changeMode(VIEW_INDEX_SIGN_UP);

            if (getActivity() instanceof SignInUpToggleWatcher) {
                ((SignInUpToggleWatcher)getActivity()).onSignInToggled(false);
            }
            break;
        // Sign in
        case R.id.button_sign_in:
            UIUtils.hideKeyboard(getActivity());
            signIn();
            break;
        // Start the Google sign in
        case R.id.button_google_sign_in:
        // Both Google buttons use the same connect flow. The displayed child later decides between
        // a sign-in check and a sign-up check.
        case R.id.button_google_sign_up:
            onGoogleSignInClicked();
            break;
        // Show the sign in screen
        case R.id.label_switch_to_sign_in:
            changeMode(VIEW_INDEX_SIGN_IN);

            if (getActivity() instanceof SignInUpToggleWatcher) {
                ((SignInUpToggleWatcher)getActivity()).onSignInToggled(true);
            }
            break;
        // Sign up
        case R.id.button_sign_up:
            UIUtils.hideKeyboard(getActivity());
            signUp();
            break;
        default:
            break;
        }
    }

    private void onGoogleSignInClicked() {
        // This must be set before connect, so that a failing connection is allowed to launch a
        // resolution.
        mShouldResolve = true;
        mGoogleApiClient.connect();
    }

    /** Register for the proper intent filter updates. */
    @Override
    public void register() {
        // Unregistering first keeps onResume from adding the same receiver twice.
        unregister();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renmenix.findery.event.USER_SIGN_IN_FAILED");
        intentFilter.addAction("com.renmenix.findery.event.USER_SIGN_UP_FAILED");
        intentFilter.addAction("com.renmenix.findery.event.CONNECTION_ERROR");
        intentFilter.addAction("com.renmenix.findery.event.account.USER_CHANGED");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_FACEBOOK_SUCCESS");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_FACEBOOK_FAILED");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_FACEBOOK_NO_SUCH_USER");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_GOOGLE_SUCCESS");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_GOOGLE_FAILED");
        intentFilter.addAction("com.renmenix.findery.event.AUTH_GOOGLE_NO_SUCH_USER");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver, intentFilter);
    }

    /** Unregisters all intent filters. */
    @Override
    public void unregister() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
    }

    /** Gets arguments and uses them to update initial values. Must be called in onCreateView. */
    private void initFromArguments(View dialogView, Bundle args) {
        // With null arguments none of the views below are set up. mFacebookSignUpButton and
        // mGoogleSignUpButton then stay null, and the session callback and the token task
        // dereference them.
        if (args != null) {
            if (args.containsKey(ARG_DRAWABLE)) {
                dialogView.findViewById(R.id.sign_in_header).setBackgroundDrawable(
                        getResources().getDrawable(args.getInt(ARG_DRAWABLE))
                );
            }

            // Update the terms of service TextView
            TextView signupPrivacyPolicy = (TextView) UIUtils.findViewById(dialogView, R.id.label_sign_up_privacy_policy);
            // A missing key counts as true: only an explicit false hides the terms, the social
            // buttons or the switcher.
            if (args.containsKey(ARG_INCLUDE_TERMS) && !args.getBoolean(ARG_INCLUDE_TERMS)) {
                signupPrivacyPolicy.setVisibility(View.GONE);
            } else {
                signupPrivacyPolicy.setVisibility(View.VISIBLE);
                signupPrivacyPolicy.setClickable(true);
                signupPrivacyPolicy.setMovementMethod(SafeLinkMovementMethod.getInstance());
            }

            LoginButton signInButton = (LoginButton) UIUtils.findViewById(dialogView, R.id.button_facebook_sign_in);
            signInButton.setFragment(this);
            // Facebook sign up needs the email permission, because onSessionStateChange rejects a
            // user without an email.
            signInButton.setReadPermissions(Arrays.asList("email"));

            mFacebookSignUpButton = (LoginButton) UIUtils.findViewById(dialogView, R.id.button_facebook_sign_up);
            mFacebookSignUpButton.setFragment(this);
            mFacebookSignUpButton.setReadPermissions(Arrays.asList("email"));

            // Initialize Google Sign-in button
            SignInButton googleSignInButton = (SignInButton) UIUtils.findViewById(dialogView, R.id.button_google_sign_in);
            googleSignInButton.setOnClickListener(this);
            googleSignInButton.setSize(SignInButton.SIZE_WIDE);

            // Initialize Google Sign-up button
            mGoogleSignUpButton = (SignInButton) UIUtils.findViewById(dialogView, R.id.button_google_sign_up);
            mGoogleSignUpButton.setOnClickListener(this);
            mGoogleSignUpButton.setSize(SignInButton.SIZE_WIDE);

            // Update the "Facebook and Google+" buttons
            if (args.containsKey(ARG_INCLUDE_OTHER_SERVICES) && !args.getBoolean(ARG_INCLUDE_OTHER_SERVICES)) {
                signInButton.setVisibility(View.GONE);
                mFacebookSignUpButton.setVisibility(View.GONE);

                googleSignInButton.setVisibility(View.GONE);
                mGoogleSignUpButton.setVisibility(View.GONE);
            } else {
                signInButton.setVisibility(View.VISIBLE);
                mFacebookSignUpButton.setVisibility(View.VISIBLE);

                googleSignInButton.setVisibility(View.VISIBLE);
                mGoogleSignUpButton.setVisibility(View.VISIBLE);
            }

            // Show or hide the "Don't have an account?" state based on arguments
            View switchToSignUp = UIUtils.findViewById(dialogView, R.id.container_switch_to_sign_up);
            View switchToSignIn = UIUtils.findViewById(dialogView, R.id.container_switch_to_sign_in);
            if (args.containsKey(ARG_INCLUDE_SWITCHER) && !args.getBoolean(ARG_INCLUDE_SWITCHER)) {
                switchToSignUp.setVisibility(View.GONE);
                switchToSignIn.setVisibility(View.GONE);
            } else {
                switchToSignUp.setVisibility(View.VISIBLE);
                switchToSignIn.setVisibility(View.VISIBLE);
            }

            // An unknown mode value leaves the switcher on whatever child it already shows,
            // because changeMode ignores it.
            changeMode(args.getInt(ARG_MODE, VIEW_INDEX_SIGN_IN));
            // Take care of sign up button clicks if applicable
            if (args.containsKey(ARG_SIGNUP_FACEBOOK) && args.getBoolean(ARG_SIGNUP_FACEBOOK)) {
                // The click is simulated here, inside onCreateView. A cancel then closes the
                // activity through the ARG_SIGNUP_FACEBOOK checks in onActivityResult.
                mFacebookSignUpButton.performClick();
            }
            // Take care of Google sign up button clicks if applicable
            if (args.containsKey(ARG_SIGNUP_GOOGLE) && args.getBoolean(ARG_SIGNUP_GOOGLE)) {
                onGoogleSignInClicked();
            }
            // Set a variable if signing up from the launch screen
            if (args.containsKey(ARG_FROM_LAUNCH) && args.getBoolean(ARG_FROM_LAUNCH)) {
                mIsFromLaunch = true;
            }
        }
    }

    /** Gets the username in the sign up state. */
    private String getSignUpUsername() {
        EditText username = (EditText)UIUtils.findViewById(mViewSwitcher, R.id.signup_username);
        return username.getText().toString();
    }

    /** Gets the email in the sign up state. */
    private String getSignUpEmail() {
        EditText email = (EditText)UIUtils.findViewById(mViewSwitcher, R.id.signup_email);
        return email.getText().toString();
    }

    /** Gets the password in the sign up state. */
    private String getSignUpPassword() {
        EditText password = (EditText)UIUtils.findViewById(mViewSwitcher, R.id.signup_password);
        return password.getText().toString();
    }

    /** Gets whether the user opted in to newsletters in the sign up state. */
    private boolean getSendNewsletters() {
        CheckBox checkbox = (CheckBox)UIUtils.findViewById(mViewSwitcher, R.id.checkbox_subscribe_newsletters);
        return checkbox.isChecked();
    }


    private String getSignInUsername() {
        EditText username = (EditText)UIUtils.findViewById(mViewSwitcher, R.id.signin_username_or_email);
        return username.getText().toString();
    }

    private String getSignInPassword() {
        EditText password = (EditText)UIUtils.findViewById(mViewSwitcher, R.id.signin_password);
        return password.getText().toString();
    }

    /** Signs up a user with the given information. */
    private void signUp() {
        // Do nothing if we don't have connectivity
        if (!Status.checkNetworkConnectivity(getActivity(), R.string.no_connectivity_dialog_message_signing_up)) {
            return;
        }
        mSignUp.setClickable(false);

        UserUpdate update = new UserUpdate();
        update.username = getSignUpUsername();
        update.sendDailyChallenges = false;
        update.sendNewsletters = getSendNewsletters();

        Session session = Session.getActiveSession();
        // Facebook takes priority over Google when both are active. Only one service's data is
        // sent.
        boolean hasFacebookSession = (session != null && session.isOpened() && mFacebookUser != null) ? true : false;
        boolean hasGoogleSession = (mGoogleApiClient.isConnected() && mGoogleUser != null && !TextUtils.isEmpty(mGoogleEmail)) ? true : false;
        if (hasFacebookSession) {
            // For social sign up the provider token is sent as the password, so the blank-password
            // check is skipped.
            update.newPassword = session.getAccessToken();
            update.facebookAccessToken = session.getAccessToken();
            // onSessionStateChange only sends users with an email to the server check, but
            // mFacebookUser is set before that email check.
            update.facebookEmail = mFacebookUser.getProperty("email").toString();
            update.facebookId = mFacebookUser.getId();
            update.realName = mFacebookUser.getName();

            if (mFacebookAvatar != null) {
                try {
                    // If saving the avatar fails, the error is logged and sign up continues
                    // without an avatar.
                    update.avatar = ImageUtils.saveBitmap(getActivity(), mFacebookAvatar);
                } catch (IOException e) {
                    Timber.e(Log.getStackTraceString(e));
                }
            }
        } else if (hasGoogleSession) {
            update.newPassword = mGoogleToken;
            update.googleAccessToken = mGoogleToken;
            update.googleEmail = mGoogleEmail;
            update.googleId = mGoogleUser.getId();
            update.realName = mGoogleUser.getDisplayName();

            if (mGoogleAvatar != null) {
                try {
                    update.avatar = ImageUtils.saveBitmap(getActivity(), mGoogleAvatar);
                } catch (IOException e) {
                    Timber.e(Log.getStackTraceString(e));
                }
            }
        } else {
            update.newPassword = getSignUpPassword();
            // The email field is read only for plain sign up. Social sign up uses the provider's
            // email field instead.
            update.email = getSignUpEmail();
        }

        // Validate the sign up input and sign up on screen
        if (validateSignUpInformation(update, hasFacebookSession, hasGoogleSession)) {
            mClient.signUp(update, mIsFromLaunch);
        }
        else {
            // Failed validation makes the button clickable again here, because no broadcast will
            // arrive to do it.
            mSignUp.setClickable(true);
        }
    }

    /**
     * Given all the required information for an account, determines if it can be submitted to the server. Shows a
     * prompt dialog if necessary.
     * 
     * @param update The submitted account information.
     * @param hasFacebookSession Whether the current session is linked to a Facebook account.
     * @param hasGoogleSession Whether the current session is linked to a Google account.
     * @return <code>true</code> if the update is good to submit.
     */
    private boolean validateSignUpInformation(UserUpdate update, boolean hasFacebookSession, boolean hasGoogleSession) {
        boolean canSubmit = true;
        // Checks run in order, email, then username, then password, and only the first failure is
        // shown. The username is required even for social sign up.
        if (!hasGoogleSession && !hasFacebookSession && !isValidEmail(update.email)) {
            Interactions.displayAlertDialog(getActivity(), TAG, getString(R.string.dialog_title_hold_it_now),
                    getString(R.string.dialog_message_invalid_email), getString(R.string.button_ok));
            canSubmit = false;
        } else if (TextUtils.isEmpty(update.username)) {
            Interactions.displayAlertDialog(getActivity(), TAG, getString(R.string.dialog_title_hold_it_now),
                    getString(R.string.dialog_message_username_blank), getString(R.string.button_ok));
            canSubmit = false;
        } else if (!hasGoogleSession && !hasFacebookSession && TextUtils.isEmpty(update.newPassword)) {
            Interactions.displayAlertDialog(getActivity(), TAG, getString(R.string.dialog_title_hold_it_now),
                    getString(R.string.dialog_message_password_blank), getString(R.string.button_ok));
            canSubmit = false;
        }

        return canSubmit;
    }

    private boolean validateSignInInformation() {
        boolean valid = true;
        if (TextUtils.isEmpty(getSignInUsername())) {
            valid = false;

            Interactions.showAlertDialog(getActivity(), TAG, getString(R.string.dialog_title_sign_in_failed), getString(R.string.dialog_message_username_blank), getString(R.string.dialog_button_label_try_again), null, null, null);
        } else if (TextUtils.isEmpty(getSignInPassword())) {
            valid = false;

            Interactions.showAlertDialog(getActivity(), TAG, getString(R.string.dialog_title_sign_in_failed), getString(R.string.dialog_message_password_blank), getString(R.string.dialog_button_label_try_again), null, null, null);
        }

        return valid;
    }

    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Signs into the server with the given information. */
    private void signIn() {
        // Warn and do nothing if we don't have connectivity
        if (!Status.checkNetworkConnectivity(getActivity(), R.string.no_connectivity_dialog_message_signing_in)) {
            return;
        }

        if (validateSignInInformation()) {
            mSignIn.setClickable(false);

            mClient.signIn(getSignInUsername(), getSignInPassword());
        }
    }

    /**
     * Enables or disables the Sign In button based on the information entered into the Username/Email and Password text
     * views.
     */
    private void updateSignInButton() {
        // Both fields must be non-empty to enable sign in.
        boolean enabled = !TextUtils.isEmpty(getSignInUsername()) && !TextUtils.isEmpty(getSignInPassword());
        mViewSwitcher.findViewById(R.id.button_sign_in).setEnabled(enabled);
    }

    /** Determines which view should be shown inside the {@link ViewSwitcher}. */
    private void changeMode(int mode) {
        switch (mode) {
        case VIEW_INDEX_SIGN_IN:
            mViewSwitcher.setDisplayedChild(VIEW_INDEX_SIGN_IN);
            break;
        case VIEW_INDEX_SIGN_UP:
            mViewSwitcher.setDisplayedChild(VIEW_INDEX_SIGN_UP);
            break;
        }
    }

    /**
     * Handles Facebook Sessions in order to gather user details and take subsequent actions. In the case of Facebook is
     * being used to sign up for the service, this also gathers user data to create the account. When signing up using
     * Facebook, the email property must be defined.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            if (mFacebookLoadingFragment != null) {
                mFacebookLoadingFragment.show(getFragmentManager(), "Check user status");
            }

            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        mFacebookUser = user;

                        // The email cannot be null if using Facebook to sign up
                        if (user.getProperty("email") == null) {
                            showNoFacebookEmailDialog();
                        } else {
                            String facebookId = user.getId();
                            String facebookEmail = user.getProperty("email").toString();

                            // Show an avatar
                            int dimension = (getActivity() != null) ? getResources().getDimensionPixelSize(R.dimen.profile_avatar_size) : 204;
                            Uri imageUri = Uri.parse("https://graph.facebook.com/" + facebookId + "/picture?height=" + dimension + "&width=" + dimension);
                            if (getActivity() != null) {
                                loadAvatarImage(mSignUpAvatar, imageUri, R.drawable.facebook_avatar_placeholder, FACEBOOK_SERVICE);
                            }

                            // The action ID reuses the view index: 0 means sign in and 1 means
                            // sign up.
                            int actionId = (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_IN) ? VIEW_INDEX_SIGN_IN :
                                    VIEW_INDEX_SIGN_UP;
                            mClient.checkFacebook(facebookId, facebookEmail, session.getAccessToken(), actionId);
                        }
                    }
                }
            }).executeAsync();
        }

        // Update UI
        mSignUpAvatar.setVisibility((state.isOpened()) ? View.VISIBLE : View.GONE);
        for (View v : mSignUpExtraViews) {
            v.setVisibility((!state.isOpened()) ? View.VISIBLE : View.GONE);
        }

        mGoogleSignUpButton.setVisibility((!state.isOpened()) ? View.VISIBLE : View.GONE);
    }

    /** Loads a round profile avatar image. */
    private void loadAvatarImage(final ImageView v, Uri uri, final int placeholderId, final int serviceId) {
        // Sign up stays disabled until the avatar load completes or fails. This lets the avatar
        // bitmap be captured before submitting.
        mSignUp.setEnabled(false);

        // Initialize image loading variables
        final ImageViewAware imageAware = new ImageViewAware(v);
        int dimension = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);
        // Half the avatar size gives a full circle, for example 204 px gives radius 102. A
        // non-positive size falls back to a radius of 150.
        int radius = dimension / 2;
        int borderWidth = getResources().getDimensionPixelSize(R.dimen.profile_avatar_border_width);
        BitmapDisplayer roundDisplayer;
        if (borderWidth > 0) {
            if (!(radius > 0)) {
                radius = 150;
            }
            roundDisplayer = new CircleBitmapDisplayer(radius, Color.WHITE, borderWidth);
        } else {
            if (!(radius > 0)) {
                radius = 150;
            }
            roundDisplayer = new RoundedBitmapDisplayer(radius);
        }
        final BitmapDisplayer displayer = roundDisplayer;
        DisplayImageOptions displayOptions = ImageUtils.makeDisplayOptions(placeholderId, true, null, false);

        ImageLoader.getInstance().loadImage(uri.toString(), new ImageSize(dimension, dimension), displayOptions,
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                // The displayer is applied by hand because loadImage is not bound to the view. The
                // loaded bitmap is also kept for upload in signUp.
                displayer.display(loadedImage, imageAware, null);
                if (serviceId == FACEBOOK_SERVICE) {
                    mFacebookAvatar = loadedImage;
                }
                else if (serviceId == GOOGLE_SERVICE) {
                    mGoogleAvatar = loadedImage;
                }

                mSignUp.setEnabled(true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);

                // Load a placeholder if necessary
                if (placeholderId != 0) {
                    // A failed load leaves the stored avatar for this service unchanged, so signUp
                    // uploads whatever it held before.
                    v.setImageResource(placeholderId);
                }

                mSignUp.setEnabled(true);
            }
        });
    }

    /** Signs out of the Facebook service. */
    public static void facebookSignOut() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracking.fragmentStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Google is disconnected whenever the fragment stops. mShouldResolve and mIsResolving keep
        // their values across the stop.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Notified when the fragment switches between the sign in and sign up modes.
     */
    public interface SignInUpToggleWatcher {
        /**
         * Called when the fragment is switching between the "Sign In" and "Sign Up" mode.
         * 
         * @param isSignIn <code>true</code> if the sign in mode is being shown.
         */
        public void onSignInToggled(boolean isSignIn);
    }

    /**
     * Gets a Google ID token for the given account name in the background.
     */
    private class GetIdTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];
            Account account = new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            String scopes = "audience:server:client_id:" + GOOGLE_WEB_CLIENT_ID;
            // On failure the empty string is returned, and onPostExecute then silently does
            // nothing.
            String token = "";

            try {
                // This blocking call is why the task runs in the background. getActivity may be
                // null if the fragment was detached before it runs, so it is read once here.
                Activity activity = getActivity();
                if (activity != null) {
                    token = GoogleAuthUtil.getToken(activity.getApplicationContext(), account, scopes);
                }
            } catch (IOException e) {
                Timber.e("Error retrieving ID token.", e);
            } catch (GoogleAuthException e) {
                Timber.e("Error retrieving ID token.", e);
            }

            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // The fragment may have been detached while the token was being fetched. Touching
            // views or resources then would fail.
            if (isAdded()) {
                if (getActivity() != null) {
                    if (!TextUtils.isEmpty(token)) {
                        mGoogleToken = token;

                        // The Facebook placeholder is reused for Google avatars.
                        Uri imageUri = Uri.parse(mGoogleUser.getImage().getUrl());
                        loadAvatarImage(mSignUpAvatar, imageUri, R.drawable.facebook_avatar_placeholder, GOOGLE_SERVICE);

                        int actionId = (mViewSwitcher.getDisplayedChild() == VIEW_INDEX_SIGN_IN) ? VIEW_INDEX_SIGN_IN :
                                VIEW_INDEX_SIGN_UP;
                        mGoogleLoadingFragment.show(getFragmentManager(), "Google check user");
                        mClient.checkGoogle(mGoogleUser.getId(), mGoogleEmail, token, actionId);

                        // In sign up, the form is replaced by the avatar and both social buttons
                        // are hidden, which mirrors onSessionStateChange.
                        if (actionId != VIEW_INDEX_SIGN_IN) {
                            mSignUpAvatar.setVisibility(View.VISIBLE);
                            for (View v : mSignUpExtraViews) {
                                v.setVisibility(View.GONE);
                            }
                            mFacebookSignUpButton.setVisibility(View.GONE);
                            mGoogleSignUpButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
