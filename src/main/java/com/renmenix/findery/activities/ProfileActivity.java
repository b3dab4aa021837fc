package com.renmenix.findery.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.fragments.sections.AuthorProfileFragment;

/**
 * A profile screen: hosts AuthorProfileFragment, which takes its author, contract and requests
 * from this activity.
 */
public abstract class ProfileActivity extends ChildActivity {
    protected View mEditProfile;
    protected View mPrivateNotes;
    private ProfileFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ProfileFragment()).commit();
        }
    }

    protected FinderyContract getContract() {
        return TransientContract.instance();
    }

    protected long getApiId() {
        return getIntent().getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0);
    }

    /**
     * Asks the service for the author's details, notes and notemaps.
     */
    protected void requestAdditionalInformation() {
        mFragment.requestAuthorInformation();
    }

    public static class ProfileFragment extends AuthorProfileFragment {

        private ProfileActivity host() {
            return (ProfileActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View v = super.onCreateView(inflater, container, state);
            host().mEditProfile = mEditProfile;
            host().mPrivateNotes = mPrivateNotes;
            return v;
        }

        @Override
        protected FinderyContract getContract() {
            return host().getContract();
        }

        @Override
        protected long getApiId() {
            return host().getApiId();
        }

        @Override
        protected void requestAdditionalInformation() {
            host().mFragment = this;
            host().requestAdditionalInformation();
        }

        void requestAuthorInformation() {
            super.requestAdditionalInformation();
        }
    }
}
