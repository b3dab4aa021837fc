/*
 * Gathers the app's navigation into static helpers that mostly build an explicit Intent, store
 * arguments as string-keyed extras, and start the screen from a Context, or from an Activity with
 * a request code when a result is wanted. A few helpers use implicit intents to reach the browser,
 * maps, sharing or system settings instead. Screens behind sign-in are launched only from inside
 * the callback given to CurrentUser.acquireTokenInteractivelyForCurrent, so the Intent is built
 * after a token arrives. Notification taps get PendingIntents built with TaskStackBuilder so Back
 * passes through the main screen. Dialogs go through showAlertDialog or the Play-services
 * fragment, both skipped while the activity is finishing.
 */
package com.renmenix.findery.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.ActivityConstants;
import com.renmenix.findery.activities.AddCommentActivity;
import com.renmenix.findery.activities.AddFriendsActivity;
import com.renmenix.findery.activities.AddFriendsContactsActivity;
import com.renmenix.findery.activities.AddFriendsFacebookActivity;
import com.renmenix.findery.activities.AddNotePictureActivity;
import com.renmenix.findery.activities.AddTagsActivity;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.AuthorsListActivity;
import com.renmenix.findery.activities.ChangeEmailActivity;
import com.renmenix.findery.activities.ChangePasswordActivity;
import com.renmenix.findery.activities.DestinationCardListActivity;
import com.renmenix.findery.activities.EditCommentActivity;
import com.renmenix.findery.activities.EditNoteActivity;
import com.renmenix.findery.activities.EditNotemapActivity;
import com.renmenix.findery.activities.EditProfileActivity;
import com.renmenix.findery.activities.FarDestinationsActivity;
import com.renmenix.findery.activities.FlagNoteActivity;
import com.renmenix.findery.activities.HelpActivity;
import com.renmenix.findery.activities.LocationPickerActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NearCardListActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.activities.NotemapDetailsCardListActivity;
import com.renmenix.findery.activities.NotemapsActivity;
import com.renmenix.findery.activities.NotemapsCardListActivity;
import com.renmenix.findery.activities.NotemapsPickerActivity;
import com.renmenix.findery.activities.NotesActivity;
import com.renmenix.findery.activities.NotesCardListActivity;
import com.renmenix.findery.activities.NotificationsActivity;
import com.renmenix.findery.activities.PYKContactActivity;
import com.renmenix.findery.activities.PasswordResetActivity;
import com.renmenix.findery.activities.PeopleActivity;
import com.renmenix.findery.activities.PhotoPickerActivity;
import com.renmenix.findery.activities.PicturePreviewActivity;
import com.renmenix.findery.activities.PlacesActivity;
import com.renmenix.findery.activities.PrivateNotesActivity;
import com.renmenix.findery.activities.RecipientPickerActivity;
import com.renmenix.findery.activities.SearchFormActivity;
import com.renmenix.findery.activities.SearchFriendsActivity;
import com.renmenix.findery.activities.SearchResultCardListActivity;
import com.renmenix.findery.activities.SettingsActivity;
import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.activities.UserProfileActivity;
import com.renmenix.findery.activities.VenuesPickerActivity;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.VenueObject;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.fragments.AlertDialogFragment;
import com.renmenix.findery.fragments.GooglePlayErrorDialogFragment;
import com.renmenix.findery.utils.ImagePickerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds no state: every member is static, so callers use it without an instance and calls never
 * depend on one another's order.
 */
public class Interactions {
    /**
     * Opens note details with the map flag off by delegating to the three-argument overload with
     * showMap false, which also logs the view.
     */
    public static void startNoteDetails(Context ctx, long apiId) {
        startNoteDetails(ctx, apiId, false);
    }

    public static void startNoteDetails(Context ctx, long apiId, boolean showMap) {
        // Tracking runs before the Intent is built, so each call logs one note view per launch
        // attempt.
        Tracking.objectCategoryEvent("view", "note", apiId);
        startDetailsActivity(ctx, NoteDetailsActivity.class, apiId, showMap);
    }

    /**
     * Private-note path that builds its own Intent instead of going through startDetailsActivity:
     * it adds IS_PRIVATE_NOTE true next to the id, and DETAILS_SHOW_MAP is never set here.
     */
    public static void startNoteDetailsFromPrivate(Context ctx, long apiId) {
        Tracking.objectCategoryEvent("view", "note", apiId);
        Intent i = new Intent(ctx, NoteDetailsActivity.class);
        i.putExtra("com.renmenix.findery.activities.extras.API_ID", apiId);
        i.putExtra("com.renmenix.findery.activities.extras.IS_PRIVATE_NOTE", true);
        ctx.startActivity(i);
    }

