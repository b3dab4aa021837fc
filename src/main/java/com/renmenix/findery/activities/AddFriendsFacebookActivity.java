/*
 * Shows the user's Facebook friends who are on the service and manages the Facebook link. The int
 * CONNECTED extra chooses how the screen starts: request the friend list, log in to Facebook, or
 * first fetch the linked accounts, whose reply leads to one of the other two. Login runs through
 * the SDK's LoginButton, and the result reaches the session callback via UiLifecycleHelper. An
 * opened session fetches the Facebook profile and asks the service to link it. Friend and account
 * lists arrive as local broadcasts, and the disconnect button reports back to the caller through a
 * result code.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.SocialAccountFriend;
import com.renmenix.findery.adapters.SocialFriendsAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.fragments.SignInFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.SocialAccount;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AddFriendsFacebookActivity extends ChildActivity {
    private ApiServiceClient mClient;
    private SocialFriendsAdapter mAdapter;

    private TextView mTitleLabel;
    /**
     * Facebook SDK helper. The lifecycle methods below forward to it, and it calls
     * mFacebookCallback on session changes.
     */
    private UiLifecycleHelper mUiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends_facebook);

        getActionBar().setTitle(
                getResources().getString(R.string.find_friends_actionbar_title));

        mClient = new ApiServiceClient(this);

        register();

        mAdapter = new SocialFriendsAdapter(this);
        ListView listView = (ListView) UIUtils.findViewById(this,
                R.id.facebook_friends_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);

        // Created before loginToFacebook can run further down, because the login result is
        // delivered through this helper.
        mUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mUiHelper.onCreate(savedInstanceState);

        View disconnectButton = UIUtils.findViewById(this,
                R.id.button_add_friends_facebook_disconnect);
        disconnectButton.setOnClickListener(mOnClickListener);

        mTitleLabel =
                (TextView) UIUtils.findViewById(this,
                        R.id.label_add_friends_facebook_connected_to);

        // Set connect status based on extra received
        Bundle extras = getIntent().getExtras();
        // Missing extras, or a CONNECTED value other than the three status codes, close the
        // screen. A bundle that lacks the key reads as 0 and so takes the not-signed-in branch.
        if (extras != null) {
            if (extras.getInt("com.renmenix.findery.activities.extras.CONNECTED") ==
                    AddFriendsActivity.USER_CONNECTED) {
                String name =
                        extras.getString("com.renmenix.findery.activities.extras.SOCIAL_ACCOUNT_NAME");
                mTitleLabel.setText(String.format(getResources()
                        .getString(R.string.social_accounts_connected_to_account), "Facebook", name));

                // The name from the caller's extra is shown at once; the friend list arrives later
                // as a FACEBOOK_FRIENDS broadcast.
                mClient.getSocialFriends(String.format("%d", CurrentUser.apiId()), "facebook");
            }
            else if (extras.getInt("com.renmenix.findery.activities.extras.CONNECTED") ==
                    AddFriendsActivity.USER_NOT_CONNECTED) {
                // We need to log in to facebook to do the connection
                loginToFacebook();
            }
            else if (extras.getInt("com.renmenix.findery.activities.extras.CONNECTED") ==
                    AddFriendsActivity.USER_NOT_SIGNED_IN) {
                // Sign-in is checked again here. If the user is still signed out, the screen stays
                // open with nothing requested. If signed in, handleSocialAccounts later chooses
                // between listing friends and logging in.
                if (CurrentUser.signedIn()) {
                    mClient.getSocialAccounts(String.format("%d", CurrentUser.apiId()));
                }
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Facebook login request
            case 64206:
                // A cancelled result for this request code closes the screen. The result is still
                // forwarded to the helper below.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
        }

        // Runs for every result so the SDK session sees the login outcome and can call
        // mFacebookCallback.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }


    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.FACEBOOK_FRIENDS");
        filter.addAction("com.renmenix.findery.event.SOCIAL_ACCOUNTS");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mReceiver);
    }

    private void handleSocialFriends(Bundle extras) {
        @SuppressWarnings("unchecked")
        ArrayList<SocialAccountFriend> socialFriends =
                (ArrayList<SocialAccountFriend>) extras
                        .getSerializable("com.renmenix.findery.extra.FACEBOOK_FRIENDS");

        if (socialFriends != null) {
            // A reply without the extra keeps the current list.
            mAdapter.setSocialFriends(socialFriends);
        }
    }

    private void onSessionStateChange(final Session session, SessionState state,
            Exception exception) {
        // Only opened states act; closed or failed states and the exception argument are ignored.
        if (state.isOpened()) {
            Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user,
                                Response response) {
                            // A null user means no profile came back, so nothing is shown or
                            // linked.
                            if (user != null) {
                                String userIdStr = user.getId();
                                String username = user.getProperty("name").toString();

                                mTitleLabel.setText(String.format(getResources()
                                        .getString(R.string.social_accounts_connected_to_account),
                                        "Facebook", username));

                                // Links the account on the service using the Facebook id, display
                                // name, the session's access token and the service tag "facebook".
                                mClient.connectSocialAccount(String
                                        .format("%d",
                                                CurrentUser
                                                        .apiId()),
                                        userIdStr,
                                        username,
                                        session.getAccessToken(),
                                        "facebook");
                            }
                        }
                    }).executeAsync();
        }
    }

    private void loginToFacebook() {
        Session session = Session.getActiveSession();
        // An already-open session is signed out first, so the click below starts a fresh login
        // instead of acting on the open session.
        if (session != null && session.isOpened()) {
            // Sign out from facebook before allowing relog in
            SignInFragment.facebookSignOut();
        }

        // Log in to facebook
        LoginButton fbLogin = (LoginButton)
                UIUtils.findViewById(this, R.id.button_add_friends_facebook_sign_in);
        // Asks only for the email read permission. performClick then starts the SDK login as if
        // the user had tapped the button, and its result returns through onActivityResult.
        fbLogin.setReadPermissions(Arrays.asList("email"));
        fbLogin.performClick();
    }

    private void handleSocialAccounts(Bundle extras) {
        @SuppressWarnings("unchecked")
        ArrayList<SocialAccount> sa =
                (ArrayList<SocialAccount>) extras.getSerializable("com.renmenix.findery.extra.SOCIAL_ACCOUNTS");

        if (sa != null) {
            int avail = -1;
            SocialAccount socialAccount = null;

            // The first match wins, and avail is what decides: after a failed search,
            // socialAccount still holds the last item. For example, ["a", "b"] leaves it on "b"
            // with avail at -1.
            for (int i = 0; i < sa.size(); i++) {
                socialAccount = sa.get(i);

                if (socialAccount.service.equals("facebook")) {
                    avail = i;
                    break;
                }
            }

            if (avail >= 0 && socialAccount != null) {
                mTitleLabel.setText(String.format(getResources()
                        .getString(R.string.social_accounts_connected_to_account),
                        "Facebook", socialAccount.name));
                mClient.getSocialFriends(String.format("%d",
                        CurrentUser.apiId()), "facebook");
            }
            else {
                // No linked Facebook account, including an empty list, starts the login; a null
                // list does nothing.
                loginToFacebook();
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.FACEBOOK_FRIENDS".equals(intent.getAction())) {
                handleSocialFriends(intent.getExtras());
            }
            else if ("com.renmenix.findery.event.SOCIAL_ACCOUNTS".equals(intent.getAction())) {
                handleSocialAccounts(intent.getExtras());
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add_friends_facebook_disconnect:
                {
                    // The disconnect is only requested; the screen does not wait for the service
                    // reply.
                    mClient.disconnectSocialAccount(String.format("%d",
                            CurrentUser.apiId()), "facebook");

                    // Set before finish so the caller receives it; AddFriendsActivity then removes
                    // its local Facebook entry.
                    setResult(AddFriendsActivity.SOCIAL_ACCOUNT_DISCONNECT_RESULT_CODE);

                    finish();
                    break;
                }
            }
        }
    };

    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> adapterView,
                        View view,
                        int position,
                        long id) {
                    SocialAccountFriend user =
                            mAdapter.getItem(position);

                    // Opens the profile of the clicked friend by the API id on the entry.
                    Interactions.startProfileActivity(
                            AddFriendsFacebookActivity.this,
                            user.apiId);
                }
            };
}
