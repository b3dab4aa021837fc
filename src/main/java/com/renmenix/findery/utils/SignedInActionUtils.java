package com.renmenix.findery.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.helpshift.Helpshift;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.network.Status;

public class SignedInActionUtils {
    public static final int ACTION_FAVORITE_NOTE = 1;
    public static final int ACTION_UNFAVORITE_NOTE = 2;
    public static final int ACTION_ADD_TO_NOTEMAP = 3;
    public static final int ACTION_FOLLOW_NOTEMAP = 4;
    public static final int ACTION_UNFOLLOW_NOTEMAP = 5;
    public static final int ACTION_UNFIND_NOTE = 7;
    public static final int ACTION_FAVORITE_COMMENT = 8;
    public static final int ACTION_UNFAVORITE_COMMENT = 9;

    public static final String EXTRA_HAD_TO_SIGN = "extra_had_to_sign";

    /**
     * Perform action that depends on being signed in
     *
     * @param fragmentActivity calling context to use for this entire flow
     * @param action desired to be performed
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    public static void doAction(FragmentActivity fragmentActivity, int action, Bundle actionData) {
        // Nothing happens when there is no connectivity; Status shows the action-specific message
        // in that case.
        if (Status.checkNetworkConnectivity(fragmentActivity, getMessageForAction(action))) {
            if (!CurrentUser.signedIn()) {
                // The action and its data go through the sign-in flow, which is expected to call
                // doAction again with EXTRA_HAD_TO_SIGN set.
                Interactions.startSignInForAction(fragmentActivity, action, actionData);
            } else {
                // Only the positive actions (favorite, add to notemap, follow) can trigger the
                // rate-app prompt.
                boolean showRateDialog = false;
                switch (action) {
                    case ACTION_FAVORITE_NOTE:
                        actionFavorite(fragmentActivity, actionData);
                        showRateDialog = true;
                        break;
                    case ACTION_UNFAVORITE_NOTE:
                        actionUnfavorite(fragmentActivity, actionData);
                        break;
                    case ACTION_ADD_TO_NOTEMAP:
                        actionAddToNotemap(fragmentActivity, actionData);
                        showRateDialog = true;
                        break;
                    case ACTION_FOLLOW_NOTEMAP:
                        actionFollowNotemap(fragmentActivity, actionData);
                        showRateDialog = true;
                        break;
                    case ACTION_UNFOLLOW_NOTEMAP:
                        actionUnfollowNotemap(fragmentActivity, actionData);
                        break;
                    case ACTION_UNFIND_NOTE:
                        actionUnfindNote(fragmentActivity, actionData);
                        break;
                    case ACTION_FAVORITE_COMMENT:
                        actionFavoriteComment(fragmentActivity, actionData);
                        showRateDialog = true;
                        break;
                    case ACTION_UNFAVORITE_COMMENT:
                        actionUnfavoriteComment(fragmentActivity, actionData);
                        break;
                }
                if (showRateDialog) {
                    /* Show the rate dialog when the preferences allow it */
                    if (Preferences.getAppVersion(fragmentActivity)) {
                        if (Preferences.showRateDialogAction(fragmentActivity)) {
                            Helpshift.showAlertToRateApp(
                                    "market://details?id=com.renmenix.findery",
                                    null
                            );
                            Preferences.incrementRateDialogAction(fragmentActivity);
                            Preferences.updateAppVersionKey(fragmentActivity);
                        }
                    }