    public static void startNotemapDetails(Context ctx, long apiId) {
        Tracking.objectCategoryEvent("view", "notemap", apiId);
        // Passes a null name, so startNotemapDetailsList leaves out the name extra.
        startNotemapDetailsList(ctx, apiId, null);
    }

    /**
     * Unlike startNotemapDetails, this logs no view event; the name is optional.
     */
    public static void startNotemapDetailsList(Context ctx, long apiId, String name) {
        Intent i = new Intent(ctx, NotemapDetailsCardListActivity.class);
        i.putExtra("extra_destination_api_id", apiId);
        // TextUtils.isEmpty treats null and the empty string alike, so either one leaves
        // extra_destination_name absent rather than sending an empty name.
        if (!TextUtils.isEmpty(name)) {
            i.putExtra("extra_destination_name", name);
        }
        ctx.startActivity(i);
    }

    public static void startProfileActivity(Context ctx, long apiId) {
        Tracking.objectCategoryEvent("view", "user", apiId);
        Intent i;
        // The signed-in check comes first, so apiId is compared with the current user's id only
        // when one exists. Example: signed in as 42, apiId 42 opens UserProfileActivity with no id
        // extra; apiId 7, or any id while signed out, opens AuthorProfileActivity carrying 7.
        if (CurrentUser.signedIn() && apiId == CurrentUser.apiId()) {
            i = new Intent(ctx, UserProfileActivity.class);
        } else {
            i = new Intent(ctx, AuthorProfileActivity.class);
            i.putExtra("com.renmenix.findery.activities.extras.API_ID", apiId);
        }
        ctx.startActivity(i);
    }

    public static void startAddNotePictureActivity(Activity activity) {
        Intent i = new Intent(activity, AddNotePictureActivity.class);
        // The result returns under ImagePickerUtils.REQUEST_CODE_FILE, the same code
        // startPicturePreviewActivity uses, so onActivityResult cannot tell the two apart by code
        // alone.
        activity.startActivityForResult(i, ImagePickerUtils.REQUEST_CODE_FILE);
    }

    public static void startFlagNoteActivity(Context context, long noteApiId) {
        Intent i = new Intent(context, FlagNoteActivity.class);
        i.putExtra("com.renmenix.findery.activities.extras.API_ID", noteApiId);
        context.startActivity(i);
    }

    public static void startChangePassword(Context ctx) {
        Intent i = new Intent(ctx, ChangePasswordActivity.class);
        ctx.startActivity(i);
    }

    public static void startChangeEmail(Context ctx) {
        Intent i = new Intent(ctx, ChangeEmailActivity.class);
        ctx.startActivity(i);
    }

    public static void startNotificationsActivity(Context ctx) {
        Intent i = new Intent(ctx, NotificationsActivity.class);
        ctx.startActivity(i);
    }

    public static void startPicturePreviewActivity(Activity activity, Uri imageUri, boolean fullscreen) {
        Intent i = new Intent(activity, PicturePreviewActivity.class);
        i.putExtra(PicturePreviewActivity.EXTRA_IMAGE_URI, imageUri);
        // The fullscreen flag is always written, false included, so the receiver gets an explicit
        // value either way.
        i.putExtra(PicturePreviewActivity.EXTRA_IS_FULLSCREEN, fullscreen);
        activity.startActivityForResult(i, ImagePickerUtils.REQUEST_CODE_FILE);
    }

    private static void startDetailsActivity(Context ctx, Class<? extends Activity> klass, long apiId) {
        // Defaults showMap to false.
        startDetailsActivity(ctx, klass, apiId, false);
    }

    private static void startDetailsActivity(Context ctx, Class<? extends Activity> klass, long apiId, boolean showMap) {
        Intent i = new Intent(ctx, klass);
        i.putExtra("com.renmenix.findery.activities.extras.API_ID", apiId);

        // The map extra is present only when showMap is true, so its absence stands for false.
        if (showMap) {
            i.putExtra("com.renmenix.findery.activities.extras.DETAILS_SHOW_MAP", showMap);
        }
        ctx.startActivity(i);
    }

    public static void startEditNote(Context ctx, final long noteApiId) {
        // The editor opens only from inside the callback, once it is applied with a token; the
        // token and the note id both travel as extras.
        CurrentUser.acquireTokenInteractivelyForCurrent(ctx, new Function<String, Void>() {
            @Override
            public Void apply(String token) {
                Intent i = new Intent(ctx, EditNoteActivity.class);
                // Every token extra in this class uses this exact key, whose prefix reads finder
                // rather than findery, so the receiving screen must look it up with the identical
                // string.
                i.putExtra("com.renmenix.finder.activities.extras.TOKEN", token);
                i.putExtra("com.renmenix.findery.activities.extras.API_ID", noteApiId);
                ctx.startActivity(i);
                return null;
            }
        });
    }

