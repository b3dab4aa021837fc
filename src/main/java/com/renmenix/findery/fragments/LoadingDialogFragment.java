/*
 * Shows an indeterminate progress dialog whose message travels in the fragment's arguments, so the
 * message survives the fragment being recreated.
 */
package com.renmenix.findery.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renmenix.findery.R;

/**
 * An indeterminate progress dialog with a message, "Loading…" by default.
 */
public class LoadingDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static LoadingDialogFragment create(String message) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The default loading text is used only when no arguments were set, that is, when the
        // fragment was built without create; a null message passed to create is used as it is.
        dialog.setMessage(getArguments() != null
                ? getArguments().getString(ARG_MESSAGE) : getString(R.string.loading_dialog_text));
        return dialog;
    }
}