                    // This runs after the block above, so when the dialog was shown the counter is
                    // incremented twice in one call, unless updateAppVersionKey changed what
                    // getAppVersion returns.
                    if (Preferences.getAppVersion(fragmentActivity)) {
                        Preferences.incrementRateDialogAction(fragmentActivity);
                    }
                }
            }
        }
    }

    /**
     * Follow the notemap and show a toast
     *
     * @param context calling context to use for server requests and toasts
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionFollowNotemap(Context context, Bundle actionData) {
        ApiServiceClient client = new ApiServiceClient(context);
        // 0 and 9 are request codes passed through to ApiServiceClient as they stand; the notemap
        // ID comes from the "notemaps_id" extra.
        client.postAssociated(0,
                actionData.getLong("notemaps_id"),
                new int[] { 9 });

        ToastUtils.showGravitedToast(context, R.string.toast_followed,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Unfollow the notemap and show a toast
     *
     * @param context calling context to use for server requests and toasts
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionUnfollowNotemap(Context context, Bundle actionData) {
        ApiServiceClient client = new ApiServiceClient(context);
        client.deleteAssociated(0,
                actionData.getLong("notemaps_id"),
                new int[] { 9 }, null);

        ToastUtils.showGravitedToast(context, R.string.toast_unfollowed,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Perform favorite note action and show a toast
     *
     * @param context calling context to use for connecting with content providers and launching
     * dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionFavorite(Context context, Bundle actionData) {
        boolean wasSignInRequired = actionData.getBoolean(EXTRA_HAD_TO_SIGN, false);
        // After sign-in the note details are fetched first so the note exists locally before the
        // favorite request is sent.
        if (wasSignInRequired) {
            /*
             * In case of signing in, need to retrieve the detailed information for the note to save
             * its ID locally
             */
            ApiServiceClient client = new ApiServiceClient(context);
            client.details(1,
                        actionData.getLong("notes_id"));
        }
        ApiServiceClient client = new ApiServiceClient(context);
        // The whole actionData bundle is passed as the request payload, so it must carry the keys
        // the API client expects.
        client.post(11, actionData);
        ToastUtils.showGravitedToast(context, R.string.toast_favorited,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Perform favorite comment action and show a toast
     *
     * @param context calling context to use for connecting with content providers and launching
     * dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionFavoriteComment(Context context, Bundle actionData) {
        ApiServiceClient client = new ApiServiceClient(context);
        client.post(17, actionData);
        ToastUtils.showGravitedToast(context, R.string.toast_favorited,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Perform unfavorite note action and show a toast
     *
     * @param context calling context to use for connecting with content providers and launching
     * dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionUnfavorite(Context context, Bundle actionData) {
        boolean wasSignInRequired = actionData.getBoolean(EXTRA_HAD_TO_SIGN, false);
        if (wasSignInRequired) {
            /*
             * In case of signing in, need to retrieve the detailed information for the note to save
             * its ID locally
             */
            ApiServiceClient client = new ApiServiceClient(context);
            client.details(1,
                        actionData.getLong("notes_id"));
        }
        ApiServiceClient client = new ApiServiceClient(context);
        client.delete(11, actionData);
        ToastUtils.showGravitedToast(context, R.string.toast_unfavorited,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Perform unfavorite comment action and show a toast
     *
     * @param context calling context to use for connecting with content providers and launching
     * dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionUnfavoriteComment(Context context, Bundle actionData) {
        ApiServiceClient client = new ApiServiceClient(context);
        client.delete(17, actionData);
        ToastUtils.showGravitedToast(context, R.string.toast_unfavorited,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Perform add to notemap action
     *
     * @param context calling context to use when creating dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionAddToNotemap(Context context, Bundle actionData) {
        long apiId = actionData.getLong("notes_id");
        Interactions.startNotemapsPickerActivity(context, Long.valueOf(apiId));
    }

    /**
     * Perform unfind note action and show a toast
     *
     * @param context calling context to use for making server requests and launching dialogs
     * @param actionData bundle of relevant action data sent to this method via its caller
     */
    private static void actionUnfindNote(Context context, Bundle actionData) {
        ApiServiceClient client = new ApiServiceClient(context);
        final long apiId = actionData.getLong("notes_id");
        client.updateNoteFoundStatus(apiId, false);
        ToastUtils.showGravitedToast(context, R.string.toast_unfound,
                Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Determine proper message resource to use for when connecting due to the action being
     * performed
     *
     * @param action being performed
     * @return message string resource
     */
    private static int getMessageForAction(int action) {
        // Unknown action codes map to the empty-string resource.
        int messageRes = R.string.empty_string;
        switch (action) {
            case ACTION_FAVORITE_NOTE:
                messageRes = R.string.no_connectivity_dialog_message_note_favorite;
                break;
            case ACTION_UNFAVORITE_NOTE:
                messageRes = R.string.no_connectivity_dialog_message_note_unfavorite;
                break;
            case ACTION_ADD_TO_NOTEMAP:
                messageRes = R.string.no_connectivity_dialog_message_note_add_notemap;
                break;
            case ACTION_FAVORITE_COMMENT:
                messageRes = R.string.no_connectivity_dialog_message_comment_favorite;
                break;
            case ACTION_UNFAVORITE_COMMENT:
                messageRes = R.string.no_connectivity_dialog_message_comment_unfavorite;
                break;
            case ACTION_UNFIND_NOTE:
                messageRes = R.string.no_connectivity_dialog_message_note_unfind;
                break;
            case ACTION_FOLLOW_NOTEMAP:
                messageRes = R.string.no_connectivity_dialog_message_notemap_follow;
                break;
            case ACTION_UNFOLLOW_NOTEMAP:
                messageRes = R.string.no_connectivity_dialog_message_notemap_unfollow;
                break;
        }
        return messageRes;
    }
}
