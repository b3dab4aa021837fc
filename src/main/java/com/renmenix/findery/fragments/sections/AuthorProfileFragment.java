/*
 * Shows one author's profile. onCreate asks the API client for the author's details, followed
 * items and associated items, and keeps the request ids it gets back. Three cursor loaders then
 * fill the header text, the avatar, the counts and the follow, edit and private-notes buttons. A
 * followed-places list and four card fragments are placed into containers, and each is given the
 * API id and the associated request id. A broadcast receiver and a CurrentUser listener react to
 * sign-in changes by restarting the relationship loader, repeating the requests and showing or
 * hiding the followed-notemaps card.
 */
package com.renmenix.findery.fragments.sections;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.UiLifecycleHelper;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.EditProfileActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.UserAuthorsRelationshipCursor;
import com.renmenix.findery.fragments.LoadingDialogFragment;
import com.renmenix.findery.fragments.lists.MyFollowedPlacesVerticalListFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Broadcasts;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.OnContextualListener;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.SpannableUtils;
import com.renmenix.findery.utils.UIUtils;

import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * Loaders use three ids: 2012 for author details, 2028 for the avatar and 2016 for the
 * relationship between the signed-in user and this author. onCreateLoader and onLoadFinished both
 * switch on these same ids.
 */
public class AuthorProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * These tags let addDynamicFragment find a child fragment that already exists in the child
	 * FragmentManager, so it is replaced rather than added twice.
	 */
	public static final String TAG_USER_NOTES = "users_notes";
	public static final String TAG_USER_NOTEMAPS = "users_notemaps";
	public static final String TAG_USER_FAVORITES = "users_favorites";
	public static final String TAG_USER_NOTEMAPS_FOLLOWED = "users_followed_notemaps";
	public static final String TAG_USER_PLACES_FOLLOWED = "users_followed_places";

	/**
	 * The click handler appends the handle stored in the Twitter label's tag to this prefix.
	 */
	private static final String TWITTER_URL = "https://twitter.com/#!/";

	/**
	 * Column names for loader 2012, which updateDetails reads through AuthorCursor.
	 */
	private static final String[] PROJECTION_DETAILS = FinderyContract
			.buildProjection("authors_id", "authors_name",
					"authors_username", "authors_description",
					"authors_hometown", "authors_blog_url",
					"authors_twitter", "authors_image_url",
					"count_notes", "authors_count_favorites",
					"authors_count_notemaps",
					"authors_count_followed_notemaps",
					"authors_count_followed", "authors_count_following");

	/**
	 * Column names for loader 2016, which updateRelationships reads through
	 * UserAuthorsRelationshipCursor.
	 */
	private static final String[] PROJECTION_RELATIONSHIPS = FinderyContract
			.buildProjection(
					"user_authors_relationships_author_id",
					"user_authors_relationships_is_current_user",
					"user_authors_relationships_is_following",
					"user_authors_relationships_is_blocking",
					"user_authors_relationships_is_blocked");

	protected ApiServiceClient mClient;
	private UiLifecycleHelper mUiHelper;
	private ViewSwitcher mViewSwitcher;
	/**
	 * Set to true after a successful edit-profile result so that later avatar loader results do
	 * not replace the picked image. It is reset to false on each onCreateView.
	 */
	private boolean mUsingTemporaryAvatar;

	/**
	 * Keeps one contextual action switcher open at a time by hiding the previous switcher's
	 * actions when a different one is shown.
	 */
	private final OnContextualListener mOnContextualListener = new OnContextualListener() {

		@Override
		public void onContextualShown(ViewSwitcher switcher) {
			if (mViewSwitcher != switcher) {
				UIUtils.hideContextualActions(mViewSwitcher);
			}

			mViewSwitcher = switcher;
		}

	};

	private BroadcastReceiver mReceiver;
	/**
	 * Maps a broadcast action to its handler. initializeEvents fills it and registers it through
	 * Broadcasts.
	 */
	private final Map<String, Function<Intent, Void>> mEvents = Maps
			.newHashMap();

	/**
	 * Request ids returned by mClient. The associated id is passed to the card fragments and to
	 * the follow-list screens.
	 */
	private UUID mAssociatedNextId;
	private UUID mFollowedNextId;
	/**
	 * Filled from the relationship cursor. If either flag is true, both follow buttons are hidden.
	 */
	private boolean mIsBlocking = false;
	private boolean mIsBlocked = false;

	// (non-javadoc) UI components
	private TextView mUserName;
	private TextView mFullName;
	private TextView mLocation;
	private ImageView mAvatar;
	private TextView mDescription;
	private TextView mBlogURL;
	private TextView mTwitter;
	protected TextView mFollow;
	protected TextView mFollowing;

	// (non-javadoc) Child fragments with lists and cards
	private MyFollowedPlacesVerticalListFragment mPlacesFragment;
	private CardFragment mNotesFragment;
	private CardFragment mNotemapsFragment;
	private CardFragment mFavoriteNotesFragment;
	private CardFragment mFollowedNotemapsFragment;

	protected View mEditProfile;
	protected View mPrivateNotes;
	/**
	 * Created in onCreateView and dismissed when CurrentUser reports that the user change has
	 * finished.
	 */
	private LoadingDialogFragment mLoadingFragment = null;

	// (non-JavaDoc) region Fragment implementation
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mClient = new ApiServiceClient(getActivity());
		mUiHelper = new UiLifecycleHelper(getActivity(), null);
		mUiHelper.onCreate(savedInstanceState);

		// This must run before onCreateView, which passes mAssociatedNextId to the card fragments.
		// Because onCreate runs first, the id is already set when the cards are built.
		requestAdditionalInformation();
		initializeEvents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View v = inflater.inflate(R.layout.fragment_author_profile, container,
				false);
		mUsingTemporaryAvatar = false;
		mLoadingFragment = LoadingDialogFragment
				.create(getString(R.string.profile_sign_out_loading_dialog_text));

		// The listener is registered on every onCreateView call and removed only in onDestroy.
		CurrentUser.listen(mCurrentUserListener);
		// initializeUiComponents must run before initializeButtons, because initializeButtons
		// attaches a listener to mTwitter, which it looks up.
		initializeUiComponents(v);
		initializeButtons(v);
		initializeDynamicContent();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaders start only once the activity exists, since they are built with getActivity().
		initializeLoaders();
	}

	@Override
	public void onPause() {
		super.onPause();

		mUiHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mUiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	private void initializeEvents() {
		mEvents.put("com.renmenix.findery.event.account.USER_CHANGED",
				new Function<Intent, Void>() {

					@Override
					public Void apply(Intent i) {
						userChanged();
						return null;
					}

				});

		// The returned receiver is kept so that onDestroy can unregister it.
		mReceiver = Broadcasts.register(getActivity(), mEvents);
	}

	private void initializeLoaders() {
		LoaderManager lm = getLoaderManager();
		// initLoader reuses a loader that already has the same id instead of restarting it, so
		// cached cursors are delivered again after recreation.
		lm.initLoader(2012, null, this);
		lm.initLoader(2028, null, this);
		updateRelationshipsLoader(lm);
	}

	/**
	 * The relationship query applies only to a signed-in user. Destroying the loader when signed
	 * out stops updates, and the buttons keep whatever visibility they last had.
	 */
	private void updateRelationshipsLoader(final LoaderManager manager) {
		if (CurrentUser.signedIn()) {
			manager.initLoader(2016, null, this);
		} else {
			manager.destroyLoader(2016);
		}
	}

	protected void requestAdditionalInformation() {
		// This also runs from userChanged, which replaces both request ids. Card fragments built
		// earlier keep the associated id they were created with.
		mClient.details(8, getApiId());

		mFollowedNextId = mClient.followed(getApiId(), new int[] {
				0, 12 });

		mAssociatedNextId = mClient.associated(8, getApiId(),
				new int[] { 1, 0,
						10, 9,
						11 });
	}

	private void initializeDynamicContent() {
		mPlacesFragment = MyFollowedPlacesVerticalListFragment
				.newInstance(getApiId());
		addDynamicFragment(mPlacesFragment, TAG_USER_PLACES_FOLLOWED,
				R.id.profile_container_followed_places);

		mNotesFragment = NotesCardFragment.newInstance(getApiId(),
				mAssociatedNextId);
		addDynamicFragment(mNotesFragment, TAG_USER_NOTES,
				R.id.profile_cards_container_notes);

		mNotemapsFragment = NotemapsCardFragment.newInstance(getApiId(),
				mAssociatedNextId);
		addDynamicFragment(mNotemapsFragment, TAG_USER_NOTEMAPS,
				R.id.profile_cards_container_notemaps);

		mFavoriteNotesFragment = FavoritesNotesCardFragment.newInstance(
				getApiId(), mAssociatedNextId);
		addDynamicFragment(mFavoriteNotesFragment, TAG_USER_FAVORITES,
				R.id.profile_cards_container_favorite_notes);

		mFollowedNotemapsFragment = FollowedNotemapsCardFragment.newInstance(
				getApiId(), mAssociatedNextId);
		addDynamicFragment(mFollowedNotemapsFragment,
				TAG_USER_NOTEMAPS_FOLLOWED,
				R.id.profile_cards_container_followed_notemaps);

		// The followed-notemaps card is shown only to a signed-in user.
		if (CurrentUser.signedIn()) {
			showSignedInOnlyDynamicFragment();
		} else {
			hideSignedInOnlyDynamicFragment();
		}
	}

	/**
	 * If a fragment with the tag already exists, for example after recreation, a new instance
	 * replaces it in the container; otherwise the fragment is added. executePendingTransactions
	 * applies the change at once, so a show or hide call right after it finds the fragment
	 * attached.
	 */
	private void addDynamicFragment(Fragment f, String tag, int containerId) {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
		// If the fragment exists already, replace it in its container
		if (fragment != null) {
			getChildFragmentManager().beginTransaction().remove(fragment);
			getChildFragmentManager().beginTransaction()
					.replace(containerId, f, tag).commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
		// Otherwise add the new fragment to the container
		else {
			getChildFragmentManager().beginTransaction()
					.add(containerId, f, tag).commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
	}

	private void showSignedInOnlyDynamicFragment() {
		getChildFragmentManager().beginTransaction()
				.show(mFollowedNotemapsFragment).commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
	}

	private void hideSignedInOnlyDynamicFragment() {
		getChildFragmentManager().beginTransaction()
				.hide(mFollowedNotemapsFragment).commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
	}

	private void initializeButtons(View view) {
		mEditProfile = view.findViewById(R.id.profile_button_edit_profile);
		mEditProfile.setOnClickListener(mOnButtonClickListner);

		mPrivateNotes = view.findViewById(R.id.profile_button_private_notes);
		mPrivateNotes.setOnClickListener(mOnButtonClickListner);

		mFollow = (TextView) UIUtils
				.findViewById(view, R.id.profile_button_follow);

		mFollow.setOnClickListener(mOnButtonClickListner);
		// When signed out, Follow is shown, because the relationship loader is not running to set
		// it, and tapping it starts interactive sign-in.
		if (!CurrentUser.signedIn()) {
			mFollow.setVisibility(View.VISIBLE);
		}

		mFollowing = (TextView) UIUtils.findViewById(view,
				R.id.profile_button_following);
		mFollowing.setOnClickListener(mOnButtonClickListner);

		mTwitter.setOnClickListener(mOnButtonClickListner);
	}

	/**
	 * One listener serves all the profile buttons and switches on the view id.
	 */
	private View.OnClickListener mOnButtonClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {

			case R.id.profile_button_edit_profile:

				if (CurrentUser.signedIn()) {
					Intent i = new Intent(getActivity(),
							EditProfileActivity.class);
					// Request code 5001 is matched in onActivityResult to pick up the new avatar.
					startActivityForResult(i, 5001);
				}
				break;

			case R.id.profile_button_private_notes:
				if (CurrentUser.signedIn()) {
					Interactions.startPrivateNotes(getActivity());
				}
				break;

			case R.id.profile_button_follow:

				// A token is acquired interactively first. Follow is sent only when the profile
				// does not belong to the current user.
				CurrentUser.acquireTokenInteractivelyForCurrent(getActivity(),
						new CurrentUser.IAsCurrentUser() {

							@Override
							public void active(long apiId, String token) {
								if (!CurrentUser.isCurrent(getApiId())) {
									mClient.follow(getApiId());
								}
							}

						});
				break;

			case R.id.profile_button_following:

				CurrentUser.acquireTokenInteractivelyForCurrent(getActivity(),
						new CurrentUser.IAsCurrentUser() {

							@Override
							public void active(long apiId, String token) {
								// Unfollow sends both the profile's id and the signed-in user's id
								// supplied by the callback.
								mClient.unfollow(getApiId(), apiId);
							}

						});
				break;

			case R.id.profile_label_twitter:
				// updateDetails stores the handle as the tag. For example, the handle "abc" opens
				// TWITTER_URL followed by "abc".
				String twitter = (String) view.getTag();
				if (!TextUtils.isEmpty(twitter)) {
					Intent tweet = new Intent(Intent.ACTION_VIEW,
							Uri.parse(TWITTER_URL + twitter));
					startActivity(tweet);
				}
				break;

			case R.id.profile_followers_count:
				// On your own profile the list is read from UserContract; on anyone else's it is
				// read from TransientContract.
				Uri followers = CurrentUser.isCurrent(getApiId()) ? UserContract
						.instance().authorFollowersUri(getApiId())
						: TransientContract.instance().authorFollowersUri(
								getApiId());

				Interactions.startFollowListActivity(getActivity(), followers,
						getString(R.string.title_activity_followers),
						mAssociatedNextId);
				break;

			case R.id.profile_following_count:
				Uri following = CurrentUser.isCurrent(getApiId()) ? UserContract
						.instance().authorFollowingUri(getApiId())
						: TransientContract.instance().authorFollowingUri(
								getApiId());

				Interactions.startFollowListActivity(getActivity(), following,
						getString(R.string.title_activity_following),
						mAssociatedNextId);
				break;
			}
		}

	};

	private final CurrentUser.IListener mCurrentUserListener = new CurrentUser.IListener() {

		@Override
		public void userChanged(Account account) {
			// Closes the sign-out loading dialog once the account switch has finished.
			UIUtils.dismissDialogFragment(mLoadingFragment);
		}

		@Override
		public void userChangeStarted(Account account) {

		}

		@Override
		public void userProfileUpdated(Account account) {

		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5001:
			if (Activity.RESULT_OK == resultCode) {
				// The flag is set before loading the avatar so that a later avatar loader result
				// cannot overwrite the image the user just picked.
				mUsingTemporaryAvatar = true;

				Uri contentUri = data
						.getParcelableExtra("com.renmenix.findery.activities.extras.CONTENT_URI");
				loadAvatarImage(contentUri);
			}
			break;
		}

		// Every result, whatever its request code, is also forwarded to the UiLifecycleHelper.
		mUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	private void initializeUiComponents(View view) {
		mUserName = (TextView) view.findViewById(R.id.profile_label_username);
		mFullName = (TextView) view.findViewById(R.id.profile_label_full_name);
		mLocation = (TextView) view.findViewById(R.id.profile_label_location);
		mAvatar = (ImageView) view.findViewById(R.id.profile_image_avatar);
		// Placeholder image shown until the avatar loader delivers a URI.
		mAvatar.setImageResource(R.drawable.avatar_small);
		mDescription = (TextView) view.findViewById(R.id.profile_label_description);
		mBlogURL = (TextView) view.findViewById(R.id.profile_label_blog_url);
		mTwitter = (TextView) view.findViewById(R.id.profile_label_twitter);
	}

	/**
	 * For your own profile, Edit and Private notes are shown and both follow buttons are hidden.
	 * For another author, exactly one of Follow or Following is shown unless blocking applies. For
	 * example, not blocking, not blocked and following gives Follow GONE and Following VISIBLE. An
	 * empty cursor leaves everything unchanged.
	 */
	private void updateRelationships(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			UserAuthorsRelationshipCursor item = UserAuthorsRelationshipCursor.getInstance();
			boolean isCurrentUser = item.getIsCurrentUser(cursor);
			boolean isFollowing = item.getIsFollowing(cursor);

			mIsBlocking = item.getIsBlocking(cursor);
			mIsBlocked = item.getIsBlocked(cursor);

			if (isCurrentUser) {
				mFollow.setVisibility(View.GONE);
				mFollowing.setVisibility(View.GONE);

				mEditProfile.setVisibility(View.VISIBLE);
				mPrivateNotes.setVisibility(View.VISIBLE);
			} else {
				mEditProfile.setVisibility(View.GONE);
				mPrivateNotes.setVisibility(View.GONE);

				if (!mIsBlocking && !mIsBlocked) {
					mFollow.setVisibility(isFollowing ? View.GONE
							: View.VISIBLE);
					mFollowing.setVisibility(isFollowing ? View.VISIBLE
							: View.GONE);
				} else {
					mFollow.setVisibility(View.GONE);
					mFollowing.setVisibility(View.GONE);
				}
			}
		}
	}

	private void updateDetails(Cursor cursor) {
		if (cursor.moveToFirst()) {
			AuthorCursor item = AuthorCursor.getInstance();

			// On your own profile the username is wrapped with format_username; on anyone else's
			// it is shown as is.
			boolean isMyProfile = CurrentUser.isCurrent(getApiId());

			String userName = item.getUserName(cursor);

			UIUtils.setText(mUserName, isMyProfile ? getString(
					R.string.format_username, userName) : userName);

			UIUtils.setText(mFollow,
					getString(R.string.profile_button_follow, userName));
			UIUtils.setText(mFollowing,
					getString(R.string.profile_button_following, userName));

			// The full name is hidden when empty, so no label is formatted around an empty string.
			if (!TextUtils.isEmpty(item.getName(cursor))) {
				mFullName.setVisibility(View.VISIBLE);
				UIUtils.setText(mFullName, getString(
						R.string.format_user_real_name, item.getName(cursor)));
			} else {
				mFullName.setVisibility(View.GONE);
			}
			
			Spanned rawDescription = item.getDescription(cursor);
			if (!TextUtils.isEmpty(rawDescription)) {
				mDescription.setVisibility(View.VISIBLE);
				CharSequence spannableDescription = SpannableUtils.makeClickableUserSpannables(getActivity(), rawDescription);

				// When the spannable result is null, the view stays visible with whatever text it
				// had before.
				if (spannableDescription != null) {
					final SpannableStringBuilder description = new SpannableStringBuilder();
					description.append(spannableDescription);
					
					UIUtils.setSpannable(mDescription, description);
				}
			} else {
				mDescription.setVisibility(View.GONE);
			}

			UIUtils.setTextWithVisibility(mLocation, item.getHomeTown(cursor));

			UIUtils.setTextWithVisibility(mBlogURL, item.getBlogURL(cursor));

			final String twitter = item.getTwitter(cursor);
			// A null or empty handle hides the label. Otherwise the label gets an HTML link and
			// the raw handle as its tag for the click handler.
			if (twitter == null || twitter.isEmpty()) {
				mTwitter.setVisibility(View.GONE);
			} else {
				UIUtils.setHtmlWithClickableLinks(
						mTwitter,
						String.format(getString(R.string.format_twitter_link),
								item.getTwitter(cursor)));
				mTwitter.setVisibility(View.VISIBLE);
				mTwitter.setTag(twitter);
			}

			// Each card shows its own count; the card fragments were created in onCreateView.
			mNotesFragment.setCount(item.getNotesCount(cursor));
			mFavoriteNotesFragment.setCount(item.getFavoriteNotesCount(cursor));
			mNotemapsFragment.setCount(item.getNotemapsCount(cursor));
			mFollowedNotemapsFragment.setCount(item
					.getFollowedNotemapsCount(cursor));

			setHtmlCount(R.id.profile_followers_count,
					R.string.profile_followers_count,
					item.getFollowersCount(cursor));

			setHtmlCount(R.id.profile_following_count,
					R.string.profile_following_count,
					item.getFollowingCount(cursor));
		}
	}

	/**
	 * Fills a count label from an HTML string resource. The label is clickable only when the count
	 * is positive, so a count of 0 gets a null listener and cannot open an empty list.
	 */
	private void setHtmlCount(int container, int stringId, int count) {
		TextView view = (TextView) UIUtils.findViewById(getView(), container);

		view.setText(Html.fromHtml(getString(stringId, count)));
		view.setOnClickListener(count > 0 ? mOnButtonClickListner : null);
	}

	/**
	 * Does nothing while a freshly picked avatar is showing, or when there is no cursor.
	 */
	private void loadAvatarImage(Cursor cr) {

		/**
		 * If the user picked up a new avatar, do not overwrite it with the
		 * old avatar.
		 */
		if (mUsingTemporaryAvatar || cr == null) {
			return;
		}

		if (cr.moveToFirst()) {
			loadAvatarImage(AuthorCursor.getInstance().getAvatarUri(cr));
		}
	}

	/**
	 * A null URI is only logged, and the current image stays in place.
	 */
	private void loadAvatarImage(Uri avatarUri) {
		Timber.d(String.format("changing avatar (apiId=%s; uri=%s)",
				getApiId(), avatarUri));

		if (avatarUri != null) {
			ImageUtils.loadAvatarImage(mAvatar, avatarUri,
					R.dimen.profile_avatar_size,
					R.dimen.profile_avatar_border_width, false);
		}
	}

	/**
	 * Runs on the USER_CHANGED broadcast. It re-decides the relationship loader, repeats the API
	 * requests and toggles the signed-in-only card.
	 */
	private void userChanged() {
		updateRelationshipsLoader(getLoaderManager());
		requestAdditionalInformation();

		if (CurrentUser.signedIn()) {
			showSignedInOnlyDynamicFragment();
		} else {
			hideSignedInOnlyDynamicFragment();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
		// An id not listed below returns null.
		CursorLoader loader = null;

		switch (id) {
		case 2012:
			loader = new CursorLoader(getActivity(), getContract()
					.authorUri(getApiId()), PROJECTION_DETAILS, null, null, null);
			break;

		case 2016:
			loader = new CursorLoader(getActivity(), UserContract.instance()
					.userAuthorsRelationshipsUri(getApiId()),
					PROJECTION_RELATIONSHIPS, null, null, null);
			break;

		case 2028:
			loader = new CursorLoader(getActivity(), getContract()
					.authorAvatarUri(getApiId()), null, null, null, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		switch (cursorLoader.getId()) {
		case 2012:
			updateDetails(cursor);
			break;

		case 2016:
			updateRelationships(cursor);
			break;

		case 2028:
			loadAvatarImage(cursor);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registrations made in initializeEvents, onCreate and onCreateView.
		Broadcasts.unregister(getActivity(), mReceiver);
		mUiHelper.onDestroy();
		CurrentUser.forget(mCurrentUserListener);

	}

	/**
	 * Supplies the URIs for the details and avatar loaders. The relationship loader always uses
	 * UserContract.
	 */
	protected FinderyContract getContract() {
		return TransientContract.instance();
	}

	// (non-javadoc) endregion

	protected long getApiId() {
		// getLong returns 0 when the key is absent, so the fragment needs arguments that carry
		// this key.
		return getArguments().getLong("com.renmenix.findery.activities.extras.API_ID");
	}

	/**
	 * Returns true only when the bundle is non-null and contains the API id key; otherwise it logs
	 * an error and returns false.
	 */
	private boolean areValid(final Bundle extras) {
		boolean valid = false;

		if (extras != null && extras.containsKey("com.renmenix.findery.activities.extras.API_ID")) {
			valid = true;
		} else {
			Timber.e("API_ID for note was not provided");
		}

		return valid;
	}
}
