/*
 * Reports whether the device has an active network, and when it has none, asks the user through an
 * alert dialog whether to open the network settings. The dialog message names what needed the
 * network, taken from a caller-supplied string resource.
 */
package com.renmenix.findery.utils.network;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.Interactions;

public class Status {
    /**
     * Tag under which the no-connectivity dialog is shown.
     */
    private static final String TAG_NO_CONNECTIVITY_DIALOG =
            "tag_no_connectivity_dialog";

    /**
     * Check if the device has network connectivity
     * 
     * @param activity activity used to show the no-connectivity dialog
     * @param messageResId string resource naming what needs the network
     * @return connectivity status
     */
    public static boolean checkNetworkConnectivity(
            FragmentActivity activity, int messageResId) {
        ConnectivityManager cm =
                (ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Any non-null network info counts as connected; its connected state is not consulted.
        boolean isConnected = info != null;
        if (!isConnected) {
            Interactions.showAlertDialog(activity,
                    TAG_NO_CONNECTIVITY_DIALOG, activity
                            .getString(R.string.no_connectivity_dialog_title),
                    activity
                            .getString(
                                    R.string.no_connectivity_dialog_message,
                                    activity.getString(messageResId)), activity
                            .getString(
                                    R.string.no_connectivity_dialog_positive_button),
                    activity
                            .getString(R.string.no_connectivity_dialog_negative_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Chosen by the positive button; the negative button gets a null
                            // listener.
                            Interactions.startNetworkSettings(activity);
                        }
                    }, null);
        }
        // The result reflects the check alone, not the dialog's outcome.
        return isConnected;
    }
}