    public static void startAddNote(Context ctx) {
        // No id or location: EditNoteActivity receives only the token, through
        // startActivityRequiringAuth.
        startActivityRequiringAuth(ctx, EditNoteActivity.class);
    }

    public static void startAddNote(final Context ctx, final LatLng location) {
        CurrentUser.acquireTokenInteractivelyForCurrent(ctx, new Function<String, Void>() {
            @Override
            public Void apply(String token) {
                Intent i = new Intent(ctx, EditNoteActivity.class);
                i.putExtra("com.renmenix.finder.activities.extras.TOKEN", token);
                // The LatLng goes in as a Parcelable under the LOCATION key, a different key from
                // extra_add_note_location, which startAddNoteFromFlow uses.
                i.putExtra("com.renmenix.findery.activities.extras.LOCATION", location);
                ctx.startActivity(i);
                return null;
            }
        });
    }

    public static void startAddNoteFlow(final Context ctx) {
        CurrentUser.acquireTokenInteractivelyForCurrent(ctx, new Function<String, Void>() {
            @Override
            public Void apply(String token) {
                // First step of the add-note flow: after the token arrives, this opens
                // PhotoPickerActivity rather than the editor.
                Intent i = new Intent(ctx, PhotoPickerActivity.class);
                i.putExtra("com.renmenix.finder.activities.extras.TOKEN", token);
                ctx.startActivity(i);
                return null;
            }
        });
    }

    /**
     * Launches the editor for a result at the end of the flow, with no token request of its own.
     * Location, image and venue are each added only when non-null, while extra_add_note_flow is
     * always true and marks this path apart from startAddNote.
     */
    public static void startAddNoteFromFlow(Activity act, LatLng location, Uri imageUri, VenueObject venueObject, int requestCode) {
        Intent i = new Intent(act, EditNoteActivity.class);
        if(location != null) {
            i.putExtra("extra_add_note_location", location);
        }
        if(imageUri != null) {
            i.putExtra("extra_add_note_image_uri", imageUri);
        }
        if(venueObject != null) {
            i.putExtra("extra_add_note_venue_object", venueObject);
        }
        i.putExtra("extra_add_note_flow", true);
        act.startActivityForResult(i, requestCode);
    }

    /**
     * Generic launcher used by startAddNote: it waits for a token, then starts klass with the
     * token as its only extra.
     */
    private static void startActivityRequiringAuth(final Context ctx, final Class<? extends Activity> klass) {
        CurrentUser.acquireTokenInteractivelyForCurrent(ctx, new Function<String, Void>() {
            @Override
            public Void apply(String token) {
                Intent i = new Intent(ctx, klass);
                i.putExtra("com.renmenix.finder.activities.extras.TOKEN", token);
                ctx.startActivity(i);
                return null;
            }
        });
    }

    public static void startEditProfile(Activity act) {
        Intent i = new Intent(act, EditProfileActivity.class);
        // Request code 5001 is a literal here; the caller's onActivityResult must compare against
        // the same number to receive the edit result.
        act.startActivityForResult(i, 5001);
    }

    public static void startPrivateNotes(Context ctx) {
        Intent i = new Intent(ctx, PrivateNotesActivity.class);
        ctx.startActivity(i);
    }

