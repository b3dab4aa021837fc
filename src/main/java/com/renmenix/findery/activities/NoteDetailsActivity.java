/*
 * Shows one note in full: title, message, author, tags, place, notemaps, finders, a two-comment
 * preview, a map and any image or embedded media, with actions to favorite, flag, edit, delete,
 * comment on and translate it. onCreate reads the note id from a view link or from extras, builds
 * the fading-header layout, asks the API service for details, then starts ten cursor loaders.
 * Their results arrive in onLoadFinished and are routed by loader id to the update methods.
 * Location, address and translation results come back as local broadcasts handled by mReceiver,
 * while content observers refresh the options menu and each comment's favorite buttons. The
 * address text in mLocation is shared by the details, place and address-lookup paths, and a lookup
 * waits until both the details and place loaders have delivered.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.ActionMode.Callback;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AdapterViewHelper;
import com.renmenix.findery.adapters.NoteFindersAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.CommentCursor;
import com.renmenix.findery.content.cursors.ExternalMediaCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.PlaceCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.CommentsResolver;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.service.LocationServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.ui.cursor.UserCommentsRelationshipCursor;
import com.renmenix.findery.ui.widget.AutoSwipeHListView;
import com.renmenix.findery.ui.widget.AutoSwipeHListView.IPositionTrigger;
import com.renmenix.findery.ui.widget.NotemapsTextView;
import com.renmenix.findery.ui.widget.NotesOnMapFragment;
import com.renmenix.findery.ui.widget.TagsTextView;
import com.renmenix.findery.ui.widget.TagsTextView.Tag;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.SafeLinkMovementMethod;
import com.renmenix.findery.utils.ShareUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.SpannableUtils;
import com.renmenix.findery.utils.ToastUtils;
import com.renmenix.findery.utils.UIUtils;

import it.sephiroth.android.library.widget.AdapterView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class NoteDetailsActivity extends ChildActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = "NoteDetailsActivity";
  /**
   * Prefix for the app-indexing URI; connectAppIndex and onStop append the note id to it as the
   * last path segment, so the start and end calls describe the same view.
   */
  private static final Uri BASE_APP_URI =
      Uri.parse("android-app://com.renmenix.findery/findery/notes/");
  
  /**
   * Two-letter codes compared against Locale.getDefault().getLanguage() by isSupportedLanguage;
   * the translate button is offered only when the device language is in this list.
   */
  private static final String[] SUPPORTED_LANGUAGES = {
      "de", "en", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"
  };

  public static final String PROVIDER_NAME_FLICKR = "Flickr";
  public static final String PROVIDER_NAME_INSTAGRAM = "Instagram";
  /**
   * Percentage points subtracted from the computed web view scale in updateExternalMedia; for
   * example, a computed 200 becomes an initial scale of 195.
   */
  private static final int SCALE_OFFSET = 5;
  private static final String MIME_TYPE = "text/html";
  private static final String ENCODING = "UTF-8";
  private static final String FORMAT_DATE = "MMM dd, yyyy";

  private LocationServiceClient mLocationClient;
  /**
   * Ids of the loaders that have delivered at least once, filled in onLoadFinished;
   * maybeRequestAddress reads it to wait until both the details loader (2004) and the place loader
   * (2008) have reported.
   */
  private Set<Integer> mLoaded = Sets.newHashSet();
  /**
   * Address text shown in the multi-line address group. It is filled, in order of preference, from
   * the note's display address, the place name, temporary coordinates, and finally a looked-up
   * address; null means none is known yet.
   */
  private String mLocation = null;
  /**
   * Id of the latest address lookup; handleAddressUpdate ignores replies whose request id differs,
   * so only the newest lookup can set mLocation.
   */
  private String mAddressRequestId;
  /**
   * Note coordinates taken from the details cursor; used for the map-free distance in getDistance
   * and as input to the address lookup.
   */
  private LatLng mCoords;

  private GoogleApiClient mGoogleApiClient;

  /**
   * Columns for loader 2004, the note row itself, read by updateDetails and also handed to the map
   * fragment.
   */
  private static final String[] PROJECTION_DETAILS = FinderyContract.buildProjection(
      "notes_id",
      "notes_title",
      "notes_message",
      "notes_display_address",
      "note_visibility",
      "notes_image_url",
      "note_created_at",
      "note_latitude",
      "note_longitude",
      "note_link",
      "notes_favoriters_count",
      "notes_comments_count",
      "note_has_external_media",
      "note_lang",
      "note_implicit_title",
      "authors_id",
      "authors_name",
      "authors_username",
      "authors_image_url"
  );

  /**
   * Columns for loader 2020, feeding the finders list adapter.
   */
  private static final String[] PROJECTION_FINDERS =
      FinderyContract.buildIdentifiableProjection(
          "authors_id",
          "authors_image_url",
          "user_notes_relationships_is_favorited"
      );

  private static final String[] PROJECTION_TAGS =
      FinderyContract.buildIdentifiableProjection(
          "tags_id",
          "tags_name"
      );

  /**
   * Columns for loader 2029, the comment preview, which the loader sorts by comments_created_at.
   */
  private static final String[] PROJECTION_COMMENTS =
      FinderyContract.buildIdentifiableProjection(
          "comments_id",
          "comments_comment",
          "comments_created_at",
          "comments_author_username",
          "authors_id",
          "authors_image_url",
          "authors_name",
          "authors_username"
      );

  private static final String[] PROJECTION_NOTEMAPS =
    FinderyContract.buildIdentifiableProjection(
        "notemaps_id",
        "notemaps_name"
    );

  private static final String[] PROJECTION_PLACES =
    FinderyContract.buildIdentifiableProjection(
        "places_id",
        "places_name",
        "places_address",
        "places_latitude",
        "places_longitude"
        );

  /**
   * Columns for loader 2016; its result only triggers a menu refresh, and the menu reads
   * relationship flags through NotesResolver instead.
   */
  private static final String[] PROJECTION_NOTE_RELATIONSHIPS =
      FinderyContract.buildProjection(
          "user_notes_relationships_note_id",
          "user_notes_relationships_can_favorite",
          "user_notes_relationships_is_favorited"
          );

  /**
   * Columns for loader 2023; any row for this note means it has already been flagged.
   */
  private static final String[] PROJECTION_FLAGGED_NOTE =
      FinderyContract.buildProjection(
          "flagged_note_id"
          );

  /**
   * Columns for loader 2028, the signed-in user's own avatar shown beside the add-comment field.
   */
  private static final String[] PROJECTION_AUTHOR_AVATAR =
      FinderyContract.buildProjection(
          "authors_image_url"
          );

  private static final String[] PROJECTION_EXTERNAL_MEDIA = FinderyContract.buildProjection(
      "note_id",
      "external_media_html",
      "external_media_provider_name",
      "external_media_height",
      "external_media_width",
      "external_media_request_url",
      "external_media_url",
      "external_media_thumbnail_url",
      "external_media_type"
  );

  /**
   * Created in initMapFragment; onLoadFinished hands it the details cursor when Google Play
   * services are available.
   */
  private NotesOnMapFragment mNotesMapFragment;
  private CommentsResolver mCommentsResolver;

  /**
   * Server id of the note, from the link path or from extras; every loader URI, API request and
   * action bundle is keyed by it.
   */
  private long mNoteId;
  /**
   * Author id from the details cursor; compared with the current user to decide edit, delete and
   * comment moderation rights.
   */
  private long mAuthorApiId;

  /**
   * Original title and message, kept so the translate button can switch back from the translated
   * text.
   */
  private String mNoteTitle;
  private CharSequence mNoteMessage;
  private TextView mNoteTitleTv;
  private TextView mNoteMessageTv;
  private TextView mTranslateTv;
  /**
   * True when the flagged-note loader returned no rows; read by updateUserActions to show the flag
   * action.
   */
  private boolean mCanFlagNote;

  private boolean mIsPrivateNote;

  /**
   * Note link from the details cursor, passed to the share intent.
   */
  private String mLink;

  private CursorAdapter mFindersAdapter;

  private ApiServiceClient mApiClient;
  private AdapterViewHelper mHelper;

  /**
   * Request id returned by the details call in requestAdditionalInformation; nextPage passes it
   * back to fetch further pages when the finders list reaches its end.
   */
  private UUID mDetailsNextId;

  private ImageView mImageView;
  private WebView mWebView;

  private View mHeaderView;

  /**
   * Single callback reused for every comment's action mode; the comment it acts on comes from
   * mSelectedCommentId and mSelectedComment, which the long-click handler sets just before
   * starting the mode.
   */
  private ContextActionCallback mContextActionCallback = new ContextActionCallback();
  private long mSelectedCommentId;
  private String mSelectedComment;
  
  /**
   * One observer per preview comment row, keyed by its ViewHolder; ViewHolder does not override
   * equals, so each row is a distinct key. All of them are unregistered in onDestroy through
   * removeObservers.
   */
  private final Map<ViewHolder, ContentObserver> mObservers = Maps.newHashMap();
  
  /**
   * Cached translation; once either the title or the message is filled, the translate button shows
   * the cached text instead of calling the API again.
   */
  private String mNoteTitleTranslated = null;
  private CharSequence mNoteMessageTranslated = null;
  
  /**
   * Milliseconds to wait for a translation broadcast before mTranslateRunnable gives up.
   */
  private static final long TRANSLATE_REQUEST_TIMEOUT = 10000;
  
  protected Handler mHandler = new Handler();

  /**
   * Posted when a translation starts and cancelled when a result or error arrives. If it runs
   * after the 10000 ms timeout, it resets the button label to "translate" so the user can retry,
   * and shows the network error toast.
   */
  protected Runnable mTranslateRunnable = new Runnable() {

    @Override
    public void run() {
      mHandler.removeCallbacks(mTranslateRunnable);
      mTranslateTv.setText(R.string.translate);
      ToastUtils.showToast(NoteDetailsActivity.this, R.string.translate_network_error,
          Toast.LENGTH_SHORT);
    }
  };

  /**
   * Passed to every image load in updateImageNote so a failed download leaves no empty image area.
   */
  private SimpleImageLoadingListener mSimpleImageLoadingListener =
      new SimpleImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          super.onLoadingFailed(imageUri, view, failReason);
          // If it failed, make sure to hide the imageview.
          mImageView.setVisibility(View.GONE);
        }
      };

  /**
   * Opens the full-screen picture preview for the URI that updateImageNote stored as the view's
   * tag; nothing happens while no tag is set.
   */
  private View.OnClickListener mOnImageClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Uri imageUri = (Uri) view.getTag();
      if (imageUri != null) {
        Interactions.startPicturePreviewActivity(NoteDetailsActivity.this,
            imageUri, true);
      }
    }
  };

  /**
   * Registered in onResume on this note's user relationship URI, so favorite or unfavorite changes
   * in the database rebuild the options menu.
   */
  final ContentObserver mContentObserver =
      new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
          super.onChange(selfChange);
          // Refresh the menu (e.g. the favorite actions) when the database updates.
          invalidateOptionsMenu();
        }
      };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Releases everything registered during the activity's life: the local broadcast receiver, the
    // per-comment observers and the menu observer.
    unregister();
    removeObservers();
    getContentResolver().unregisterContentObserver(mContentObserver);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The web view exists only after initMediaView; pausing it stops embedded media while the
    // activity is hidden.
    if (mWebView != null) {
      mWebView.onPause();
    }
  }

  /**
   * Unregisters every per-comment observer but leaves the map entries in place; an empty map
   * returns at once.
   */
  public void removeObservers() {
    if (mObservers == null || mObservers.isEmpty()) {
      return;
    }
    for (Map.Entry<ViewHolder, ContentObserver> entry : mObservers.entrySet()) {
      if (entry.getValue() != null) {
        getContentResolver().unregisterContentObserver(entry.getValue());
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The note id comes from one of two sources: the last path segment of a viewed link, or the
    // API_ID extra. Anything that yields no usable id closes the activity before any view is
    // built.
    final String action = getIntent().getAction();
    Bundle extras = getIntent().getExtras();

    if (Intent.ACTION_VIEW.equals(action)) {
      // Opened from a link: take the note id from the last path segment and treat the note as
      // not private.
      final String dataString = getIntent().getDataString();
      if (dataString == null) {
        finish();
        return;
      }
      // Takes everything after the last slash, so a path ending in "notes/123" gives "123"; a
      // trailing slash gives an empty string and a non-numeric tail throws, and both cases finish
      // the activity.
      String apiId = dataString.substring(dataString.lastIndexOf("/") + 1);
      if (TextUtils.isEmpty(apiId)) {
        finish();
        return;
      }
      try {
        mNoteId = new Long(apiId);
      } catch (NumberFormatException e) {
        finish();
        return;
      }
      mIsPrivateNote = false;
    } else if (!areValid(extras)) {
      finish();
      return;
    } else {
      mNoteId = extras.getLong("com.renmenix.findery.activities.extras.API_ID");
      mIsPrivateNote =
          extras.getBoolean("com.renmenix.findery.activities.extras.IS_PRIVATE_NOTE", false);
    }

    // A window feature must be requested before content is set, so this has to stay ahead of
    // setContentView; the overlay lets the fading action bar sit on top of the header.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

    mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();

    mHeaderView = getLayoutInflater().inflate(R.layout.part_note_details_header, null);

    // The header view scrolls under a fading action bar, with the note details layout as the
    // content below it.
    final FadingActionBarHelper helper = new FadingActionBarHelper()
        .actionBarBackground(R.drawable.ab_solid_finderyactionbar)
        .headerView(mHeaderView)
        .contentLayout(R.layout.activity_note_details);

    setContentView(helper.createView(this));

    mNoteTitleTv = (TextView) findViewById(R.id.label_note_title);
    mNoteMessageTv = (TextView) findViewById(R.id.label_note_message);
    mTranslateTv = (TextView) findViewById(R.id.label_note_translate);
    // The button's current label serves as its state. "Translate" starts a request or shows the
    // cached translation. "In progress" ignores clicks. Any other label, meaning translated text
    // is shown, restores the original title and message.
    mTranslateTv.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Compares the label text against the string resource, so the branches depend on setText
        // having been given exactly these resources elsewhere.
        if (getResources().getString(R.string.translate).equals(mTranslateTv.getText())) {
          if (TextUtils.isEmpty(mNoteTitleTranslated) && mNoteMessageTranslated == null) {
        	// Doing actual translation
            mTranslateTv.setText(R.string.translation_in_progress);
            // Arms the timeout before sending the request; handleTranslateNote and
            // handleTranslateNoteError remove it when a reply arrives.
            mHandler.postDelayed(mTranslateRunnable, TRANSLATE_REQUEST_TIMEOUT);
            mApiClient.translateNote(mNoteId);
          } else {
        	// We have already translated the text. No need to call API again.
            mTranslateTv.setText(R.string.translated);
            mNoteTitleTv.setText(mNoteTitleTranslated);
            if (mNoteMessageTranslated != null) {
              SpannableStringBuilder message = new SpannableStringBuilder();
              message.append(mNoteMessageTranslated);
              UIUtils.setSpannable(mNoteMessageTv, message);
            }
          }
        } else if (!getResources().getString(R.string.translation_in_progress)
            .equals(mTranslateTv.getText())) {
          // We are displaying translated text. Need to revert to original one.
          mTranslateTv.setText(R.string.translate);
          mNoteTitleTv.setText(mNoteTitle);
          if (mNoteMessage != null) {
            SpannableStringBuilder message = new SpannableStringBuilder();
            message.append(mNoteMessage);
            UIUtils.setSpannable(mNoteMessageTv, message);
          }
        }
      }
    });

    // A negative top margin of half an avatar pulls the container up so the avatar overlaps the
    // header edge.
    final View fabContainer = UIUtils.findViewById(this, R.id.fab__container);
    
    MarginLayoutParams params = (MarginLayoutParams) fabContainer.getLayoutParams();
    params.topMargin = getResources().getDimensionPixelSize(R.dimen.avatar_size_half_negative);

    helper.initActionBar(this);

    FrameLayout marginView = (FrameLayout) UIUtils.findViewById(this,
        R.id.fab__content_top_margin);
    // Touches landing on the top-margin frame are dispatched to the header view, so the header
    // area stays interactive even though the content layout covers it.
    marginView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            return mHeaderView.dispatchTouchEvent(event);
          }
        });

    mHelper = new AdapterViewHelper(this);
    mCommentsResolver = new CommentsResolver(this, UserContract.instance());

    // Only a signed-in user has relationship data to sync; the bundle asks for a sync of this one
    // note.
    if(CurrentUser.signedIn()){
      Bundle bundle = new Bundle();
      bundle.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
      bundle.putLong("com.renmenix.findery.extras.API.general.API_ID", mNoteId);
      CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, bundle);
    }
    // Order matters here: mApiClient must exist before requestAdditionalInformation uses it, and
    // mFindersAdapter before loader 2020 delivers. The map fragment and the media views are used
    // by the 2004 and 2031 results and by updateImageNote.
    register();
    initApiClient();
    requestAdditionalInformation();
    initLocationClient();
    initFindersList();
    initListeners();
    initLoaders();
    initMapFragment();
    initMediaView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Watches this note's relationship URI while the activity is in the foreground; the
    // registration is paired with the unregister call in onDestroy.
    getContentResolver().registerContentObserver(
        UserContract.instance().userNotesRelationshipsUri(mNoteId), false, mContentObserver);
    if (mWebView != null) {
      mWebView.onResume();
    }
  }

  /**
   * Starts an app-indexing view for this note. It runs only once a title is known, because the
   * title labels the action, and only when the client is not already connected, so repeated detail
   * reloads do not start it again.
   */
  private void connectAppIndex() {
    if (TextUtils.isEmpty(mNoteTitle)) {
      return;
    }
    // connect() returns at once; the start call below is issued on the client straight away and
    // its outcome is only logged.
    if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
      mGoogleApiClient.connect();

      String apiId = mNoteId + "";

      Uri appUri = BASE_APP_URI.buildUpon().appendPath(apiId).build();
      Action viewAction = Action.newAction(
              "http://schema.org/ViewAction",
              mNoteTitle,
              appUri
      );

      PendingResult<Status> result = AppIndex.AppIndexApi.start(
              mGoogleApiClient, viewAction);
      result.setResultCallback(new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
          if (status.isSuccess()) {
            Timber.d("App Indexing API: Recorded recipe " + mNoteTitle
                    + " view successfully.");
          } else {
            Timber.w("App Indexing API: There was an error recording the recipe view."
                    + status.toString());
          }
        }
      });

    }
  }

  /**
   * Ends the view started in connectAppIndex and then disconnects, so the next connectAppIndex
   * call connects and starts the view again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (TextUtils.isEmpty(mNoteTitle)) {
      return;
    }
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      String apiId = mNoteId + "";

      Uri appUri = BASE_APP_URI.buildUpon().appendPath(apiId).build();
      Action viewAction = Action.newAction(
              "http://schema.org/ViewAction",
              mNoteTitle,
              appUri
      );

      PendingResult<Status> result = AppIndex.AppIndexApi.end(
              mGoogleApiClient, viewAction);
      result.setResultCallback(new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
          if (status.isSuccess()) {
            Timber.d("App Indexing API: Recorded recipe " + mNoteTitle
                    + " view end successfully.");
          } else {
            Timber.e("App Indexing API: There was an error recording the recipe view."
                    + status.toString());
          }
        }
      });

      mGoogleApiClient.disconnect();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.note_details, menu);
    return true;
  }

  /**
   * Refines the menu for a signed-in user. Edit appears only for the note's author and flag only
   * when the note is not yet flagged. The favorite, unfavorite and unfind items are set later,
   * when the relationship lookup calls back.
   */
  private void updateUserActions(final Menu menu){
    if(!CurrentUser.signedIn()) {
      return;
    }
    menu.findItem(R.id.action_edit).setVisible(mAuthorApiId == CurrentUser.apiId());
    menu.findItem(R.id.action_flag).setVisible(mCanFlagNote && CurrentUser.signedIn());

    NotesResolver noteResolver = new NotesResolver(this, UserContract.instance());
    // Runs when NotesResolver delivers the relationship row. If canFavorite is false, neither
    // favorite item is changed here, so the favorite item keeps its menu-resource visibility and
    // unfavorite stays hidden from onPrepareOptionsMenu.
    Function<Cursor, Void> callback = new Function<Cursor, Void>() {
      @Override
      public Void apply(Cursor input) {
        UserNotesRelationshipCursor relationshipsCursor =
            UserNotesRelationshipCursor.getInstance();
        boolean canFavorite = relationshipsCursor.getCanFavorite(input);
        boolean isFavorited = relationshipsCursor.getIsFavorited(input);
        boolean isFound = relationshipsCursor.getIsFound(input);
        boolean isUnfound = relationshipsCursor.getIsUnfound(input);

        // Unfind is offered only for a note marked found and not already marked unfound.
        menu.findItem(R.id.action_unfind).setVisible(isFound && !isUnfound);
        if (canFavorite && isFavorited) {
          menu.findItem(R.id.action_unfavorite).setVisible(true);
          menu.findItem(R.id.action_favorite).setVisible(false);
        } else if (canFavorite) {
          menu.findItem(R.id.action_favorite).setVisible(true);
          menu.findItem(R.id.action_unfavorite).setVisible(false);
        }
        return null;
      }
    };
    noteResolver.lookupUserNotesRelationships(mNoteId, callback);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Hide actions that shouldn't  be here. Show any actions that should be here.
    menu.findItem(R.id.action_add_to_notemap).setVisible(!mIsPrivateNote);
    // Flag and unfavorite start hidden on every rebuild; updateUserActions re-shows them only when
    // the current user's state allows.
    menu.findItem(R.id.action_delete).setVisible(CurrentUser.isCurrent(mAuthorApiId));
    menu.findItem(R.id.action_comment).setVisible(CurrentUser.signedIn());
    menu.findItem(R.id.action_flag).setVisible(false);
    menu.findItem(R.id.action_unfavorite).setVisible(false);
    updateUserActions(menu);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every note action gets a bundle carrying the note id under "notes_id"; the favorite,
    // unfavorite, unfind and add-to-notemap actions go through SignedInActionUtils with that
    // bundle.
    boolean handled = true;
    final Bundle baseBundle = new Bundle();
    baseBundle.putLong("notes_id", mNoteId);
    switch (item.getItemId()) {
      case R.id.action_share:
        ShareUtils.populateGenericShareIntent(this, mLink);
        Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"));
        break;
      case R.id.action_search:
        Interactions.startSearchActivity(this);
        break;
      case R.id.action_flag:
        Interactions.startFlagNoteActivity(this, mNoteId);
        break;
      case R.id.action_edit:
        Interactions.startEditNote(this, mNoteId);
        break;
      case R.id.action_add_to_notemap:
        SignedInActionUtils.doAction(this, 3,
            baseBundle);
        break;
      case R.id.action_favorite:
        SignedInActionUtils.doAction(this, 1,
            baseBundle);
        break;
      case R.id.action_unfavorite:
        SignedInActionUtils.doAction(this, 2,
            baseBundle);
        break;
      case R.id.action_unfind:
        SignedInActionUtils.doAction(this, 7,
            baseBundle);
        break;
      case R.id.action_add_note:
        Interactions.startAddNoteFlow(this);
        break;
      case R.id.action_comment:
        Interactions.startAddCommentActivity(this, mNoteId, mAuthorApiId);
        break;
      case R.id.action_add_people:
        Interactions.startAddPeople(this);
        break;
      case R.id.action_delete:
        deleteNote();
        break;
      case R.id.action_help:
        Interactions.startHelp(this);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Maps each loader id to one content URI and projection for this note. All use TransientContract
   * except the relationship, flag and current-user avatar loaders, which use UserContract. Any id
   * not listed here gets a null loader.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader loader = null;
    switch (id) {
      case 2004:
        loader = new CursorLoader(this, TransientContract.instance().noteUri(mNoteId),
            PROJECTION_DETAILS, null, null, null);
        break;
      case 2020:
        loader = new CursorLoader(this, TransientContract.instance().noteFindersUri(mNoteId),
            PROJECTION_FINDERS, null, null, null);
        break;
      case 2007:
        loader = new CursorLoader(this, TransientContract.instance().noteTagsUri(mNoteId),
            PROJECTION_TAGS, null, null, null);
        break;
      case 2029:
        // Loads the comment preview sorted by creation time; initPreviewComments shows only the
        // first two rows of this order.
        loader = new CursorLoader(this,
            TransientContract.instance().noteCommentsPreviewUri(mNoteId),
            PROJECTION_COMMENTS, null, null, "comments_created_at");
        break;
      case 2008:
        loader = new CursorLoader(this, TransientContract.instance().notePlaceUri(mNoteId),
            PROJECTION_PLACES, null, null, null);
        break;
      case 2001:
        loader = new CursorLoader(this, TransientContract.instance().noteNotemapsUri(mNoteId),
            PROJECTION_NOTEMAPS, null, null, null);
        break;
      case 2016:
        loader = new CursorLoader(this,
            UserContract.instance().userNotesRelationshipsUri(mNoteId),
            PROJECTION_NOTE_RELATIONSHIPS, null, null, null);
        break;
      case 2023:
        final Uri uri = UserContract.instance().flaggedNoteUri(mNoteId);
        loader = new CursorLoader(this, uri, PROJECTION_FLAGGED_NOTE, null, null, null);
        break;
      case 2028:
        // Keyed by the current user's id rather than the note, to show their own avatar beside the
        // add-comment field.
        loader = new CursorLoader(this, UserContract.instance().authorUri(CurrentUser.apiId()),
            PROJECTION_AUTHOR_AVATAR, null, null, null);
        break;
      case 2031:
        loader = new CursorLoader(this,
            TransientContract.instance().externalMediaUri(mNoteId),
            PROJECTION_EXTERNAL_MEDIA, null, null, null);
        break;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Every delivery is recorded first, so maybeRequestAddress at the end sees the loader as
    // loaded even when its cursor is empty.
    int loaderId = loader.getId();
    mLoaded.add(loaderId);
    switch (loaderId) {
      case 2004:
        updateDetails(data);
        // updateDetails leaves the cursor on its first row; rewinding to before the first row lets
        // the map fragment iterate the cursor from the start.
        data.moveToPosition(-1);
        if(googlePlayServicesAvailable()) {
          mNotesMapFragment.setInteractive(false);
          mNotesMapFragment.setGoToFullMapOnClick(true);
          mNotesMapFragment.setNotesCursor(data);
        }
        break;
      case 2020:
        // The finders section is hidden when the cursor is empty, and the adapter takes over the
        // new cursor.
        showFinders(data.getCount() > 0);
        mFindersAdapter.swapCursor(data);
        break;
      case 2007:
        updateTags(data);
        break;
      case 2008:
        updatePlace(data);
        break;
      case 2001:
        showNotemaps(data.getCount() > 0);
        ((NotemapsTextView) findViewById(R.id.note_details_notemaps_list)).setNotemaps(data);
        break;
      case 2029:
        initPreviewComments(data);
        break;
      case 2016:
        // The relationship loader's rows are not read here; a new delivery only forces
        // onPrepareOptionsMenu to run again.
        invalidateOptionsMenu();
        break;
      case 2023:
        // Flagging is allowed when no flagged row exists for the note, including a null cursor;
        // for example, a cursor with one row hides the flag action.
        mCanFlagNote = data == null || data.getCount() <= 0;
        invalidateOptionsMenu();
        break;
      case 2028:
        updateUserAvatar(data);
        break;
      case 2031:
        updateExternalMedia(data);
        break;
    }
    // Runs after every loader delivery; it acts only once both details and place have arrived and
    // no location text exists yet.
    maybeRequestAddress();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    switch (loader.getId()) {
      case 2005:
        mFindersAdapter.swapCursor(null);
        break;
      case 2029:
        initPreviewComments(null);
        break;
      case 2001:
        ((NotemapsTextView) findViewById(R.id.note_details_notemaps_list)).clear();
        break;
    }
  }

  /**
   * Shows the signed-in user's avatar next to the add-comment field, falling back to the default
   * small avatar when the cursor is null or empty or when no one is signed in.
   */
  private void updateUserAvatar(Cursor cursor){
    ImageView avatar = (ImageView) UIUtils.findViewById(this, R.id.avatar_add_comment);
    if(cursor == null || !cursor.moveToFirst()){
      avatar.setImageResource(R.drawable.avatar_small);
      return;
    }

    if(CurrentUser.signedIn()) {
      Uri imageUri = AuthorCursor.getInstance().getAvatarUri(cursor);
      ImageUtils.loadAvatarImage(avatar, imageUri, R.dimen.discovery_avatar_size);
    }else {
      avatar.setImageResource(R.drawable.avatar_small);
    }
  }

  /**
   * Replaces any observer already held for this row, then registers a new one on the comment's
   * relationship URI. A change refreshes the row's favorite buttons and calls initLoader for the
   * comment preview, which reuses the existing loader with that id.
   */
  private void observeForChanges(final long commentApiId, final ViewHolder vh){
    if (mObservers.containsKey(vh))  {
      getContentResolver().unregisterContentObserver(mObservers.get(vh));
      mObservers.remove(vh);
    }
    mObservers.put(vh, new ContentObserver(new Handler(Looper.getMainLooper())) {
      @Override
      public void onChange(boolean selfChange) {
        updateFavoriteButtons(vh, commentApiId);
        getSupportLoaderManager().initLoader(2029, getIntent().getExtras(),
              NoteDetailsActivity.this);
      }
    });
    getContentResolver().registerContentObserver(
      TransientContract.instance().userCommentsRelationshipsUri(commentApiId),
      false, mObservers.get(vh));
  }

  /**
   * Builds "username comment" for one preview row. When the author id is known, the username is
   * bold and clickable and carries that id in a span of type 901. The comment text gets clickable
   * user spans and is appended after one space.
   */
  private void setCommentText(final TextView comment, Cursor cursor) {
    final CommentCursor cc = CommentCursor.getInstance();
    String username = cc.getAuthorUsername(cursor);
    SpannableString spannable = new SpannableString(username);
    Optional<Long> authorId = cc.getAuthorId(cursor);
    if (authorId.isPresent()) {
      TypedClickableSpan clickableSpan = new TypedClickableSpan(this, 901,
          authorId.get(), comment.getCurrentTextColor());
  
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(clickableSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    final SpannableStringBuilder message = new SpannableStringBuilder(spannable);
    CharSequence commentMessage = SpannableUtils.makeClickableUserSpannables(this, cc.getCommentText(cursor));
    message.append(" ").append(commentMessage);

    UIUtils.setSpannable(comment, message);
  
  }

  /**
   * Views of one preview comment row; also serves as the key in mObservers.
   */
  private static class ViewHolder {
    TextView comment;
    ImageView image;
    TextView timeStamp;
    ImageView favButton;
    ImageView unfavButton;
  }

  /**
   * Shows the favorite button and hides unfavorite as the default, then, for a signed-in user,
   * swaps them once the comment relationship lookup reports whether the comment is favorited.
   * Signed-out users always see the favorite button.
   */
  private void updateFavoriteButtons(final ViewHolder holder, final long apiId) {
    final UserCommentsRelationshipCursor commentsRelationshipCursor =
        UserCommentsRelationshipCursor.getInstance();
    holder.favButton.setVisibility(View.VISIBLE);
    holder.unfavButton.setVisibility(View.GONE);

    if(CurrentUser.signedIn()){
      Function<Cursor, Void> callback = new Function<Cursor, Void>() {
        @Override
        public Void apply(Cursor input) {
          boolean isLiked = commentsRelationshipCursor.getIsFavorited(input);
          holder.favButton.setVisibility(isLiked ? View.GONE : View.VISIBLE);
          holder.unfavButton.setVisibility(isLiked ? View.VISIBLE : View.GONE);
          return null;
        }
      };
      mCommentsResolver.lookupUserCommentsRelationships(apiId, callback);
    }

  }

  private void initLocationClient() {
    mLocationClient = new LocationServiceClient(this);
  }

  private void initApiClient() {
    mApiClient = new ApiServiceClient(this);
  }

  /**
   * Inflates and fills one preview comment row from the cursor's current row. Tags carry the ids
   * the click handlers need: the author Optional on the avatar, read by mClickListener, and the
   * comment id on both favorite buttons, read back as Long in their listeners.
   */
  private View getCommentItem(Cursor cursor) {
    final CommentCursor cc = CommentCursor.getInstance();
    View commentItem = getLayoutInflater().inflate(R.layout.item_preview_comment, null);
    final ViewHolder vh = new ViewHolder();
    vh.comment = (TextView) UIUtils.findViewById(commentItem, R.id.comment_text);
    setCommentText(vh.comment, cursor);
    vh.image = (ImageView) UIUtils.findViewById(commentItem, R.id.comment_avatar);
    mHelper.loadAvatarImage(vh.image, cc.getAvatarUri(cursor), R.dimen.avatar_size);
    vh.timeStamp = (TextView) UIUtils.findViewById(commentItem, R.id.comment_timestamp);

    // The pattern is formatted with the default locale, so month names follow the device language.
    SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy");
    vh.timeStamp.setText(format.format(cc.getCreatedAt(cursor)));

    vh.favButton = (ImageView) UIUtils.findViewById(commentItem, R.id.comment_button_favorite);
    vh.favButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle commentBundle = new Bundle();
        commentBundle.putLong("notes_id", mNoteId);
        commentBundle.putLong("comments_id", (Long)view.getTag());
        // Sends the comment action with both the note and comment ids; the change it causes
        // reaches this row through the observer registered below.
        SignedInActionUtils.doAction(NoteDetailsActivity.this,
            8, commentBundle);
      }
    });
    vh.unfavButton = (ImageView) UIUtils
        .findViewById(commentItem, R.id.comment_button_unfavorite);
    vh.unfavButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle commentBundle = new Bundle();
        commentBundle.putLong("notes_id", mNoteId);
        commentBundle.putLong("comments_id", (Long)view.getTag());
        SignedInActionUtils.doAction(NoteDetailsActivity.this,
            9, commentBundle);
      }
    });

    final Optional<Long> authorId = cc.getAuthorId(cursor);
    final long commentId = cc.getId(cursor);
    final String rawCommentText = cc.getRawCommentText(cursor);
    vh.image.setTag(authorId);
    vh.favButton.setTag(commentId);
    vh.unfavButton.setTag(commentId);

    // Sets the initial button state, then keeps it current through a content observer for this
    // comment.
    updateFavoriteButtons(vh, commentId);
    observeForChanges(commentId, vh);

    vh.image.setOnClickListener(mClickListener);

    // The long-press only starts the action mode for a signed-in user who wrote the note or wrote
    // this comment, and edit is offered only to the comment's author. Returning canAct consumes
    // the long-press only when the mode actually starts.
    commentItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        boolean showEdit = authorId.isPresent() && authorId.get() == CurrentUser.apiId();
        boolean canAct = CurrentUser.signedIn() && (mAuthorApiId == CurrentUser.apiId() || showEdit);

        // Stored before the mode starts because ContextActionCallback reads these fields when an
        // item is chosen.
        mSelectedCommentId = commentId;
        mSelectedComment = rawCommentText;
        mContextActionCallback.showEdit(showEdit);
        if (canAct) {
          startActionMode(mContextActionCallback);
        }

        return canAct;
      }
    });

    return commentItem;
  }

  /**
   * Rebuilds the preview from the first two rows of the creation-time order and adds them in
   * reverse, so the second row appears above the first. A null cursor, as sent on loader reset,
   * leaves the container empty.
   */
  private void initPreviewComments(final Cursor cursor) {
    LinearLayout container = (LinearLayout) UIUtils.findViewById(this, R.id.comments_container);
    container.removeAllViews();

    if (cursor != null) {
      int numberOfItems = 2;
      ArrayList<View> items = new ArrayList<View>();
      // The cursor is advanced before the count is checked, and the loop stops after two rows; a
      // cursor with one row yields a single item.
      while (cursor.moveToNext() && numberOfItems > 0) {
        numberOfItems--;
        items.add(getCommentItem(cursor));
      }

      if (items.size() == 2) {
        container.addView(items.get(1));
        container.addView(items.get(0));
      } else if (items.size() == 1) {
        container.addView(items.get(0));
      }
    }
  }

  /**
   * The preview already shows two comments, so the link reports only the rest; for example, 5
   * comments show the link with 3, while 2 or fewer hide the section.
   */
  private void updateCommentCount(int commentCount) {
    int remaining = commentCount - 2;
    TextView showComments = (TextView) UIUtils.findViewById(this, R.id.show_all_comments);
    View showCommentsSection = UIUtils.findViewById(this, R.id.show_all_comments_section);

    if (remaining > 0) {
      showCommentsSection.setVisibility(View.VISIBLE);
      UIUtils.setText(showComments, getString(R.string.label_show_all_comments, remaining));
    } else {
      showCommentsSection.setVisibility(View.GONE);
    }
  }

  /**
   * Asks the API for the next page of the details request, using the id saved by
   * requestAdditionalInformation.
   */
  private void nextPage() {
    mApiClient.next(mDetailsNextId);
  }

  private void initFindersList() {
    // Starts with no cursor; loader 2020 swaps one in when it delivers.
    mFindersAdapter = new NoteFindersAdapter(this, null);

    AutoSwipeHListView v = (AutoSwipeHListView)
        UIUtils.findViewById(this, R.id.list_note_details_finders);
    v.setAdapter(mFindersAdapter);
    v.setFocusable(false);
    v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's row id is passed as the profile id to open.
        Interactions.startProfileActivity(NoteDetailsActivity.this, id);
      }
    });
    // Reaching the end of the horizontal finders list requests the next page, which is expected to
    // add rows that the finders loader then delivers.
    v.setPositionTrigger(new IPositionTrigger() {
      @Override
      public void endOfList() {
        nextPage();
      }
    });
  }

  /**
   * Shared click handler routed by view id. The note avatar opens the note author's profile, a
   * comment avatar opens the profile whose id is in its Optional tag when present, and both
   * comment entry points open the add-comment screen.
   */
  private OnClickListener mClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.image_avatar:
          Interactions.startProfileActivity(NoteDetailsActivity.this, mAuthorApiId);
          break;
        case R.id.comment_avatar:
          Optional<Long> authorId = (Optional<Long>) view.getTag();
          if (authorId.isPresent()) {
            Interactions.startProfileActivity(view.getContext(), authorId.get());
          }
          break;
        case R.id.add_comment:
        case R.id.show_all_comments_section:
          Interactions.startAddCommentActivity(NoteDetailsActivity.this, mNoteId, mAuthorApiId);
          break;
      }
    }
  };

  private void initListeners() {
    findViewById(R.id.image_avatar).setOnClickListener(mClickListener);
    findViewById(R.id.add_comment).setOnClickListener(mClickListener);
    findViewById(R.id.show_all_comments_section).setOnClickListener(mClickListener);
  }

  private void showNotemaps(boolean show) {
    int visibility = show ? View.VISIBLE : View.GONE;
    findViewById(R.id.notemaps_container).setVisibility(visibility);
    findViewById(R.id.divider_note_notemaps).setVisibility(visibility);
  }

  private void showFinders(boolean show) {
    int visibility = show ? View.VISIBLE : View.GONE;
    findViewById(R.id.list_note_details_finders_container).setVisibility(visibility);
  }

  /**
   * Adds the map fragment into its container; it receives the note cursor from the details loader.
   */
  private void initMapFragment(){
    mNotesMapFragment = new NotesOnMapFragment();
    getSupportFragmentManager().
        beginTransaction().add(R.id.container_maps, mNotesMapFragment).commit();
  }

  /**
   * Must run before updateImageNote or updateExternalMedia is reached, since both use these views
   * without a null check.
   */
  private void initMediaView() {
    mImageView = (ImageView) UIUtils.findViewById(this, R.id.image_note);
    mWebView = (WebView) findViewById(R.id.external_media_note);
  }

  /**
   * Starts every loader with no arguments; onCreateLoader needs only mNoteId, which onCreate has
   * set by now.
   */
  private void initLoaders() {
    final int[] loaderIds = new int[] {
        2004,
        2020,
        2007,
        2029,
        2001,
        2008,
        2016,
        2023,
        2028,
        2031
    };

    LoaderManager lm = getSupportLoaderManager();
    for (int id : loaderIds) {
      lm.initLoader(id, null, this);
    }
  }

  private void requestAdditionalInformation() {
    // The returned request id is kept so nextPage can continue the same details request.
    mDetailsNextId = mApiClient.details(1, mNoteId);
  }

  /**
   * Extras are valid only when they carry the API_ID key; the value itself is not checked here.
   */
  private boolean areValid(Bundle extras) {
    boolean valid = false;
    if (extras != null && extras.containsKey("com.renmenix.findery.activities.extras.API_ID")) {
      valid = true;
    } else {
      Timber.e("API_ID for note was not provided");
    }
    return valid;
  }

  /**
   * Fills the header and body from the note row and stores the author id, coordinates, link, title
   * and message that other methods read. showLocation runs even when the cursor is empty.
   */
  private void updateDetails(Cursor cursor) {
    if (cursor.moveToFirst()) {
      NoteCursor item = NoteCursor.getInstance();
      AuthorCursor authorCursor = AuthorCursor.getInstance();
      mAuthorApiId = authorCursor.getId(cursor);
      mCoords = new LatLng(item.getLatitude(cursor), item.getLongitude(cursor));

      mLink = item.getLink(cursor);

      // An empty display address leaves mLocation untouched, so a place name or looked-up address
      // can fill it later.
      setLocation(item.getDisplayAddress(cursor));
      updateCommentCount(item.getCommentsCount(cursor));
      // The title is stored and set on the view in both branches, because connectAppIndex and the
      // translate button rely on mNoteTitle even when the title view is hidden.
      mNoteTitle = item.getTitle(cursor);
      // Only show the title view when the note has no implicit title
      String implicitTitle = item.getImplicitTitle(cursor);
      if (TextUtils.isEmpty(implicitTitle)) {
        mNoteTitleTv.setVisibility(View.VISIBLE);
      } else {
        mNoteTitleTv.setVisibility(View.GONE);
      }
      UIUtils.setText(mNoteTitleTv, mNoteTitle);

      // Called after mNoteTitle is set, since connectAppIndex returns early without a title.
      connectAppIndex();

      UIUtils.setText(findViewById(R.id.label_note_visibility), item.getVisibility(cursor));

      mNoteMessage = SpannableUtils.makeClickableUserSpannables(this,
          item.getMessage(cursor));

      if (mNoteMessage != null) {
        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(mNoteMessage);
        UIUtils.setSpannable(mNoteMessageTv, message);
      }

      UIUtils.setText(findViewById(R.id.label_note_creation_date),
          getString(R.string.format_note_creation_date,
              DateFormat.format(FORMAT_DATE, item.getCreatedAt(cursor))));

      updateVisibility(item.getVisibility(cursor));

      UIUtils.setText(findViewById(R.id.label_note_author),
          getString(R.string.format_author, authorCursor.getUserName(cursor)));

      // Notes with external media take their picture or embed from the external media loader in
      // updateExternalMedia, so the note image is used only when there is none.
      if (!item.getHasExternalMedia(cursor)) {
        Uri imageUri = item.getImageUri(cursor);
        updateImageNote(imageUri);
      }

      String lang = item.getLang(cursor);
      // For example, a device in "fr" viewing a note in "en" shows the button, while a device in a
      // language outside SUPPORTED_LANGUAGES hides it. INVISIBLE rather than GONE keeps the
      // button's space in the layout.
      if (Locale.getDefault().getLanguage().equals(lang)) {
        // Current locale is equal to locale that note was written in. So we provide no need in
        // translation
        mTranslateTv.setVisibility(View.INVISIBLE);
      } else if (isSupportedLanguage()) {
        // There two languages are not the same, therefore display translate button to let user
        // translate the note into his language
        mTranslateTv.setVisibility(View.VISIBLE);
      } else {
        // We don't support this locale, so no point to display translate button here
        mTranslateTv.setVisibility(View.INVISIBLE);
      }

      ImageUtils.loadAvatarImage((ImageView) findViewById(R.id.image_avatar),
          item.getAvatarUri(cursor), R.dimen.avatar_size);

      TextView favoritersView = (TextView) UIUtils.findViewById(this,
          R.id.list_note_details_favoriters_count);
      int favoritersCount = item.getFavoritersCount(cursor);
      favoritersView.setText(Integer.toString(favoritersCount));
      // A count of zero hides the favoriters label entirely.
      favoritersView.setVisibility(favoritersCount > 0 ? View.VISIBLE : View.GONE);

      invalidateOptionsMenu();
      supportInvalidateOptionsMenu();
    }

    showLocation();
  }

  private boolean isSupportedLanguage() {
    String currentLang = Locale.getDefault().getLanguage();
    boolean supported = false;
    for (String lang: SUPPORTED_LANGUAGES) {
      if (lang.equals(currentLang)) {
        supported = true;
        break;
      }
    }
    return supported;
  }

  /**
   * Turns plain line breaks into HTML breaks before parsing, so translated text keeps its lines.
   * "\r\n" is replaced first so it becomes one break rather than two; for example "a\r\nb" becomes
   * "a<br />b". A null string gives null.
   */
  private Spanned getHtmlWithBreaks(String s) {
    final String[] brs = {"\r\n", "\r", "\n"};
    Spanned html = null;
    if (s != null) {
      for (String br : brs) {
        s = s.replace(br, "<br />");
      }
      html = Html.fromHtml(s);
    }
    return html;
  }

  /**
   * Only "public" and "self" get a label; any other value hides the visibility view.
   */
  private void updateVisibility(String visibility) {
    if ("public".equals(visibility)) {
      UIUtils.findViewById(this, R.id.label_note_visibility).setVisibility(View.VISIBLE);
      UIUtils.setText(UIUtils.findViewById(this, R.id.label_note_visibility),
          getString(R.string.label_note_details_visibility_public));
    } else if ("self".equals(visibility)){
      UIUtils.findViewById(this, R.id.label_note_visibility).setVisibility(View.VISIBLE);
      UIUtils.setText(UIUtils.findViewById(this, R.id.label_note_visibility),
          getString(R.string.label_note_details_visibility_private));
    } else {
      UIUtils.findViewById(this, R.id.label_note_visibility).setVisibility(View.GONE);
    }
  }

  /**
   * Shows the multi-line address and its directions link from mLocation, unless a place is being
   * shown, in which case the place container replaces the address group. Both views start hidden
   * and appear only when mLocation yields non-empty text.
   */
  private void showLocation() {
    View addressGroup = UIUtils.findViewById(this, R.id.multi_line_address_group);
    if (UIUtils.findViewById(this, R.id.container_note_place).getVisibility() == View.VISIBLE) {
      addressGroup.setVisibility(View.GONE);
    } else {
      addressGroup.setVisibility(View.VISIBLE);
    }

    final TextView textView = (TextView) UIUtils.findViewById(this, R.id.multi_line_address);
    textView.setVisibility(View.GONE);

    final TextView directions = (TextView) UIUtils.findViewById(this, R.id.directions);
    directions.setVisibility(View.GONE);

    if (mLocation != null) {
      // Splits the address on commas, trims each part and puts each on its own line; for example
      // "Street , City" becomes "Street" and "City" on two lines.
      final String joined = TextUtils.join("\n",
              Iterables.transform(Arrays.asList(TextUtils.split(mLocation, ",")),
                      new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                          return s.trim();
                        }
                      }));

      if (!TextUtils.isEmpty(joined)) {
        textView.setText(joined);
        textView.setVisibility(View.VISIBLE);
        directions.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Reads mLocation when clicked rather than when the listener is set, so directions
            // follow the latest address text.
            Interactions.startDirections(NoteDetailsActivity.this, mLocation);
          }
        });
        directions.setVisibility(View.VISIBLE);

        TextView distance = (TextView) UIUtils
            .findViewById(NoteDetailsActivity.this, R.id.label_destination_distance);
        // Recomputed here each time the location or address changes; getDistance gives -1 when
        // either position is unknown.
        UIUtils.setDistance(NoteDetailsActivity.this, distance, getDistance(), true);

      }
    }
  }
  
  /**
   * Device position from the location service broadcast; null until the CONNECTED event arrives.
   */
  private LatLng mCurrentLocation = null;

  /**
   * Returns the straight-line distance in kilometres between the device and the note, since
   * distanceTo gives metres; for example 2500 m gives 2.5. It returns -1 when either position is
   * missing.
   */
  private float getDistance(){
    float distance;
    if(mCurrentLocation != null && mCoords != null) {
      Location current     = new Location("");
      current.setLatitude(mCurrentLocation.latitude);
      current.setLongitude(mCurrentLocation.longitude);
      Location note        = new Location("");
      note.setLatitude(mCoords.latitude);
      note.setLongitude(mCoords.longitude);
      distance             = current.distanceTo(note)/1000;
    } else {
      distance             = -1;
    }
    return distance;
  }

  /**
   * Empty or null text is ignored, so an earlier non-empty location is never cleared by this
   * method.
   */
  private void setLocation(String location) {
    if (!TextUtils.isEmpty(location)) {
      mLocation = location;
    }
  }

  /**
   * When the note has a place, its name and address fill the place section, which replaces the
   * plain address group and has its own directions and distance. The place name also becomes
   * mLocation when no address is known yet. Without a place, the section and its divider are
   * hidden and showLocation decides on the address group.
   */
  private void updatePlace(Cursor cursor) {
    final View container = findViewById(R.id.container_note_place);
    View addressContainer = findViewById(R.id.multi_line_address_group);
    if (cursor.moveToFirst()) {
      PlaceCursor item = PlaceCursor.getInstance();

      final String name = item.getName(cursor);
      if (TextUtils.isEmpty(mLocation)) {
        setLocation(name);
      }
      UIUtils.setText(findViewById(R.id.label_note_place_name), name);
      final String address = item.getAddress(cursor);
      UIUtils.setText(findViewById(R.id.label_note_place_address), address);
      container.setVisibility(View.VISIBLE);
      addressContainer.setVisibility(View.GONE);
      TextView placeDirections =
          (TextView) UIUtils.findViewById(NoteDetailsActivity.this, R.id.place_directions);
      placeDirections.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Directions use the place's address as captured when the row was read.
          Interactions.startDirections(NoteDetailsActivity.this, address);
        }
      });
      TextView placeDistance =
          (TextView) UIUtils.findViewById(NoteDetailsActivity.this,
                R.id.label_destination_place_distance);
      UIUtils.setDistance(NoteDetailsActivity.this, placeDistance, getDistance(), true);
    } else {
      container.setVisibility(View.GONE);
      findViewById(R.id.divider_note_place).setVisibility(View.GONE);
      showLocation();
    }
  }

  /**
   * Reads every tag row from the cursor's current position onward. The list is laid out against
   * the screen width, and the tags view, its container and its divider are hidden together when
   * there are no rows.
   */
  private void updateTags(Cursor cr) {
    final int vis =  (cr.getCount() > 0) ? View.VISIBLE : View.GONE;
    List<Tag> tags = Lists.newArrayList();
    while (cr.moveToNext()) {
      Tag tag =
          new Tag(cr.getLong(cr.getColumnIndex("tags_id")),
              cr.getString(cr.getColumnIndex("tags_name")));
      tags.add(tag);
    }
    TagsTextView tv = (TagsTextView) findViewById(R.id.label_note_details_tags_list);
    // Lets the tag links inside the text view respond to taps.
    tv.setMovementMethod(SafeLinkMovementMethod.getInstance());
    tv.setTags(tags, getScreenWidth());
    tv.setVisibility(vis);
    findViewById(R.id.tags_container).setVisibility(vis);
    findViewById(R.id.divider_note_tags).setVisibility(vis);
  }

  private int getScreenWidth() {
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.x;
  }

  private boolean haveLoaded(int loaderId) {
    return mLoaded.contains(loaderId);
  }

  private boolean haveLoadedDetails() {
    return haveLoaded(2004);
  }

  private boolean haveLoadedPlace() {
    return haveLoaded(2008);
  }

  /**
   * Waits until both the details and place loaders have delivered. If neither gave location text
   * and coordinates exist, it shows the coordinates at once and starts an address lookup under a
   * new random request id.
   */
  private void maybeRequestAddress() {
    if (haveLoadedDetails() && haveLoadedPlace()) {
      if (mLocation == null && mCoords != null) {
        mAddressRequestId = UUID.randomUUID().toString();
        // Temporarily show coordinates. An address will replace it once it's loaded from the
        // location service.
        mLocation = getString(R.string.format_location_coords, mCoords.latitude, mCoords.longitude);
        showLocation();
        mLocationClient.lookupAddress(mAddressRequestId, mCoords);
      }
    }
  }

  /**
   * Accepts only the reply for the latest lookup, so a reply that arrives after a newer request
   * cannot overwrite the address.
   */
  private void handleAddressUpdate(Bundle extras) {
    String reqId = extras.getString("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID");
    if (reqId != null && reqId.equals(mAddressRequestId)) {
      Address address =
          (Address) extras.getParcelable("com.renmenix.findery.extra.location.ADDRESS_ADDRESS");
      mLocation = UIUtils.formatAddress(this, address);
      showLocation();
    }
  }

  /**
   * Applies a translation broadcast. The timeout is cancelled for any translation reply, but the
   * text changes only when the reply names this note. The message passes through the same break
   * and user-span handling as the original, and the result is cached for the next toggle.
   */
  private void handleTranslateNote(Bundle extras) {
    if (extras != null && extras.containsKey("com.renmenix.findery.extra.TRANSLATE_NOTE_ID")) {
      mHandler.removeCallbacks(mTranslateRunnable);
      long id = extras.getLong("com.renmenix.findery.extra.TRANSLATE_NOTE_ID");
      if (mNoteId == id) {
        mTranslateTv.setText(R.string.translated);
        mNoteTitleTranslated = extras.getString("com.renmenix.findery.extra.TRANSLATE_NOTE_TITLE");
        mNoteTitleTv.setText(mNoteTitleTranslated);
        mNoteMessageTranslated = SpannableUtils.makeClickableUserSpannables(this,
            getHtmlWithBreaks(extras.getString("com.renmenix.findery.extra.TRANSLATE_NOTE_MESSAGE")));
        if (mNoteMessageTranslated != null) {
          SpannableStringBuilder message = new SpannableStringBuilder();
          message.append(mNoteMessageTranslated);
          UIUtils.setSpannable(mNoteMessageTv, message);
        }
      }
    }
  }

  /**
   * Cancels the timeout and restores the "translate" label so the user can try again.
   */
  private void handleTranslateNoteError() {
    mHandler.removeCallbacks(mTranslateRunnable);
    mTranslateTv.setText(R.string.translate);
    ToastUtils.showToast(this, R.string.translate_general_error, Toast.LENGTH_SHORT);
  }

  /**
   * Sends the delete request through a new client and closes the screen at once, without waiting
   * for the result.
   */
  private void onDelete(){
    ApiServiceClient client = new ApiServiceClient(this);
    client.delete(1, getDeleteNoteBundle());
    finish();
  }

  /**
   * Asks for confirmation first; only the positive button leads to onDelete.
   */
  private void deleteNote(){
    Interactions.displayAlertDialog(
        this,
        "NoteDetailsActivity",
        getString(R.string.delete_note_title),
        getString(R.string.delete_note_message),
        getString(R.string.button_yes),
        getString(R.string.button_no),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            onDelete();
          }
        });
  }

  private Bundle getDeleteNoteBundle(){
    Bundle bundle = new Bundle();
    bundle.putLong("com.renmenix.findery.bundle.arg.delete", mNoteId);
    return bundle;
  }

  /**
   * Receives the local broadcasts registered in register(). The CONNECTED event stores the device
   * position and redraws the address distance; the address event and the two translation events go
   * to their handlers.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String act = intent.getAction();
      if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
        mCurrentLocation = intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION");
        showLocation();
      } else if ("com.renmenix.findery.event.location.ADDRESS".equals(act)) {
        handleAddressUpdate(intent.getExtras());
      } else if ("com.renmenix.findery.event.TRANSLATE_NOTE".equals(act)) {
        handleTranslateNote(intent.getExtras());
      } else if ("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR".equals(act)) {
        handleTranslateNoteError();
      }
    }
  };

  /**
   * Registers for the four broadcast actions with LocalBroadcastManager and asks LocationService
   * to connect, which is expected to answer with the CONNECTED broadcast. The receiver is removed
   * in onDestroy.
   */
  private void register() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.renmenix.findery.event.location.CONNECTED");
    filter.addAction("com.renmenix.findery.event.location.ADDRESS");
    filter.addAction("com.renmenix.findery.event.TRANSLATE_NOTE");
    filter.addAction("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR");
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

    Intent intent = new Intent(this, LocationService.class);
    intent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
    startService(intent);
  }

  private void unregister() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
  }

  @Override
  protected void onConnectionError(int code) {
    // 404 error means the note doesn't exist, so let the user know this and post an update.
    if (code == 404) {
      Bundle bundle = new Bundle();
      bundle.putLong("com.renmenix.findery.extras.API.general.API_ID", mNoteId);
      CurrentUser.requestImmediateSync(CurrentUser.TYPE_REMOVE_NOTE, bundle);
      ToastUtils.showToast(this, R.string.message_note_removed, Toast.LENGTH_SHORT);
      finish();
    }
  }

  /**
   * Chooses how to show a note's external media. Without html, request URL and provider name, the
   * web view is hidden. Flickr and Instagram are shown as a plain image, from the media URL and
   * the thumbnail respectively. Every other provider renders its HTML in the web view, which hides
   * the image view.
   */
  private void updateExternalMedia(Cursor cursor) {
    if (cursor != null && cursor.moveToFirst()) {
      ExternalMediaCursor item = ExternalMediaCursor.getInstance();

      String html = item.getHtml(cursor);
      String requestUrl = item.getRequestUrl(cursor);
      String providerName = item.getProviderName(cursor);
      if (TextUtils.isEmpty(html) || TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(
          providerName)) {
        mWebView.setVisibility(View.GONE);
        return;
      }

      if (PROVIDER_NAME_FLICKR.equals(providerName)) {
        mWebView.setVisibility(View.GONE);
        updateImageNote(item.getUri(cursor));
      } else if (PROVIDER_NAME_INSTAGRAM.equals(providerName)) {
        mWebView.setVisibility(View.GONE);
        updateImageNote(item.getThumbnailUri(cursor));
      } else {
        final WebSettings settings = mWebView.getSettings();
        // Other providers: render the embedded HTML in the web view, scaled to the screen width
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        mWebView.setWebChromeClient(new WebChromeClient());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Sizes the embed to the screen width. With a 1080 px screen and 540 px media, scale is
        // 200 and ratio 2.0, so 300 px of media height becomes 600 px plus the resource offset,
        // and the initial scale is set to 195 after SCALE_OFFSET.
        int scale = (size.x * 100) / item.getWidth(cursor);
        float ratio = ((float) size.x) / item.getWidth(cursor);
        final int webviewHeight = ((int) (ratio * item.getHeight(cursor))) +
            getResources().getInteger(R.integer.note_details_webview_height_offset);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(size.x, webviewHeight));
        scale -= SCALE_OFFSET;
        mWebView.setInitialScale(scale);
        // The request URL is the base for relative references inside the embedded HTML.
        mWebView.loadDataWithBaseURL(requestUrl, html, MIME_TYPE, ENCODING, "");
        mWebView.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.GONE);
      }
    } else {
      mWebView.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the image for a non-null URI and hides it otherwise. The URI is stored as the view tag
   * for the preview click listener, and a failed load hides the view again through
   * mSimpleImageLoadingListener.
   */
  private void updateImageNote(Uri uri) {
    if (uri != null) {
      mImageView.setVisibility(View.VISIBLE);
      mWebView.setVisibility(View.GONE);
      ImageUtils.loadImage(mImageView, uri, mSimpleImageLoadingListener);
      if (uri != null) {
        mImageView.setTag(uri);
      }
      mImageView.setOnClickListener(mOnImageClickListener);
    } else {
      mImageView.setVisibility(View.GONE);
    }
  }

  /**
   * Action mode for a long-pressed comment; it acts on mSelectedCommentId and mSelectedComment as
   * set by the long-click handler.
   */
  private class ContextActionCallback implements Callback {
    private boolean mShowEdit = false;

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      actionMode.getMenuInflater().inflate(R.menu.comments_context, menu);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) { }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      // Edit is shown only to the comment's author, as set through showEdit before the mode
      // started; delete stays visible to anyone the long-click allowed.
      menu.findItem(R.id.edit).setVisible(mShowEdit);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
      int id = menuItem.getItemId();
      switch(id) {
        case R.id.edit:
          // The mode is finished before the edit screen is started or the delete is sent.
          actionMode.finish();
          Interactions.startEditComment(NoteDetailsActivity.this, mNoteId, mSelectedCommentId,
              mSelectedComment);
          break;
        case R.id.delete:
          actionMode.finish();
          // send off an intent to the Api.
          Bundle bundle = new Bundle();
          bundle.putLong("com.renmenix.findery.extras.API.note", mNoteId);
          bundle.putLong("com.renmenix.findery.extras.API.comment", mSelectedCommentId);
          // The comment is deleted through the API service with both ids; the preview is expected
          // to refresh when the comment loader's data changes.
          mApiClient.delete(5, bundle);
          break;
      }

      return true;
    }

    public void showEdit(boolean showEdit) {
      mShowEdit = showEdit;
    }
  }
}
