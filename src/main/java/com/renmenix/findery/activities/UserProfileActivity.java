/*
 * Shows the signed-in user's own profile by giving ProfileActivity the user contract and
 * CurrentUser's API id. A CurrentUser listener enables the edit-profile and private-notes buttons
 * only while an account is present, and it disables them while a user change is under way.
 * onCreate registers that listener and requests a profile-only sync. onDestroy removes the
 * listener. Start and stop are reported to Tracking, and a connection error enables both buttons
 * again.
 */
package com.renmenix.findery.activities;

import android.accounts.Account;
import android.os.Bundle;

import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;

public class UserProfileActivity extends ProfileActivity {


    /**
     * Listens for the whole life of the activity, from onCreate to onDestroy.
     */
    private final CurrentUser.IListener mCurrentUserListener = new CurrentUser.IListener() {
        @Override
        public void userChanged(Account account) {
            enableUserButtons(account != null);
        }

        @Override
        public void userChangeStarted(Account account) {
            // Disabled while the change is in progress, so the buttons cannot act on a user who is
            // being replaced.
            enableUserButtons(false);
        }

        @Override
        public void userProfileUpdated(Account account) {
            enableUserButtons(account != null);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Tracking.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracking.activityStop(this);
    }

    /**
     * Both buttons come from ProfileActivity and may be null, so each is checked before use.
     */
    private void enableUserButtons(boolean enable){
        if (mEditProfile != null){
            mEditProfile.setEnabled(enable);
        }
        if (mPrivateNotes != null){
            mPrivateNotes.setEnabled(enable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        CurrentUser.listen(mCurrentUserListener);
        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PROFILE_ONLY);
    }

    @Override
    protected FinderyContract getContract() {
        return UserContract.instance();
    }

    @Override
    protected long getApiId() {
        return CurrentUser.apiId();
    }

    /**
     * Left empty: the user's own profile asks for nothing beyond what ProfileActivity loads.
     */
    @Override
    protected void requestAdditionalInformation() {

    }

    @Override
    protected void onDestroy() {
        // Unlike the other activities, this one removes the listener before calling
        // super.onDestroy.
        CurrentUser.forget(mCurrentUserListener);
        super.onDestroy();
    }

    @Override
    protected void onConnectionError(int requestId) {
        // Enables both buttons whatever the current account is, so the user is not left with them
        // disabled after a failed request.
        if (mEditProfile != null){
            mEditProfile.setEnabled(true);
        }
        if (mPrivateNotes != null){
            mPrivateNotes.setEnabled(true);
        }
    }
}