    /**
     * Launch {@link NotemapsActivity}.
     *
     * @param context
     * @param notemapsUri
     * @param nextId
     */
    public static void startNotemapsActivity(Context context, Uri notemapsUri,
            UUID nextId) {
        Intent intent = new Intent(context, NotemapsActivity.class);
        // Uses the same CONTENT_URI and NEXT_ID keys as startNotemapsCardListActivity and
        // startAuthorsListActivity; only the target class differs.
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", notemapsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotemapsActivity} with a person's notemaps.
     *
     * @param context
     * @param notemapsUri
     * @param authorId
     * @param syncTypeNext
     */
    public static void startUserNotemapsActivity(Context context, Uri notemapsUri,
            long authorId, int syncTypeNext) {
        // Author variant: CONTENT_AUTHOR_ID and CONTENT_SYNC_TYPE_NEXT replace NEXT_ID, so a
        // receiver started by these helpers finds either a UUID or an author id with a sync type,
        // never both.
        Intent intent = new Intent(context, NotemapsActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", notemapsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID", authorId);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT", syncTypeNext);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotemapsCardListActivity}.
     *
     * @param context
     * @param notemapsUri
     * @param nextId
     * @param title
     */
    public static void startNotemapsCardListActivity(Context context, Uri notemapsUri,
            UUID nextId, String title) {
        Intent intent = new Intent(context, NotemapsCardListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", notemapsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        // The title is written even when null, unlike the name check in startNotemapDetailsList.
        intent.putExtra("com.renmenix.findery.activities.extras.TITLE", title);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotemapsCardListActivity} with a person's notemaps.
     *
     * @param context
     * @param notemapsUri
     * @param authorId
     * @param syncTypeNext
     * @param title
     */
    public static void startUserNotemapsCardListActivity(Context context, Uri notemapsUri,
            long authorId, int syncTypeNext, String title) {
        Intent intent = new Intent(context, NotemapsCardListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", notemapsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID", authorId);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT", syncTypeNext);
        intent.putExtra("com.renmenix.findery.activities.extras.TITLE", title);
        context.startActivity(intent);
    }

    /**
     * Launch {@link AuthorsListActivity}.
     *
     * @param context
     * @param authorsUri
     * @param nextId
     */
    public static void startAuthorsListActivity(Context context, Uri authorsUri,
            UUID nextId) {
        Intent intent = new Intent(context, AuthorsListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", authorsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        context.startActivity(intent);
    }

    /**
     * Launch {@link AuthorsListActivity}.
     *
     * @param context
     * @param authorsUri
     * @param title
     * @param nextId
     */
    public static void startFollowListActivity(Context context, Uri authorsUri, String title,
            UUID nextId) {
        Intent intent = new Intent(context, AuthorsListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", authorsUri);
        intent.putExtra("com.renmenix.findery.activities.extras.TITLE", title);
        // TYPE carries the fully qualified class name of FinderyContract.Followers. TITLE and TYPE
        // are the two extras that startAuthorsListActivity does not set on the same target.
        intent.putExtra("com.renmenix.findery.activities.extras.TYPE", FinderyContract.Followers.class.getName());
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotesActivity}.
     *
     * @param context
     * @param contentUri
     * @param mode
     * @param nextId
     */
    public static void startNotesActivity(Context context, Uri contentUri,
            ActivityConstants.ContentMode mode, UUID nextId) {
        Intent intent = new Intent(context, NotesActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", contentUri);
        // The mode is stored under CONTENT_MODE, the same key startPlacesActivity uses for
        // PlacesActivity.
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_MODE", mode);
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotesCardListActivity}.
     *
     * @param context
     * @param contentUri
     * @param nextId
     * @param title
     */
    public static void startNotesCardListActivity(Context context, Uri contentUri,
            UUID nextId, String title) {
        Intent intent = new Intent(context, NotesCardListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", contentUri);
        intent.putExtra("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        intent.putExtra("com.renmenix.findery.activities.extras.TITLE", title);
        context.startActivity(intent);
    }

    /**
     * Launch {@link NotesCardListActivity} with a person's notes.
     *
     * @param context
     * @param contentUri
     * @param authorId
     * @param syncTypeNext
     * @param title
     */
    public static void startUserNotesCardListActivity(Context context, Uri contentUri,
            long authorId, int syncTypeNext, String title) {
        Intent intent = new Intent(context, NotesCardListActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", contentUri);
        // Author variant of the notes list: the author id and sync type take the place of NEXT_ID,
        // as in startUserNotemapsCardListActivity.
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_AUTHOR_ID", authorId);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_SYNC_TYPE_NEXT", syncTypeNext);
        intent.putExtra("com.renmenix.findery.activities.extras.TITLE", title);
        context.startActivity(intent);
    }

    /**
     * Launch {@link PlacesActivity}.
     *
     * @param context
     * @param contentUri
     * @param mode
     */
    public static void startPlacesActivity(Context context, Uri contentUri,
            ActivityConstants.ContentMode mode) {
        Intent intent = new Intent(context, PlacesActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", contentUri);
        intent.putExtra("com.renmenix.findery.activities.extras.CONTENT_MODE", mode);
        context.startActivity(intent);
    }

    public static void startPasswordReset(Activity activity, String email) {
        Intent intent = new Intent(activity, PasswordResetActivity.class);
        intent.putExtra("com.renmenix.findery.activities.extras.EMAIL", email);
        // Request code 1001 is a literal; the email is passed as given, null included.
        activity.startActivityForResult(intent, 1001);
    }

    //region Sign In Activity variants

    public static void startSignIn(Context ctx) {
        // Mode 0 with no id. startSignUp passes 1 instead, and these three overloads are the only
        // callers of the private startSignIn.
        startSignIn(ctx, 0, null);
    }

    public static void startSignIn(Context ctx, String id) {
        startSignIn(ctx, 0, id);
    }

    public static void startSignUp(Context ctx) {
        startSignIn(ctx, 1, null);
    }

    //endregion

    public static void startLocationPicker(Activity activity, LatLng userLocation, float zoomLevel,
            int requestCode) {
        Intent i = new Intent(activity, LocationPickerActivity.class);
        // The requestCode is both stored as an extra and used as the request code, so the picker
        // can read which request it is serving.
        i.putExtra("com.renmenix.findery.extras.LocationPickerActivity.LATLNG", userLocation);
        i.putExtra("com.renmenix.findery.extras.LocationPickerActivity.ZOOM", zoomLevel);
        i.putExtra("com.renmenix.findery.extras.LocationPickerActivity.REQUEST_CODE", requestCode);
        activity.startActivityForResult(i, requestCode);
    }

    public static void startAddTags(Activity activity, ArrayList<String> tags, int requestCode) {
        Intent i = new Intent(activity, AddTagsActivity.class);
        // The ArrayList is stored as a Serializable under findery.tags.selected.
        i.putExtra("findery.tags.selected", tags);
        activity.startActivityForResult(i, requestCode);
    }

    public static void startEditComment(final Context context, final long noteId, long commentId,
            String comment) {
        Intent intent = new Intent(context, EditCommentActivity.class);
        // Uses EditCommentActivity's own key constants rather than string literals, and starts
        // without a request code.
        intent.putExtra(EditCommentActivity.EXTRA_COMMENT, comment);
        intent.putExtra(EditCommentActivity.EXTRA_COMMENT_ID, commentId);
        intent.putExtra(EditCommentActivity.EXTRA_NOTE_ID, noteId);
        context.startActivity(intent);
    }

    // Sign in or sign up the user
    private static void startSignIn(Context ctx, int mode, String id) {
        // The mode, plus the id when it is non-empty, are the only extras; the null-or-empty check
        // keeps an empty id from being sent.
        Intent i = new Intent(ctx, SignInActivity.class);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.MODE", mode);
        if (!TextUtils.isEmpty(id)) {
            i.putExtra("com.renmenix.findery.extras.SignInActivity.ID", id);
        }
        ctx.startActivity(i);
    }

    public static void startSignInActivity(Context ctx, int mode, boolean includeOther,
            boolean includeTerms, boolean includeSwitcher, boolean signUpFb, boolean signUpGoogle) {
        Intent i = new Intent(ctx, SignInActivity.class);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.MODE", mode);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.INCLUDE_OTHER_SERVICES", includeOther);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.INCLUDE_TERMS", includeTerms);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.INCLUDE_SWITCHER", includeSwitcher);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.SIGNUP_FACEBOOK", signUpFb);
        i.putExtra("com.renmenix.findery.extras.SignInActivity.SIGNUP_GOOGLE", signUpGoogle);
        // FROM_LAUNCH is always true here, and no other sign-in helper in this class sets it, so
        // it marks launches from this entry point.
        i.putExtra("com.renmenix.findery.extras.SignInActivity.SIGNUP.FROM_LAUNCH", true);
        ctx.startActivity(i);
    }

    public static void startSignInForAction(Context context, int action, Bundle extras) {
        Intent intent = new Intent(context, SignInActivity.class);
        // Mode is fixed at 0; ACTION_ID and ACTION_BUNDLE hand the caller's pending action to the
        // sign-in screen, and the bundle is passed even when it is null.
        intent.putExtra("com.renmenix.findery.extras.SignInActivity.MODE", 0);
        intent.putExtra("com.renmenix.findery.extras.SignInActivity.ACTION_ID", action);
        intent.putExtra("com.renmenix.findery.extras.SignInActivity.ACTION_BUNDLE", extras);
        context.startActivity(intent);
    }

    public static void startAddNotemapActivity(Activity activity, int reqId) {
        Intent intent = new Intent(activity, EditNotemapActivity.class);
        // Sends no API_ID, unlike startEditNotemap, and starts for a result under the caller's
        // reqId.
        activity.startActivityForResult(intent, reqId);
    }

    public static void startEditNotemap(Context context, long notemapId) {
        Intent editNotemapIntent = new Intent(context, EditNotemapActivity.class);
        editNotemapIntent.putExtra("com.renmenix.findery.activities.extras.API_ID", notemapId);
        context.startActivity(editNotemapIntent);
    }

    public static void startNotemapsPickerActivity(Context context, Long noteId) {
        Intent intent = new Intent(context, NotemapsPickerActivity.class);
        // A null noteId leaves API_ID out; the boxed Long lets callers open the picker without a
        // note.
        if (noteId != null) {
            intent.putExtra("com.renmenix.findery.activities.extras.API_ID", noteId);
        }
        context.startActivity(intent);
    }

    public static void startNotemapsPickerActivity(Activity activity, Long noteId,
            HashMap<Long,String> notemapIds, int requestCode) {
        Intent intent = new Intent(activity, NotemapsPickerActivity.class);
        if (noteId != null) {
            intent.putExtra("com.renmenix.findery.activities.extras.API_ID", noteId);
        }
        // API_IDS is written on every call, a null map included; the HashMap is stored as a
        // Serializable.
        intent.putExtra("com.renmenix.findery.activities.extras.API_IDS", notemapIds);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startShareFindery(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String playStoreUrl = "https://play.google.com/store/apps/details?id=com.renmenix.findery";
        // The store link fills the template's format argument; if the template has no placeholder,
        // String formatting ignores the extra argument.
        String share = context.getString(R.string.share_findery_text_template, playStoreUrl);
        intent.putExtra(Intent.EXTRA_TEXT, share);
        // createChooser wraps the send intent, so the system shows a chooser titled share_via
        // instead of going straight to a remembered default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    public static void startBrowser(Context context, String url) {
        // Implicit ACTION_VIEW: if no installed app handles the parsed Uri, startActivity throws
        // ActivityNotFoundException, and nothing here catches it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    public static void startAddCommentActivity(Context context, long noteId, long noteAuthorId) {
        Intent intent = new Intent(context, AddCommentActivity.class);
        // Uses plain extra_ keys, not the com.renmenix prefix that most other extras here use.
        intent.putExtra("extra_note_id", noteId);
        intent.putExtra("extra_note_author_id", noteAuthorId);
        context.startActivity(intent);
    }

    public static void startHelp(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    public static void startSettings(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    public static void startAddPeople(Context context) {
        Intent intent = new Intent(context, PeopleActivity.class);
        context.startActivity(intent);
    }

    public static void startFarDestinations(Context context) {
        Intent intent = new Intent(context, FarDestinationsActivity.class);
        context.startActivity(intent);
    }

    public static void startNearListActivity(Context context) {
        Intent intent = new Intent(context, NearCardListActivity.class);
        context.startActivity(intent);
    }

    public static void startDestinationListActivity(Context context, long id, String name) {
        Intent intent = new Intent(context, DestinationCardListActivity.class);
        // Same keys as startNotemapDetailsList, but the name is written even when it is null or
        // empty.
        intent.putExtra("extra_destination_api_id", id);
        intent.putExtra("extra_destination_name", name);
        context.startActivity(intent);
    }

    /**
     * Display a fragment dialog with a positive button.
     *
     * @param activity the activity whose fragment manager is used to display the dialog
     * @param title the dialog title
     * @param message the dialog message
     * @param yesButtonLabel the label for the button the user clicks
     * @param yesOnClickListener call on this when dialog button clicked, null to not
     *                           observe the click event
     */
    public static void displayAlertDialog(FragmentActivity activity, String tag, String title,
            String message, String yesButtonLabel, final DialogInterface.OnClickListener yesOnClickListener) {

        // No negative button; only the caller's yes listener is attached.
        showAlertDialog(activity, tag, title, message, yesButtonLabel, null, yesOnClickListener,
                null);
    }

    /**
     * Display a fragment dialog with a positive button and a negative button.
     *
     * @param activity the activity whose fragment manager is used to display the dialog
     * @param title the dialog title
     * @param message the dialog message
     * @param yesButtonLabel the label for the button the user clicks
     * @param yesOnClickListener call on this when dialog button clicked, null to not
     *                           observe the click event
     */
    public static void displayAlertDialog(FragmentActivity activity, String tag, String title,
            String message, String yesButtonLabel, String noButtonLabel, final DialogInterface.OnClickListener yesOnClickListener) {

        // The noButtonLabel adds a negative button, but its click is not observed because the no
        // listener is null.
        showAlertDialog(activity, tag, title, message, yesButtonLabel, noButtonLabel,
                yesOnClickListener, null);
    }

    /**
     * Display a fragment dialog used to display an error message.
     *
     * @param activity activity on which to show the fragment
     */
    public static void displayAlertDialog(FragmentActivity activity, String tag, String errorTitle,
            String errorMessage, String yesButtonLabel) {

        // One button and no listeners, so nothing observes the click.
        showAlertDialog(activity, tag, errorTitle, errorMessage, yesButtonLabel, null, null,
                null);
    }

    public static void displayLoginFailedDialog(FragmentActivity activity, String tag,
            DialogInterface.OnClickListener resetPasswordOnClickListener) {

        // The positive button runs the caller's reset-password listener, and the negative button,
        // labelled from dialog_button_label_try_again, has no listener. All four strings are
        // resolved from the activity's resources at call time.
        showAlertDialog(activity, tag,
                activity.getString(R.string.dialog_title_sign_in_failed),
                activity.getString(R.string.dialog_message_sign_in_failed),
                activity.getString(R.string.dialog_button_label_reset_password),
                activity.getString(R.string.dialog_button_label_try_again),
                resetPasswordOnClickListener,
                null);
    }

    public static void showAlertDialog(FragmentActivity activity, String tag,
            String title,
            String message,
            String yesButtonLabel,
            String noButtonLabel,
            DialogInterface.OnClickListener yesOnClickListener,
            DialogInterface.OnClickListener noOnClickListener) {

        // Every dialog helper above ends here, so the label and listener nulls they pass decide
        // which buttons exist and which clicks are observed.
        AlertDialogFragment dialogFragment = AlertDialogFragment.create(title, message,
                yesButtonLabel, noButtonLabel);

        dialogFragment.setYesOnClickListener(yesOnClickListener);
        dialogFragment.setNoOnClickListener(noOnClickListener);

        // Listeners are attached before this check, so a dialog created for a finishing activity
        // is built and then dropped without being shown.
        if (!activity.isFinishing()) {
            dialogFragment.show(activity.getSupportFragmentManager(), tag);
        }
    }

    public static void showNoConnectionDialog(FragmentActivity activity, String tag,
            String message) {

        // A single OK button with no listener; only the message varies between calls.
        showAlertDialog(activity, tag,
                activity.getString(R.string.no_connectivity_dialog_title),
                message,
                activity.getString(R.string.button_ok),
                null,
                null,
                null);
    }

    public static void startPYKContactActivity(Context context) {
        Intent intent = new Intent(context, PYKContactActivity.class);
        context.startActivity(intent);
    }

    public static void startRecipientPickerActivity(Activity activity, Long noteApiId, Long authorApiId,
            int requestCode) {
        Intent intent = new Intent(activity, RecipientPickerActivity.class);
        // First check authorApiId, then check noteApiId
        if(authorApiId != null && authorApiId > 0) {
            intent.putExtra("extra_picked_recipients", authorApiId);
        } else if (noteApiId != null) {
            intent.putExtra("com.renmenix.findery.activities.extras.API_ID", noteApiId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startNetworkSettings(Context context) {
        // Opens the system Wi-Fi settings screen through an implicit action, not through a class
        // in this app.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    public static void startSearchActivity(Context context) {
        Intent intent = new Intent(context, SearchFormActivity.class);
        context.startActivity(intent);
    }

    public static void startAddFriendsActivity(Context context) {
        Intent intent = new Intent(context, AddFriendsActivity.class);
        context.startActivity(intent);
    }

    public static void startSearchResultActivity(Context context, String query, String bounds) {
        Intent intent = new Intent(context, SearchResultCardListActivity.class);
        // A null or empty query and bounds are each left out, so the search can start with either,
        // both or neither.
        if (!TextUtils.isEmpty(query)) {
            intent.putExtra("extra_search_query", query);
        }
        if (!TextUtils.isEmpty(bounds)) {
            intent.putExtra("extra_search_location", bounds);
        }
        context.startActivity(intent);
    }

    public static void startVenuesPickerActivity(Activity activity, LatLng location, String address,
            int reqId) {
        Intent intent = new Intent(activity, VenuesPickerActivity.class);
        // Both extras are written unconditionally, nulls included; startVenuesPickerAddNoteFlow
        // instead skips null values and adds extra_note_flow.
        intent.putExtra("extra_lat_lng", location);
        intent.putExtra("extra_address", address);
        activity.startActivityForResult(intent, reqId);
    }

    public static void startVenuesPickerAddNoteFlow(Activity activity, LatLng location,
            Uri imageUri, int reqId) {
        Intent intent = new Intent(activity, VenuesPickerActivity.class);
        if(imageUri != null) {
            intent.putExtra("extra_image_uri", imageUri);
        }
        if(location != null) {
            intent.putExtra("extra_lat_lng", location);
        }
        // extra_note_flow is always true on this path, whatever the image or location.
        intent.putExtra("extra_note_flow", true);
        activity.startActivityForResult(intent, reqId);
    }

    public static void startDirections(Context context, String location) {
        // The location is appended verbatim as the daddr query value, so Uri.parse receives
        // exactly the caller's text.
        String url = "https://maps.google.com/maps?f=d&daddr=" + location;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /*
    Creates a `PendingIntent` that will open the user to the given feed section
    and sub-section.
     */
    public static PendingIntent makePendingIntentForSection(Context ctx, String section,
            String subSection) {

        // An intent for the main screen...
        Intent i = new Intent(ctx, MainActivity.class);
        // The section and subSection are written even when they are null.
        i.putExtra("com.renmenix.findery.activities.extras.MAIN_SECTION", section);
        i.putExtra("com.renmenix.findery.activities.extras.SUB_SECTION", subSection);

        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        // addParentStack adds the parent activities declared for MainActivity in the manifest, so
        // Back from the opened screen walks up that chain.
        stack.addParentStack(MainActivity.class);
        stack.addNextIntent(i);
        // All three builders use request code 0. A stacked PendingIntent is keyed by its last
        // Intent, compared without extras, so with FLAG_UPDATE_CURRENT a later call for the same
        // target rewrites the extras of one already handed out. Example: note notifications for
        // ids 5 and then 9 both open 9.
        return stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
    Creates a `PendingIntent` that will open NoteDetailsActivity.
     */
    public static PendingIntent makePendingIntentForNote(Context ctx, long id, boolean multiple) {

        // An intent for the main screen...
        Intent main = new Intent(ctx, MainActivity.class);
        // When multiple is true, the main screen under the detail opens on the activity and
        // activity_you section; otherwise MainActivity gets no section extras.
        if (multiple) {
            main.putExtra("com.renmenix.findery.activities.extras.MAIN_SECTION", "activity");
            main.putExtra("com.renmenix.findery.activities.extras.SUB_SECTION", "activity_you");
        }

        // This is the detail intent that makes the notification regard the note...
        Intent detail = new Intent(ctx, NoteDetailsActivity.class);
        detail.putExtra("com.renmenix.findery.activities.extras.API_ID", id);

        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addParentStack(MainActivity.class);

        stack.addNextIntent(main);
        // Order matters: detail is pushed last, so it is the screen shown and the key of the
        // PendingIntent, with main beneath it for Back.
        stack.addNextIntent(detail);
        return stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
    Creates a `PendingIntent` that will open AuthorProfileActivity.
     */
    public static PendingIntent makePendingIntentForProfile(Context ctx, long id, boolean multiple) {

        // An intent for the main screen...
        Intent main = new Intent(ctx, MainActivity.class);
        // Same section choice as makePendingIntentForNote; only the detail screen differs.
        if (multiple) {
            main.putExtra("com.renmenix.findery.activities.extras.MAIN_SECTION", "activity");
            main.putExtra("com.renmenix.findery.activities.extras.SUB_SECTION", "activity_you");
        }

        // This is the detail intent that makes the notification regard the profile...
        Intent detail = new Intent(ctx, AuthorProfileActivity.class);
        // Always opens AuthorProfileActivity, even for the signed-in user's own id, unlike
        // startProfileActivity.
        detail.putExtra("com.renmenix.findery.activities.extras.API_ID", id);

        TaskStackBuilder stack = TaskStackBuilder.create(ctx);
        stack.addParentStack(MainActivity.class);

        stack.addNextIntent(main);
        stack.addNextIntent(detail);
        return stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showGooglePlayDialog(FragmentActivity activity, String tag, int availability,
            int reqCode) {

        GooglePlayErrorDialogFragment fragment = GooglePlayErrorDialogFragment.create(availability,
                reqCode);
        if (!activity.isFinishing()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(fragment, null);
            // commitAllowingStateLoss lets the fragment be added after the activity's state is
            // saved without throwing, at the cost of the fragment being absent if that saved state
            // is later restored.
            ft.commitAllowingStateLoss();
        }
    }

    public static void startSearchFriendsActivity(Context context) {
        Intent intent = new Intent(context, SearchFriendsActivity.class);
        context.startActivity(intent);
    }

    public static void startAddFriendsFacebookActivity(final Activity activity, final int user, final String name,
            final int requestCode) {

        // The launch waits for the token callback, then starts for a result carrying the user
        // value as CONNECTED and the name as SOCIAL_ACCOUNT_NAME.
        CurrentUser.acquireTokenInteractivelyForCurrent(activity, new Function<String, Void>() {
            @Override
            public Void apply(String s) {
                Intent intent = new Intent(activity, AddFriendsFacebookActivity.class);
                intent.putExtra("com.renmenix.findery.activities.extras.CONNECTED", user);
                intent.putExtra("com.renmenix.findery.activities.extras.SOCIAL_ACCOUNT_NAME", name);
                activity.startActivityForResult(intent, requestCode);
                return null;
            }
        });
    }

    public static void startAddFriendsContactsActivity(final Activity activity) {
        // Gated on the token callback like the Facebook variant, but the contacts screen gets no
        // extras and no request code.
        CurrentUser.acquireTokenInteractivelyForCurrent(activity, new Function<String, Void>() {
            @Override
            public Void apply(String s) {
                Intent intent = new Intent(activity, AddFriendsContactsActivity.class);
                activity.startActivity(intent);
                return null;
            }
        });
    }
}
