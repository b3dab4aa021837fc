/*
 * Builds a simple confirm dialog. The title, message and button labels travel in the fragment's
 * argument Bundle, while the click callbacks are held in plain fields set after creation. create
 * stores the strings, and onCreateDialog reads them back. It always adds a positive button, and
 * adds a negative button only when a "no" label was given. Each button calls its listener if one
 * is set, then dismisses the dialog.
 */
package com.renmenix.findery.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private static final String ARG_MESSAGE = "message";

    private static final String ARG_YES_BUTTON_LABEL = "yes_button_label";

    private static final String ARG_NO_BUTTON_LABEL = "no_button_label";

    /**
     * Listeners live only in memory, unlike the strings in the arguments; an instance rebuilt from
     * its arguments starts with these null, so clicking then only dismisses.
     */
    private DialogInterface.OnClickListener mYesOnClickListener = null;

    private DialogInterface.OnClickListener mNoOnClickListener = null;

    public static AlertDialogFragment create(String title,
                                             String message,
                                             String yesButtonLabel,
                                             String noButtonLabel) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_YES_BUTTON_LABEL, yesButtonLabel);
        args.putString(ARG_NO_BUTTON_LABEL, noButtonLabel);

        f.setArguments(args);

        return f;
    }

    public static AlertDialogFragment create(String title,
                                             String message,
                                             String yesButtonLabel) {
        // A null "no" label makes onCreateDialog skip the negative button, giving a one-button
        // dialog.
        return create(title, message, yesButtonLabel, null);
    }

    public void setYesOnClickListener(DialogInterface.OnClickListener yesOnClickListener) {
        mYesOnClickListener = yesOnClickListener;
    }

    public void setNoOnClickListener(DialogInterface.OnClickListener noOnClickListener) {
        mNoOnClickListener = noOnClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_YES_BUTTON_LABEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no listener set, the click still dismisses the dialog.
                        if (mYesOnClickListener != null) {
                            mYesOnClickListener.onClick(dialog, id);
                        }

                        dismiss();
                    }
                });

        // The default is null, so a missing key and an explicit null label both leave out the
        // negative button.
        String noButtonLabel = args.getString(ARG_NO_BUTTON_LABEL, null);
        if (noButtonLabel != null) {
            builder.setNegativeButton(noButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mNoOnClickListener != null) {
                        mNoOnClickListener.onClick(dialog, id);
                    }

                    dismiss();
                }
            });
        }

        return builder.create();
    }
}
