/*
 * Shows a find-friends screen with a list of featured users and entry points for search, Facebook
 * and the address book. onCreate registers a local broadcast receiver, then asks ApiServiceClient
 * for featured users and, when the user is signed in, for the user's linked social accounts. The
 * replies arrive as broadcasts that fill the adapter and mSocialAccounts. updateSocialButtons sets
 * the activated state of the two buttons from sign-in status and that list. It runs at creation,
 * on resume, on each social-accounts reply and after the Facebook screen reports a disconnect.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.FeaturedUsersAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.FeaturedUser;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.SocialAccount;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

public class AddFriendsActivity extends ChildActivity {
    private ApiServiceClient mClient;
    private FeaturedUsersAdapter mAdapter;
    /**
     * Linked accounts as last broadcast by the service. The list starts empty and is replaced by
     * null if a reply lacks the extra, a case updateSocialButtons tolerates.
     */
    private ArrayList<SocialAccount> mSocialAccounts = Lists.newArrayList();

    private ImageView mFacebookButton;
    private ImageView mContactsButton;

    /**
     * Status codes passed to the Facebook screen, which compares its CONNECTED extra against them.
     * An int extra that is absent reads as 0, so a missing value counts as USER_NOT_SIGNED_IN.
     */
    public static final int USER_NOT_SIGNED_IN = 0;
    public static final int USER_CONNECTED = 2;
    public static final int USER_NOT_CONNECTED = 1;

    /**
     * Request code used to start the Facebook screen, and the result code that screen sets on
     * disconnect. onActivityResult matches this pair to drop the Facebook entry locally without
     * refetching.
     */
    public static final int FACEBOOK_ADD_FRIENDS_REQUEST_CODE = 0x6001;
    public static final int SOCIAL_ACCOUNT_DISCONNECT_RESULT_CODE = 0x7001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);

        getActionBar().setTitle(
                getString(R.string.find_friends_actionbar_title));

        mClient = new ApiServiceClient(this);

        // Registered before the requests below go out, so their reply broadcasts have a receiver;
        // unregister in onDestroy ends this.
        register();

        TextView search = (TextView) UIUtils.findViewById(this,
                R.id.label_add_friends_search_title);
        search.setOnClickListener(mViewOnClickListener);

        mAdapter = new FeaturedUsersAdapter(this);
        ListView listView = (ListView) UIUtils.findViewById(this,
                R.id.featured_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);

        // Featured users are fetched for everyone, but social accounts only for a signed-in user.
        // The account is keyed by the API id formatted as a decimal string, e.g. 42 becomes "42".
        mClient.getFeaturedUsers();

        if (CurrentUser.signedIn()) {
            mClient.getSocialAccounts(String.format("%d",
                    CurrentUser.apiId()));
        }

        mFacebookButton =
                (ImageView) UIUtils.findViewById(this,
                        R.id.button_add_friends_facebook);
        mFacebookButton.setOnClickListener(mViewOnClickListener);

        mContactsButton =
                (ImageView) UIUtils.findViewById(this,
                        R.id.button_add_friends_contacts);
        mContactsButton.setOnClickListener(mViewOnClickListener);

        // mSocialAccounts is still empty at this point, so a signed-in user starts with Contacts
        // activated and Facebook not.
        updateSocialButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecks on return so a sign-in or sign-out made on another screen is reflected in the
        // buttons.
        updateSocialButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FACEBOOK_ADD_FRIENDS_REQUEST_CODE:
            {
                // The Facebook screen sets this code after asking the service to disconnect, and
                // the entry is removed so the button updates at once. Any other result code, such
                // as a cancel, leaves the list unchanged.
                if (resultCode == SOCIAL_ACCOUNT_DISCONNECT_RESULT_CODE) {
                    int pos = socialAccountAvailable("facebook");

                    if (pos >= 0) {
                        mSocialAccounts.remove(pos);

                        updateSocialButtons();
                    }
                }
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @brief disable/enable the social network buttons as appropriate
     */
    private void updateSocialButtons() {
        if (CurrentUser.signedIn()) {
            mContactsButton.setActivated(true);

            // When the list is null, the Facebook button keeps its previous state. Otherwise it is
            // activated only if an entry with service "facebook" exists.
            if (mSocialAccounts != null) {
                if (socialAccountAvailable("facebook") >= 0) {
                    mFacebookButton.setActivated(true);
                }
                else {
                    mFacebookButton.setActivated(false);
                }
            }
        }
        else {
            mFacebookButton.setActivated(false);
            mContactsButton.setActivated(false);
        }
    }


    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.FEATURED_USERS");
        filter.addAction("com.renmenix.findery.event.SOCIAL_ACCOUNTS");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mReceiver);
    }

    /**
     * Replaces the adapter's featured list with the broadcast payload; a reply without the extra
     * leaves the current list in place.
     */
    private void handleFeaturedUsers(Bundle extras) {
        @SuppressWarnings("unchecked")
        ArrayList<FeaturedUser> featuredUsers =
                (ArrayList<FeaturedUser>) extras
                        .getSerializable("com.renmenix.findery.extra.FEATURED_USERS");

        if (featuredUsers != null) {
            mAdapter.setFeaturedUsers(featuredUsers);
        }
    }

    /**
     * Unlike the featured-users path, a missing extra is stored here as null, and
     * updateSocialButtons then leaves the Facebook button as it was.
     */
    private void handleSocialAccounts(Bundle extras) {
        @SuppressWarnings("unchecked")
        ArrayList<SocialAccount> sa =
                (ArrayList<SocialAccount>) extras
                        .getSerializable("com.renmenix.findery.extra.SOCIAL_ACCOUNTS");

        mSocialAccounts = sa;
        updateSocialButtons();
    }

    /**
     * @brief Return position of a social account in array or -1 if not there
     *
     * @param service
     *            The service we are looking for eg. "facebook"
     *
     * @return the position of the service, or -1 if not there
     */
    private int socialAccountAvailable(String service) {
        // Linear scan that returns the first match. For example, services ["a", "facebook"]
        // searched for "facebook" give 1. Callers treat any negative value as not linked.
        int retVal = -1;
        SocialAccount sa;
        for (int i = 0; i < mSocialAccounts.size(); i++) {
            sa = mSocialAccounts.get(i);
            if (sa.service.equals(service)) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    /**
     * @brief launch the facebook AddFriends Activity
     */
    private void launchFacebookAddFriends() {
        // Picks one of the three status codes. Only the connected case passes the account name,
        // which the Facebook screen shows in its title.
        if (CurrentUser.signedIn()) {
            int pos = socialAccountAvailable("facebook");

            if (pos >= 0) {
                // User has a facebook account connected
                String name = mSocialAccounts.get(pos).name;

                Interactions.startAddFriendsFacebookActivity(
                        AddFriendsActivity.this, USER_CONNECTED, name,
                        FACEBOOK_ADD_FRIENDS_REQUEST_CODE);
            }
            else {
                // User does not have a facebook account connected
                Interactions.startAddFriendsFacebookActivity(
                        AddFriendsActivity.this, USER_NOT_CONNECTED, null,
                        FACEBOOK_ADD_FRIENDS_REQUEST_CODE);
            }
        }
        else {
            // User is not signed in to a Findery account
            Interactions.startAddFriendsFacebookActivity(
                    AddFriendsActivity.this, USER_NOT_SIGNED_IN, null,
                    FACEBOOK_ADD_FRIENDS_REQUEST_CODE);
        }
    }

    // Receives featured users and social accounts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.FEATURED_USERS".equals(intent.getAction())) {
                handleFeaturedUsers(intent.getExtras());
            }
            else if ("com.renmenix.findery.event.SOCIAL_ACCOUNTS".equals(intent.getAction())) {
                handleSocialAccounts(intent.getExtras());
            }
        }
    };

    // Handling item clicks
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            // Opens the profile of the featured user in the clicked row, identified by its API id.
            FeaturedUser user = mAdapter.getItem(position);

            Interactions.startProfileActivity(AddFriendsActivity.this,
                    user.apiId);
        }
    };

    // Handle clicks on title & buttons
    private View.OnClickListener mViewOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title label and both buttons share this listener, so it dispatches by
                    // view id; any other id is ignored.
                    switch (v.getId()) {
                        case R.id.label_add_friends_search_title:
                            Interactions
                                    .startSearchFriendsActivity(AddFriendsActivity.this);
                            break;
                        case R.id.button_add_friends_facebook:
                            launchFacebookAddFriends();
                            break;
                        case R.id.button_add_friends_contacts:
                            Interactions.startAddFriendsContactsActivity(AddFriendsActivity.this);
                            break;
                    }
                }
            };
}
