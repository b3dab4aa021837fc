/*
 * Lists private notes the user received, reports each fragment start to Tracking, and shows a
 * received-specific empty message.
 */
package com.renmenix.findery.fragments.privatenotes;

import android.net.Uri;

import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.content.UserContract;

/**
 * Fragment wrapper for the private notes received list
 */
public class ReceivedFragment extends AbstractPrivateNotesFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Reported after the base class has finished starting.
        Tracking.fragmentStart(this);
    }

    @Override
    protected String getEmptyText() {
        return getActivity().getString(R.string.private_notes_empty_text_received);
    }

    @Override
    protected Uri getContentUri() {
        return UserContract.instance().notePrivateReceivedUri();
    }
}
