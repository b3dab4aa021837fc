/*
 * Shows an alert dialog with a title, a message, a positive button and an optional negative one,
 * all taken from the arguments set by the create factories. The positive button reports RESULT_OK
 * and the negative reports RESULT_CANCELED to the target fragment through onActivityResult, using
 * the target request code. The result Intent carries every argument as an extra, so the target can
 * tell which dialog answered. Closing the dialog without a button delivers no result.
 */
package com.renmenix.findery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class OkayDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private static final String ARG_MESSAGE = "message";

    private static final String ARG_YES_BUTTON_LABEL = "yes_button_label";

    private static final String ARG_NO_BUTTON_LABEL = "no_button_label";

    /**
     * Adds the negative label, so the dialog gets two buttons.
     */
    public static OkayDialogFragment create(
            String title,
            String message,
            String yesButtonLabel,
            String noButtonLabel) {
        OkayDialogFragment fragment = new OkayDialogFragment();
        Bundle args = createArguments(title, message, yesButtonLabel);
        args.putString(ARG_NO_BUTTON_LABEL, noButtonLabel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves out the negative label, so onCreateDialog builds a dialog with only the positive
     * button.
     */
    public static OkayDialogFragment create(String title, String message, String yesButtonLabel) {
        OkayDialogFragment fragment = new OkayDialogFragment();
        Bundle args = createArguments(title, message, yesButtonLabel);
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle createArguments(String title, String message, String yesButtonLabel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_YES_BUTTON_LABEL, yesButtonLabel);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are never null if the fragment was made through create; built any other way,
        // the reads below throw.
        final Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        String yes = args.getString(ARG_YES_BUTTON_LABEL);
        String no = args.getString(ARG_NO_BUTTON_LABEL);
        // Copies the title, message and labels into the result so the target sees exactly what was
        // shown.
        final Intent data = new Intent();
        data.putExtras(args);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        Fragment target = getTargetFragment();
                        // Without a target fragment the button just dismisses the dialog.
                        if (target != null) {
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                        OkayDialogFragment.this.dismiss();
                   }
               });
        // A missing label means the three-argument create was used.
        if (no != null) {
            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
                    }
                    OkayDialogFragment.this.dismiss();
                }
            });
        }
        return builder.create();
    }
}
