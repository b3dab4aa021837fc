/*
 * Wraps the Google Play services error dialog in a DialogFragment. create stores the error and
 * request codes in the argument Bundle, and onCreateDialog reads them back to get the dialog for
 * the hosting activity.
 */
package com.renmenix.findery.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayErrorDialogFragment extends DialogFragment {

    private static final String ARG_ERROR_CODE = "errorCode";

    private static final String ARG_REQUEST_CODE = "requestCode";

    public static GooglePlayErrorDialogFragment create(int errorCode,
                                                       int requestCode) {
        GooglePlayErrorDialogFragment f = new GooglePlayErrorDialogFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putInt(ARG_REQUEST_CODE, requestCode);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Both codes come from the arguments, so they are available again whenever the dialog is
        // recreated.
        return GooglePlayServicesUtil.getErrorDialog(args.getInt(ARG_ERROR_CODE), getActivity(), args.getInt(ARG_REQUEST_CODE));
    }
}
