package com.renmenix.findery.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Function;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import timber.log.Timber;

public class ApiService extends Service {
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, for example after a sticky restart, or an action that matches no branch,
		// is ignored without any error.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.renmenix.findery.action.API.NEARBY".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				LatLng currLoc = intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LOCATION");
				handleNearby(types, nextId, currLoc);
			} else if ("com.renmenix.findery.action.API.NOTABLE".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleNotable(types, nextId);
			} else if ("com.renmenix.findery.action.API.FOLLOWED".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				// -1 stands for an absent user id. Other id extras in this method default to 0 or
				// -1, depending on the action.
				long userApiId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleFollowed(userApiId, types, nextId);
			} else if ("com.renmenix.findery.action.API.MAP_NOTES".equals(action)) {
				// Bounds win when both extras are present. With neither bounds nor location, the
				// request is dropped.
				if (intent.hasExtra("com.renmenix.findery.extras.API.general.BOUNDS")) {
					handleMapNotes(
							(LatLngBounds) intent.getParcelableExtra("com.renmenix.findery.extras.API.general.BOUNDS"),
							intent.getIntExtra("com.renmenix.findery.extras.API.general.LIMIT", 10)
					);
				} else if (intent.hasExtra("com.renmenix.findery.extras.API.general.LOCATION")) {
					handleMapNotes(
							(LatLng) intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LOCATION"),
							intent.getIntExtra("com.renmenix.findery.extras.API.general.LIMIT", 10)
					);
				}
			} else if ("com.renmenix.findery.action.API.LOCATION".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handleLocation(types, bundle);
			} else if ("om.renmenix.findery.action.LOCATION.WEATHER".equals(action)) {
				LatLng latLng = intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LAT_LNG");
				String requestId = intent.getStringExtra("com.renmenix.findery.extras.API.general.REQUEST_ID");
				handleLocationWeather(latLng, requestId);
			} else if ("om.renmenix.findery.action.PROFILE.UPDATE".equals(action)) {
				long apiId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				UserUpdate userUpdate = (UserUpdate) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.USER_UPDATE_DATA");
				handleUpdateProfile(apiId, userUpdate);
			} else if ("om.renmenix.findery.action.NOTEMAP.CREATE".equals(action)) {
				String name = intent.getStringExtra("com.renmenix.findery.extras.API.notemap.TITLE");
				String description = intent.getStringExtra("com.renmenix.findery.extras.API.notemap.DESCRIPTION");
				handleCreateNotemap(name, description);
			} else if ("om.renmenix.findery.action.NOTEMAP.UPDATE".equals(action)) {
				// Reading straight from getExtras() yields 0 when the id key is missing.
				long notemapId = intent.getExtras().getLong("com.renmenix.findery.extras.API.notemap.ID");
				String name = intent.getStringExtra("com.renmenix.findery.extras.API.notemap.TITLE");
				String description = intent.getStringExtra("com.renmenix.findery.extras.API.notemap.DESCRIPTION");
				handleUpdateNotemap(notemapId, name, description);
			} else if ("com.renmenix.findery.action.NOTE.UPDATE.NOTEMAPS".equals(action)) {
				long noteId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				@SuppressWarnings("unchecked")
				HashMap<Long, Boolean> paramUpdate = (HashMap<Long, Boolean>) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.UPDATE_DATA");
				handleUpdateNoteNotemaps(noteId, paramUpdate);
			} else if ("com.renmenix.findery.action.PREFS_UPDATE".equals(action)) {
				PrefsUpdate prefs = (PrefsUpdate) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.USER_PREFS_DATA");
				handleUpdatePrefs(prefs);
			} else if ("com.renmenix.findery.action.API.FULL".equals(action)) {
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleFull(
						intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1),
						intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0),
						intent.getStringExtra("com.renmenix.findery.extras.API.general.PATH_PREFIX"),
						nextId
					);
			} else if ("com.renmenix.findery.action.API.ALL".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleAll(types, bundle, nextId);
			} else if ("com.renmenix.findery.action.API.ASSOCIATED".equals(action)) {
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				long id = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				int[] subTypes = intent.getIntArrayExtra("com.renmenix.findery.extras.API.associated.SUBTYPES");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleAssociated(type, id, subTypes, nextId);
				
			} else if ("com.renmenix.findery.action.AUTH.SIGN_UP".equals(action)) {
				UserUpdate userUpdate = (UserUpdate) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.USER_UPDATE_DATA");
				boolean fromLaunch = intent.getBooleanExtra("com.renmenix.findery.extras.API.SIGNUP_FROM_LAUNCH", false);
				handleSignUp(userUpdate, fromLaunch);
			} else if ("com.renmenix.findery.action.AUTH.SIGN_IN".equals(action)) {
				String user = intent.getStringExtra("com.renmenix.findery.extras.AUTH.general.USER");
				String password = intent.getStringExtra("com.renmenix.findery.extras.AUTH.general.PASSWORD");
				handleSignIn(user, password);
			} else if ("com.renmenix.findery.action.AUTH.SIGN_OUT_API".equals(action)) {
				handleApiSignOut();
			} else if ("com.renmenix.findery.action.AUTH.SIGN_OUT".equals(action)) {
				handleSignOut();
			} else if ("com.renmenix.findery.action.AUTH.SYNC".equals(action)) {
				Parcelable[] accounts = intent.getParcelableArrayExtra("com.renmenix.findery.extras.AUTH.sync.ACCOUNTS");
				handleAuthSync(accounts);
			} else if ("com.renmenix.findery.action.AUTH.FACEBOOK".equals(action)) {
				String id = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.ID");
				String email = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL");
				String token = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN");
				handleAuthFacebook(id, email, token);
			} else if ("com.renmenix.findery.action.AUTH.CHECK_FACEBOOK".equals(action)) {
				String id = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.ID");
				String email = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL");
				String token = intent.getStringExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN");
				// A missing mode extra falls back to 0.
				int mode = intent.getIntExtra("com.renmenix.findery.extras.AUTH.facebook.MODE", 0);
				handleCheckFacebook(id, email, token, mode);
				
			} else if ("com.renmenix.findery.action.AUTH.GOOGLE".equals(action)) {
				String id = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.ID");
				String email = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.EMAIL");
				String token = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.TOKEN");
				handleAuthGoogle(id, email, token);
			} else if ("com.renmenix.findery.action.AUTH.CHECK_GOOGLE".equals(action)) {
				String id = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.ID");
				String email = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.EMAIL");
				String token = intent.getStringExtra("com.renmenix.findery.extras.AUTH.google.TOKEN");
				// A missing mode extra falls back to 0, the same as the Facebook check.
				int mode = intent.getIntExtra("com.renmenix.findery.extras.AUTH.google.MODE", 0);
				handleCheckGoogle(id, email, token, mode);
			} else if ("com.renmenix.findery.action.API.NEWS".equals(action)) {
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				// A missing news category falls back to 1.
				int newsCategory = intent.getIntExtra("com.renmenix.findery.extras.API.news.CATEGORY", 1);
				handleNews(newsCategory, nextId);
			} else if ("com.renmenix.findery.action.API.SEARCH".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.API.search.QUERY");
				String who = intent.getStringExtra("com.renmenix.findery.extras.API.search.WHO");
				LatLngBounds bounds = intent.getParcelableExtra("com.renmenix.findery.extras.API.search.BOUNDS");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleSearch(query, who, nextId, bounds);
			
			} else if ("com.renmenix.findery.action.API.POST.ASSOCIATED".equals(action)) {
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				long id = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				int[] subTypes = intent.getIntArrayExtra("com.renmenix.findery.extras.API.post.associated.SUBTYPES");
				handlePostAssociated(type, id, subTypes);
			} else if ("com.renmenix.findery.action.API.DELETE.ASSOCIATED".equals(action)) {
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				long id = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				int[] subTypes = intent.getIntArrayExtra("com.renmenix.findery.extras.API.delete.associated.SUBTYPES");
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handleDeleteAssociated(type, id, subTypes, bundle);
			} else if ("com.renmenix.findery.action.API.POST".equals(action)) {
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				long id = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handlePost(type, id, bundle);
			} else if ("com.renmenix.findery.action.API.NEXT".equals(action)) {
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleNext(nextId);
			} else if ("com.renmenix.findery.action.API.DELETE".equals(action)) {
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handleDelete(type, bundle);
			} else if ("om.renmenix.findery.action.NOTE.UPDATE".equals(action)) {
				long noteId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handleUpdateNote(noteId, bundle);
			} else if ("om.renmenix.findery.action.COMMENT.UPDATE".equals(action)) {
				long commentId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				handleUpdateComment(commentId, bundle);
			} else if ("com.renmenix.findery.action.RESET_PASSWORD".equals(action)) {
				String email = intent.getStringExtra("com.renmenix.findery.extras.API.RESET_PASSWORD_EMAIL");
				handlePasswordResetRequest(email);
			} else if ("com.renmenix.findery.action.SUGGESTED.TAGS".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM");
				handleSuggestedTags(query);
			} else if ("com.renmenix.findery.action.SUGGESTED.NOTEMAPS".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM");
				handleSuggestedNotemaps(query);
			} else if ("com.renmenix.findery.action.SUGGESTED.RECIPIENTS".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM");
				handleSuggestedRecipients(query);
				
			} else if ("com.renmenix.findery.action.AUTHOR_INFO".equals(action)) {
				// The author lookup is skipped entirely when no user name extra is present.
				if (intent.hasExtra("com.renmenix.findery.extras.API.general.USER_NAME")) {
					String authorName = intent.getStringExtra("com.renmenix.findery.extras.API.general.USER_NAME");
					handleAuthorInfo(authorName);
				}
				
			} else if ("com.renmenix.findery.action.API.TAG_NOTES".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				Bundle bundle = intent.getBundleExtra("com.renmenix.findery.extras.API.general.BUNDLE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleTagNotes(types, bundle, nextId);
			} else if ("com.renmenix.findery.action.SUGGESTED.VENUES".equals(action)) {
				LatLng location = intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LAT_LNG");
				String query = intent.getStringExtra("com.renmenix.findery.extras.SUGGESTED_TAGS.TERM");
				handleSuggestedVenues(location, query);
				
			} else if ("com.renmenix.findery.action.FEATURED_USERS".equals(action)) {
				handleFeaturedUsers();
			} else if ("com.renmenix.findery.action.SEARCH_USERS".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.SEARCH_USER_QUERY");
				handleSearchUsers(query);
			} else if ("com.renmenix.findery.action.GET_SOCIAL_ACCOUNTS".equals(action)) {
				// Unlike the long API_ID reads elsewhere, the social-account actions read API_ID
				// as a String. A long stored under that key yields null here.
				String userId = intent.getStringExtra("com.renmenix.findery.extras.API.general.API_ID");
				handleGetSocialAccounts(userId);
			} else if ("com.renmenix.findery.action.CONNECT_SOCIAL_ACCOUNT".equals(action)) {
				String userId = intent.getStringExtra("com.renmenix.findery.extras.API.general.API_ID");
				String identifier = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.ID");
				String screenName = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.NAME");
				String token = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TOKEN");
				String socialType = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE");
				handleConnectSocialAccount(userId, identifier, screenName, token, socialType);
			} else if ("com.renmenix.findery.action.DISCONNECT_SOCIAL_ACCOUNT".equals(action)) {
				String userId = intent.getStringExtra("com.renmenix.findery.extras.API.general.API_ID");
				String socialType = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE");
				handleDisconnectSocialAccount(userId, socialType);
			} else if ("com.renmenix.findery.action.GET_SOCIAL_FRIENDS".equals(action)) {
				String userId = intent.getStringExtra("com.renmenix.findery.extras.API.general.API_ID");
				String socialType = intent.getStringExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.TYPE");
				handleGetSocialFriends(userId, socialType);
			} else if ("com.renmenix.findery.action.GET_FRIENDS_ADDRESSBOOK".equals(action)) {
				ArrayList<String> lstEmails = intent.getStringArrayListExtra("com.renmenix.findery.extras.CONNECT.SOCIAL.ADDRESSBOOK_EMAILS");
				handleGetFriendsByAddressBook(lstEmails);
			} else if ("com.renmenix.findery.action.NOTE.TRANSLATE".equals(action)) {
				long noteId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				handleTranslateNote(noteId);
			} else if ("com.renmenix.findery.action.NAME_PLACE".equals(action)) {
				LatLng location = intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LAT_LNG");
				String name = intent.getStringExtra("com.renmenix.findery.extras.PLACE_NAME");
				handleNamePlace(name, location);
			}
		}
		// START_STICKY asks the system to restart the service after it is killed, and such a
		// restart can deliver a null intent. That is why the dispatch below is guarded.
		return Service.START_STICKY;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. Clients drive it only through started intents.
        return null;
    }
	
	// Queues one request of the given type, continuing from the given next id
	private interface IEnqueueRepeatable {
		public void enqueue(int type, UUID nextId);
	}

	private Looper mLooper;
	private ClientHandler mHandler;
	/**
	 * mCurrentLocation has package visibility and is null until the first location update.
	 */
	CurrentLocation mCurrentLocation;
	
	private void makeHandler() {
		// A single background-priority thread means every handler request runs off the main
		// thread, one at a time, in the order it was posted.
		HandlerThread thread = new HandlerThread
				("ApiService.Thread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();
		// mHandler is only assigned here, so the handle* methods and the location callbacks need
		// makeHandler to have run first.
		mHandler = new ClientHandler(mLooper);
	}
	
	/**
	 * The same mReceiver instance must be passed to unregister, or the local broadcast manager
	 * keeps a reference to it.
	 */
	private void register() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renmenix.findery.event.location.CONNECTED");
		intentFilter.addAction("com.renmenix.findery.event.USER_IN_MOTION");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mReceiver, intentFilter);
	}
	
	private void unregister() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	private void updateCurrentLocation(LatLng location) {
		// The location tracker is created lazily on the first update and then reused, so later
		// updates go to the same state.
		if (mCurrentLocation == null) {
			mCurrentLocation = new CurrentLocation();
		}
		// The tracker decides when the callback fires. When it does, the derived bounds are
		// forwarded to the handler thread.
		mCurrentLocation.update(location, new Function<LatLngBounds, Void>() {
			@Override
			public Void apply(LatLngBounds bounds) {
				mHandler.updateUserLocation(bounds);
				return null;
			}
		});
	}
	
	private void updateLocation(LatLng location) {
		// The tracker is updated before the weather request is queued.
		updateCurrentLocation(location);
		// A null request id marks this weather lookup as internal, not tied to a caller's
		// REQUEST_ID.
		mHandler.weather(location, null);
	}
	
	private void handleNearby(int[] types, UUID nextId, final LatLng currLoc) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.nearby(type, nextId, currLoc);
			}
		});
	}
	
	private void handleTagNotes(int[] types, Bundle bundle, final UUID nextId) {
		final long fTagApiId =
			bundle.getLong("com.renmenix.findery.bundle.arg.tag");
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				// Every queued request for this batch carries the same tag id.
				mHandler.tagNotes(type, nextId, fTagApiId);
			}
		});
	}
	
	private void handleNotable(int[] types, final UUID nextId) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.notable(type, nextId);
			}
		});
	}
	
	private void handleFollowed(final long fUserApiId,
			int[] types, final UUID nextId) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.followed(fUserApiId, type, nextId);
			}
		});
	}
	
	private void handleMapNotes(LatLngBounds bounds, int limit) {
		mHandler.mapNotes(bounds, limit);
		// The point layer is always requested with a fixed count of 100, whatever limit the caller
		// passed. Only mapNotes honours the limit.
		mHandler.notePoints(bounds,
				100);
	}
	
	private void handleMapNotes(LatLng location, int limit) {
		mHandler.mapNotes(location, limit);
		// This mirrors the bounds overload: notes use the caller's limit and points use the fixed
		// 100.
		mHandler.notePoints(location,
				100);
	}
	
	private void handleLocation(int[] types, Bundle bundle) {
		// One location request is posted per type, in array order. The types array must be
		// non-null.
		for (int type: types) {
			mHandler.location(type, bundle);
		}
	}
	
	private void handleFull(int type, long apiId, String pathPrefix, UUID nextId) {
		// A positive API id takes precedence over the path prefix. With an id of 0, the extra's
		// default, the prefix is used instead, and only for types 0 and 1. Other types are dropped
		// without a log.
		if (apiId > 0) {
			mHandler.full(type, apiId, nextId);
		} else if (!TextUtils.isEmpty(pathPrefix)) {
			if (type == 1 || type == 0) {
				mHandler.full(type, pathPrefix, nextId);
			}
		} else {
			// This is reached only when the id is not positive and the prefix is null or empty.
			Timber.w("receive details request with invalid params");
		}
	}
	
	private void handleAll(int[] types, final Bundle bundle, final UUID nextId) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.all(type, bundle, nextId);
			}
		});
	}
}
