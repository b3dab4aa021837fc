/*
 * Runs as a started Android service that turns intents with action strings into calls on a REST
 * client, stores the results in local repositories and reports outcomes through in-process
 * broadcasts. onStartCommand checks the extras and hands each request to ClientHandler, which
 * packs it into a Bundle message handled in arrival order on one background HandlerThread. Many
 * request kinds are chosen from static maps keyed by integer type codes, which ClientHandler fills
 * when it is built. Paged results are tracked by UUID request ids: handlers store the client's
 * continuation in CONTINUATIONS, a NEXT intent resumes it, and MULTI_REQUEST_CONTINUATIONS lets
 * one id fan out to several sub-requests.
 */
package com.renmenix.findery.service;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.SocialAccountFriend;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.api.VenueObject;
import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.AvatarReference;
import com.renmenix.findery.api.data.BlogFeature;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.CurrentUserAuthorsDataReference;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Destinations;
import com.renmenix.findery.api.data.ExternalMedia;
import com.renmenix.findery.api.data.Flag;
import com.renmenix.findery.api.data.GreyKnoteImage;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.NotePoint;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.data.Tag;
import com.renmenix.findery.api.data.User;
import com.renmenix.findery.api.data.WeatherConditions;
import com.renmenix.findery.api.handlers.AddAuthorHandler;
import com.renmenix.findery.api.handlers.UserSettingsHandler;
import com.renmenix.findery.api.json.DataBuilder;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.authentication.AccountManagement;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.SearchTypes;
import com.renmenix.findery.data.associations.UserCommentsRelationshipsTable;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.primary.AuthenticationTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.BlogFeaturesTable;
import com.renmenix.findery.data.primary.CommentsTable;
import com.renmenix.findery.data.primary.DestinationsTable;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NewsTable;
import com.renmenix.findery.data.primary.NotePointsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.primary.TagsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.BlogFeaturesRepository;
import com.renmenix.findery.data.repositories.CommentsRepository;
import com.renmenix.findery.data.repositories.DestinationsRepository;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.NewsRepository;
import com.renmenix.findery.data.repositories.NotePointsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.TagsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserCommentsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import com.renmenix.findery.notifications.NotificationsService;
import com.renmenix.findery.ui.FeaturedUser;
import com.renmenix.findery.ui.RecipientItem;
import com.renmenix.findery.ui.SearchUser;
import com.renmenix.findery.ui.SocialAccount;
import com.renmenix.findery.utils.ExifUtils;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.ToastUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Lifecycle order matters: onCreate builds the handler thread before it registers the receiver,
 * because the receiver and every handle method below post to mHandler and would fail on a null
 * handler.
 */
public class ApiService extends Service {
	/**
	 * Same value as the default LIMIT extra that onStartCommand reads for map-note intents.
	 */
	private static final int DEFAULT_MAP_NOTES_LIMIT = 10;
	/**
	 * Same value as the note-point limit that handleMapNotes passes as a literal.
	 */
	private static final int DEFAULT_MAP_NOTE_POINTS_LIMIT = 100;
	private static final int MOTION_CONFIDENCE_LEVEL = 60;

    /**
     * Interface used by {@link com.renmenix.findery.service.ApiService.ClientHandler}
     * to handle API request from message bus.
     *
     * @see com.renmenix.findery.service.ApiService.ClientHandler#handleMessage(android.os.Message)
     * @see com.renmenix.findery.service.ApiService#ALL
     * @see com.renmenix.findery.service.ApiService#DETAILS
     * @see com.renmenix.findery.service.ApiService#LOCATION
     * @see com.renmenix.findery.service.ApiService#NEARBY
     * @see com.renmenix.findery.service.ApiService#NOTABLE
     * @see com.renmenix.findery.service.ApiService#FOLLOWED
     * @see com.renmenix.findery.service.ApiService#TAG_NOTES
     */
    private interface IRequest {
        /**
         * apiId and extras come from the api_id and extras keys of the message Bundle, through
         * handleRequestFromCollection or the association lookups; a missing key arrives as 0 or
         * null, so implementations must tolerate both or require the sender to set them.
         */
        public void execute(FinderyApiClient client, long apiId, Bundle extras);
    }

    /**
     * Callback for overMultipleRepeatableRequests. It is called once per request code with a new
     * sub-request id, and the message it enqueues must carry that id as its request_id so paging
     * for that sub-request can be resumed later.
     */
    private interface IEnqueueRepeatable {
        void enqueue(int type, UUID nextId);
    }
	/**
	 * Two-level dispatch: the outer key is the parent object type and the inner key is the
	 * subtype. The static block below links outer keys 8 and 0 to the inner maps, and
	 * initRequestHandlers fills the inner maps.
	 */
	private static final Map<Integer, Map<Integer, IRequest>> POSTS_ASSOCIATED
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> POSTS_ASSOCIATED_AUTHORS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> POSTS_ASSOCIATED_NOTEMAPS
		= Maps.newHashMap();
	/**
	 * Same two-level layout as POSTS_ASSOCIATED, read by lookupDeleteAssociatedRequest for
	 * DELETE.ASSOCIATED intents.
	 */
	private static final Map<Integer, Map<Integer, IRequest>> DELETES_ASSOCIATED
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES_ASSOCIATED_AUTHORS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES_ASSOCIATED_NOTEMAPS
		= Maps.newHashMap();
	/**
	 * Single-level tables chosen by the type extra of POST and DELETE intents. They stay empty
	 * until initRequestHandlers runs in the ClientHandler constructor.
	 */
	private static final Map<Integer, IRequest> POSTS = Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES = Maps.newHashMap();
	/**
	 * Read by lookupAssociationRequest. The static block links keys 1, 0, 8 and 18 to the note,
	 * notemap, author and destination inner maps, so an ASSOCIATED message with any other type
	 * finds nothing and is logged.
	 */
	private static final Map<Integer, Map<Integer, IRequest>> ASSOCIATIONS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> ASSOCIATIONS_NOTES
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> ASSOCIATIONS_NOTEMAPS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> ASSOCIATIONS_AUTHORS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> ASSOCIATIONS_DESTINATIONS
		= Maps.newHashMap();
	/**
	 * Keyed by the type of FULL intents. Key 6 also serves weather, which ClientHandler.weather
	 * sends through the same details route.
	 */
	private static final Map<Integer, IRequest> DETAILS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> ALL
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> LOCATION
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> NEARBY
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> NOTABLE
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> FOLLOWED
		= Maps.newHashMap();
	/**
	 * Holds RepeatableRequest values instead of IRequest, because handleNews runs them through the
	 * overload that takes the request id directly rather than reading it from extras.
	 */
	private static final Map<Integer, ClientHandler.RepeatableRequest> NEWS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> SEARCH
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> TAG_NOTES
		= Maps.newHashMap();
	/**
	 * Maps a paged request's id to the client continuation that fetches its next page.
	 * RepeatableDataHandler.finish writes it, ClientHandler.handleNext runs it and nextMissing
	 * removes it. Being static, it is shared by every instance of this service.
	 */
	private static final ConcurrentHashMap<UUID, Interpreter.DataContinuation> CONTINUATIONS
		= new ConcurrentHashMap<UUID, Interpreter.DataContinuation>();
	
	/**
	 * Maps a caller's request id to the sub-request ids made for it, so one NEXT intent for the
	 * parent id advances every sub-request (see handleNext). Entries are never removed as a whole;
	 * only sub-ids are pruned from the lists.
	 */
	private ConcurrentMap<UUID, Iterable<UUID>> MULTI_REQUEST_CONTINUATIONS
		= new ConcurrentHashMap<UUID, Iterable<UUID>>();
	
    /**
     * Created in onCreate by makeHandler; every handle method and the receiver post to it, so none
     * of them may run before onCreate.
     */
    private ClientHandler mHandler;
    /**
     * Looper of the background thread; onDestroy quits it, which stops that thread and drops
     * messages still queued.
     */
    private Looper mLooper;
	/**
	 * Null until the first location-connected broadcast reaches updateCurrentLocation;
	 * onStartCommand and the receiver both check for null before using it.
	 */
	CurrentLocation mCurrentLocation;
    
    /**
     * Creates one random sub-id per request code, enqueues each through the callback, then records
     * the list of sub-ids under nextId. ConcurrentHashMap rejects a null key, so nextId must not
     * be null. Example: codes {1, 0} give two sub-ids, and a later NEXT for nextId sends next()
     * for both.
     */
    private void overMultipleRepeatableRequests(final UUID nextId, Iterable<Integer> requestCodes,
    		IEnqueueRepeatable enqueue) {
    	List<UUID> nextIds = Lists.newArrayList();
    	UUID subNextId;
    	// Duplicate codes each get their own sub-id and their own enqueued request; the list keeps
    	// them in input order.
    	for(int requestCode : requestCodes) {
    		subNextId = UUID.randomUUID();
    		nextIds.add(subNextId);
    		enqueue.enqueue(requestCode, subNextId);
    	}
    	// Written after the messages are enqueued; it replaces any earlier list stored under the
    	// same nextId, so a repeated request id forgets the older sub-ids.
    	MULTI_REQUEST_CONTINUATIONS.put(nextId, nextIds);
    }
    
    /**
     * Same as the Iterable overload, for int arrays taken straight from intent extras;
     * requestCodes must not be null, since the loop dereferences it.
     */
    private void overMultipleRepeatableRequests(final UUID nextId, int[] requestCodes,
    		IEnqueueRepeatable enqueue) {
    	List<UUID> nextIds = Lists.newArrayList();
    	UUID subNextId;
    	for(int requestCode : requestCodes) {
    		subNextId = UUID.randomUUID();
    		nextIds.add(subNextId);
    		enqueue.enqueue(requestCode, subNextId);
    	}
    	MULTI_REQUEST_CONTINUATIONS.put(nextId, nextIds);
    }
    
    // drops the given sub-request id from every multi-request it belongs to
    private void maybeClearSubRequest(final UUID nextId) {
    	// Matches only entries equal to the finished sub-id; null entries never match.
    	Predicate<UUID> match = new Predicate<UUID>() {
    		@Override
    		public boolean apply(UUID input) {
    			return input != null && input.equals(nextId);
    		}
    	};
    	// Every parent list is scanned, because the parent of a sub-id is not recorded. The lists
    	// come from Lists.newArrayList, which supports removal; a parent whose list becomes empty
    	// keeps its key with an empty list.
    	for(UUID k : MULTI_REQUEST_CONTINUATIONS.keySet()) {
    		Iterables.removeIf(MULTI_REQUEST_CONTINUATIONS.get(k), match);
    	}
    }
    
    static {
    	// Links outer type codes to inner maps only; the inner maps hold no handlers until a
    	// ClientHandler runs initRequestHandlers, so lookups before onCreate find an empty subtype
    	// table.
    	ASSOCIATIONS.put(1, ASSOCIATIONS_NOTES);
    	ASSOCIATIONS.put(0, ASSOCIATIONS_NOTEMAPS);
    	ASSOCIATIONS.put(8, ASSOCIATIONS_AUTHORS);
    	ASSOCIATIONS.put(18,
    			ASSOCIATIONS_DESTINATIONS);
    	
    	POSTS_ASSOCIATED.put(8,
    			POSTS_ASSOCIATED_AUTHORS);
    	POSTS_ASSOCIATED.put(0,
    			POSTS_ASSOCIATED_NOTEMAPS);
    	
    	DELETES_ASSOCIATED.put(8,
    			DELETES_ASSOCIATED_AUTHORS);
    	DELETES_ASSOCIATED.put(0,
    			DELETES_ASSOCIATED_NOTEMAPS);
    }
	
	
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d(String.format("starting service"));
        // The handler must exist before register(), since a location broadcast arriving right
        // after registration calls mHandler, and before startNotificationService so nothing here
        // depends on the other service being ready.
        makeHandler();
        register();
        startNotificationService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d(String.format("stopping service"));
        // Unregistering first stops the receiver from posting to a handler whose looper is about
        // to quit.
        unregister();
        // Looper.quit discards messages still waiting in the queue, so requests enqueued but not
        // yet handled are lost when the service stops.
        mLooper.quit();
    }
    
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
    	// Only logs; no caches or repositories are released here.
    	Timber.w("asked to trim memory by " + level);
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	Timber.w("warned of low memory conditions");
    }

    /**
     * Handles the two local broadcasts registered in register(): a location connection updates the
     * stored location and requests weather, and a motion event is passed to mCurrentLocation.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
    			updateLocation((LatLng) intent.getParcelableExtra(
    					"com.renmenix.findery.extra.general.LOCATION"));
            } else if(null != mCurrentLocation
            		&& "com.renmenix.findery.event.USER_IN_MOTION".equals(act)) {
            	// Motion events that arrive before any location are dropped by the null check
            	// above, since only updateCurrentLocation creates mCurrentLocation. Missing extras
            	// default to confidence 0 and type 4.
            	mCurrentLocation.motion(intent.getIntExtra(
            			"com.renmenix.findery.extra.USER_IN_MOTION.CONFIDENCE", 0),
            			intent.getIntExtra(
            			"com.renmenix.findery.extra.USER_IN_MOTION.TYPE",
            			4));
            }
        }
    };
	
	/**
	 * Routes on the action string to the matching handle method, which only checks arguments and
	 * enqueues a message; no network or database work runs on the calling thread. Unknown actions
	 * fall through and do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has nothing to route, so only the return below runs.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.renmenix.findery.action.API.NEARBY".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				LatLng currLoc = intent.getParcelableExtra("com.renmenix.findery.extras.API.general.LOCATION");
				// Without a location extra the last known location is used; if none is known
				// either, currLoc stays null and ClientHandler.nearby drops every sub-request with
				// a warning.
				if (currLoc == null && mCurrentLocation != null) {
					currLoc = mCurrentLocation.location();
				}
				handleNearby(types, nextId, currLoc);
			} else if ("com.renmenix.findery.action.API.NOTABLE".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleNotable(types, nextId);
			} else if ("com.renmenix.findery.action.API.FOLLOWED".equals(action)) {
				int[] types = intent.getIntArrayExtra("com.renmenix.findery.extras.API.general.TYPE");
				long userApiId = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", -1);
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleFollowed(userApiId, types, nextId);
			} else if ("com.renmenix.findery.action.API.MAP_NOTES".equals(action)) {
				// Bounds take precedence over a location; with neither extra the action does
				// nothing. The limit defaults to 10 when absent.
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
				// Bundle.getLong returns 0 when the key is missing, which is passed on as the
				// notemap id unchecked.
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
				// Type defaults to -1 and API_ID to 0; handleFull treats a non-positive id as
				// absent and then needs a non-empty path prefix.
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
				// The defaults -1 and 0 are rejected by handleAssociated with a warning.
				int type = intent.getIntExtra("com.renmenix.findery.extras.API.general.TYPE", -1);
				long id = intent.getLongExtra("com.renmenix.findery.extras.API.general.API_ID", 0);
				int[] subTypes = intent.getIntArrayExtra("com.renmenix.findery.extras.API.associated.SUBTYPES");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				handleAssociated(type, id, subTypes, nextId);
				
			} else if ("com.renmenix.findery.action.AUTH.SIGN_UP".equals(action)) {
				UserUpdate userUpdate = (UserUpdate) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.USER_UPDATE_DATA");
				// Only decides which tracking event handleSignUp records after the user is
				// created.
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
				int mode = intent.getIntExtra("com.renmenix.findery.extras.AUTH.google.MODE", 0);
				handleCheckGoogle(id, email, token, mode);
			} else if ("com.renmenix.findery.action.API.NEWS".equals(action)) {
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				// Defaults to 1, the only key registered in NEWS; any other category is logged as
				// unhandled.
				int newsCategory = intent.getIntExtra("com.renmenix.findery.extras.API.news.CATEGORY", 1);
				handleNews(newsCategory, nextId);
			} else if ("com.renmenix.findery.action.API.SEARCH".equals(action)) {
				String query = intent.getStringExtra("com.renmenix.findery.extras.API.search.QUERY");
				String who = intent.getStringExtra("com.renmenix.findery.extras.API.search.WHO");
				LatLngBounds bounds = intent.getParcelableExtra("com.renmenix.findery.extras.API.search.BOUNDS");
				UUID nextId = (UUID) intent.getSerializableExtra("com.renmenix.findery.extras.API.general.NEXT_ID");
				// who and bounds may be null; they are copied unchanged into every search
				// sub-request.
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
				// Without the USER_NAME extra the action is ignored and nothing is broadcast.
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
				// This action reads API_ID as a String, unlike the long read by the other actions;
				// the value is passed on as is.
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
		// START_STICKY asks the system to recreate the service after it is killed, which is why a
		// null intent must be tolerated above.
		return Service.START_STICKY;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	/**
	 * One background-priority thread handles every ClientHandler message, so handleMessage never
	 * blocks the main thread and messages are taken in the order they were sent.
	 */
	private void makeHandler() {
		HandlerThread thread = new HandlerThread
				("ApiService.Thread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();
		// The ClientHandler constructor also fills the static dispatch maps and opens all
		// repositories, so those are ready as soon as this returns.
		mHandler = new ClientHandler(mLooper);
	}
	
	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this process.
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
	
	/**
	 * Creates the location holder lazily; the callback forwards the bounds that CurrentLocation
	 * hands it to the user-location upload message.
	 */
	private void updateCurrentLocation(LatLng location) {
		if (mCurrentLocation == null) {
			mCurrentLocation = new CurrentLocation();
		}
		mCurrentLocation.update(location, new Function<LatLngBounds, Void>() {
			@Override
			public Void apply(LatLngBounds bounds) {
				mHandler.updateUserLocation(bounds);
				return null;
			}
		});
	}
	
	private void updateLocation(LatLng location) {
		updateCurrentLocation(location);
		// Weather goes out with a null request id, so the resulting weather broadcast carries no
		// REQUEST_ID extra for these location-driven updates.
		mHandler.weather(location, null);
	}
	
	/**
	 * One NEARBY message per type, each with its own sub-id under nextId; currLoc may be null, in
	 * which case ClientHandler.nearby drops each message.
	 */
	private void handleNearby(int[] types, UUID nextId, final LatLng currLoc) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.nearby(type, nextId, currLoc);
			}
		});
	}
	
	/**
	 * bundle must not be null; a missing tag key gives tag id 0, which TagNotes still looks up.
	 */
	private void handleTagNotes(int[] types, Bundle bundle, final UUID nextId) {
		final long fTagApiId =
			bundle.getLong("com.renmenix.findery.bundle.arg.tag");
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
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
	
	/**
	 * The user id defaults to -1 in onStartCommand and is passed through unchecked to the followed
	 * requests.
	 */
	private void handleFollowed(final long fUserApiId,
			int[] types, final UUID nextId) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.followed(fUserApiId, type, nextId);
			}
		});
	}
	
	/**
	 * Sends two independent messages: notes limited by the caller's limit, and note points through
	 * the ALL table with a fixed limit of 100.
	 */
	private void handleMapNotes(LatLngBounds bounds, int limit) {
		mHandler.mapNotes(bounds, limit);
		mHandler.notePoints(bounds,
				100);
	}
	
	private void handleMapNotes(LatLng location, int limit) {
		mHandler.mapNotes(location, limit);
		mHandler.notePoints(location,
				100);
	}
	
	/**
	 * No request ids are created here: each LOCATION message carries the caller's bundle as
	 * extras, so a handler gets a request id only if that bundle already holds request_id.
	 */
	private void handleLocation(int[] types, Bundle bundle) {
		for (int type: types) {
			mHandler.location(type, bundle);
		}
	}
	
	/**
	 * Uses the id route when apiId is positive; otherwise the path-prefix route, which is only
	 * used for type 1 (NoteDetails) and type 0 (NotemapDetails). A prefix with any other type is
	 * dropped without a log; only the case with neither argument is logged.
	 */
	private void handleFull(int type, long apiId, String pathPrefix, UUID nextId) {
		if (apiId > 0) {
			mHandler.full(type, apiId, nextId);
		} else if (!TextUtils.isEmpty(pathPrefix)) {
			if (type == 1 || type == 0) {
				mHandler.full(type, pathPrefix, nextId);
			}
		} else {
			Timber.w("receive details request with invalid params");
		}
	}
	
	/**
	 * One ALL message per type, each built by ClientHandler.all with its own sub-id.
	 */
	private void handleAll(int[] types, final Bundle bundle, final UUID nextId) {
		overMultipleRepeatableRequests(nextId, types, new IEnqueueRepeatable() {
			@Override
			public void enqueue(int type, UUID nextId) {
				mHandler.all(type, bundle, nextId);
			}
		});
	}

    /**
     * Rejects the intent defaults (type -1, id 0) before fanning out one ASSOCIATED message per
     * subtype, all registered as sub-requests of nextId.
     */
    private void handleAssociated(int type, long apiId, final int[] subTypes, UUID nextId) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        overMultipleRepeatableRequests(nextId, subTypes, new IEnqueueRepeatable() {
            @Override
            public void enqueue(int subType, UUID subNextId) {
                mHandler.associated(type, apiId, subType, subNextId);
            }
        });
    }


    private void handleLocationWeather(LatLng location, String requestId) {
        mHandler.weather(location, requestId);
    }

    private void handleSignUp(UserUpdate data, boolean fromLaunch) {
        mHandler.signUp(data, fromLaunch);
    }

    private void handlePasswordResetRequest(String email) {
        mHandler.resetPassword(email);
    }

    private void handleUpdateProfile(long apiId, UserUpdate info) {
        mHandler.profileUpdate(apiId, info);
    }


    private void handleCreateNotemap(String title, String description) {
        mHandler.createNotemap(title, description);
    }

    private void handleUpdateNotemap(long id, String title, String description) {
        mHandler.updateNotemap(id, title, description);
    }

    private void handleUpdateComment(long apiId, Bundle params) {
        mHandler.updateComment(apiId, params);
    }

    private void handleUpdateNote(long apiId, Bundle params) {
        mHandler.updateNote(apiId, params);
    }

    private void handleUpdateNoteNotemaps(long apiId, HashMap<Long, Boolean> notemaps) {
        mHandler.updateNoteNotemaps(apiId, notemaps);
    }


    private void handleUpdatePrefs(PrefsUpdate data) {
        mHandler.prefsUpdate(data);
    }


    private void handleApiSignOut() {
        mHandler.apiSignOut();
    }

    private void handleSignOut() {
        mHandler.signOut();
    }

    /**
     * An empty or null user or password is dropped with a warning; no failure broadcast is sent.
     */
    private void handleSignIn(String credential, String password) {
        if (TextUtils.isEmpty(credential) || TextUtils.isEmpty(password)) {
            Timber.w("Received sign in request without valid user or password, discarding");

            return;
        }

        mHandler.signIn(credential, password);
    }

    /**
     * id, email and token must all be non-empty; the first empty one is logged and the request
     * dropped without any broadcast.
     */
    private void handleAuthFacebook(String id, String email, String token) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Facebook auth request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Facebook auth request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Facebook auth request without valid token, discarding");

            return;
        }

        mHandler.authFacebook(id, email, token);
    }

    /**
     * Same checks as handleAuthFacebook; mode is carried along and later decides whether a found
     * user is signed in at once.
     */
    private void handleCheckFacebook(String id, String email, String token, int mode) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Facebook status request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Facebook status request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Facebook status request without valid token, discarding");

            return;
        }

        mHandler.checkFacebook(id, email, token, mode);
    }

    private void handleAuthGoogle(String id, String email, String token) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Google auth request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Google auth request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Google auth request without valid token, discarding");

            return;
        }

        mHandler.authGoogle(id, email, token);
    }

    private void handleCheckGoogle(String id, String email, String token, int mode) {
        if (TextUtils.isEmpty(id)) {
            Timber.w("Received Google status request without valid id, discarding");

            return;
        }

        if (TextUtils.isEmpty(email)) {
            Timber.w("Received Google status request without valid email, discarding");

            return;
        }

        if (TextUtils.isEmpty(token)) {
            Timber.w("Received Google status request without valid token, discarding");

            return;
        }

        mHandler.checkGoogle(id, email, token, mode);
    }

    /**
     * One POST_ASSOCIATED message per subtype; subTypes must not be null. Unlike the association
     * fetches, no request ids are made.
     */
    private void handlePostAssociated(int type, long apiId, int[] subTypes) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        for (int subType : subTypes) {
            mHandler.postAssociated(type, apiId, subType);
        }
    }

    /**
     * Same checks as handlePostAssociated; the same params bundle is passed with every subtype.
     */
    private void handleDeleteAssociated(int type, long apiId, int[] subTypes, Bundle params) {
        if (-1 == type || 0 == apiId) {
            Timber.w(String.format("missing a valid type or api id (type=%s; apiId=%s)", type, apiId));

            return;
        }

        for (int subType : subTypes) {
            mHandler.deleteAssociated(type, apiId, subType, params);
        }
    }

    /**
     * Only the type is checked; the bundle is passed on as is and read by the chosen delete
     * handler.
     */
    private void handleDelete(int type, Bundle params) {
        if (-1 == type) {
            Timber.w(String.format("missing a valid type (type=%s)", type));

            return;
        }

        mHandler.delete(type, params);
    }

    private void handlePost(int type, long apiId, Bundle params) {
        if (-1 == type) {
            Timber.w(String.format("missing a valid type (type=%s)", type));

            return;
        }

        mHandler.post(type, apiId, params);
    }

    /**
     * A parent id registered by overMultipleRepeatableRequests advances all of its sub-requests;
     * any other id is treated as a single request. An id with no stored continuation is ignored
     * later in ClientHandler.handleNext.
     */
    private void handleNext(UUID nextId) {
        if (null != nextId) {
            if (MULTI_REQUEST_CONTINUATIONS.containsKey(nextId)) {
                Timber.d(String.format("enqueuing sub next requests (nextId=%s)", nextId));

                Iterable<UUID> subNexts = MULTI_REQUEST_CONTINUATIONS.get(nextId);

                // Sub-ids that maybeClearSubRequest removed after their last page are no longer in
                // this list, so only live sub-requests are advanced.
                for (UUID subNext: subNexts) {
                    mHandler.next(subNext);
                }
            } else {
                Timber.d(String.format("enqueuing next request (nextId=%s)", nextId));

                mHandler.next(nextId);
            }
        } else {
            Timber.e("Received ACTION_NEXT w/o id");
        }
    }

    private void handleAuthSync(Parcelable[] accounts){
        mHandler.authSync(accounts);
    }

    private void handleNews(int category, UUID nextId) {
        mHandler.news(category, nextId);
    }

    /**
     * Fans out one search per value of SearchTypes.TYPES; each value is looked up as a key of the
     * SEARCH table, and values without an entry are logged there.
     */
    private void handleSearch(final String query, final String who, UUID nextId, final LatLngBounds bounds) {
        overMultipleRepeatableRequests(nextId, SearchTypes.TYPES.values(), new IEnqueueRepeatable() {
            @Override
            public void enqueue(int type, UUID nextId) {
                mHandler.search(query, who, bounds, type, nextId);
            }
        });
    }

    private void handleSuggestedTags(String userId) {
        mHandler.getSuggestedTags(userId);
    }

    private void handleSuggestedNotemaps(String pathPrefix) {
        mHandler.getSuggestedNotemaps(pathPrefix);
    }

    private void handleSuggestedRecipients(String pathPrefix) {
        mHandler.getSuggestedRecipients(pathPrefix);
    }

    private void handleSuggestedVenues(LatLng location, String placeName) {
        mHandler.getSuggestedVenues(location, placeName);
    }

    private void handleAuthorInfo(String username) {
        if (null != username) {
            mHandler.authorInfo(username);
        }
    }

    private void handleFeaturedUsers() {
        mHandler.getFeaturedUsers();
    }

    private void handleGetSocialAccounts(String username) {
        mHandler.getSocialAccounts(username);
    }

    private void handleConnectSocialAccount(String username, String token, String userId, String accountName, String service) {
        mHandler.connectSocialAccount(username, token, userId, accountName, service);
    }

    private void handleDisconnectSocialAccount(String username, String service) {
        mHandler.disconnectSocialAccount(username, service);
    }

    private void handleGetSocialFriends(String username, String service) {
        mHandler.getSocialFriends(username, service);
    }

    private void handleGetFriendsByAddressBook(ArrayList<String> emails) {
        mHandler.getFriendsByAddressBook(emails);
    }

    private void handleTranslateNote(long noteApiId) {
        mHandler.translateNote(noteApiId);
    }

    private void handleNamePlace(String name, LatLng location) {
        mHandler.namePlace(name, location);
    }

    private void handleSearchUsers(String query) {
        mHandler.searchUsers(query);
    }


    /**
     * Copies each weather field into extras. REQUEST_ID is added only when the request carried
     * one, letting receivers tell their own request's answer apart from location-driven updates.
     */
    private void broadcastWeather(WeatherConditions conditions, String requestId) {
        Intent intent = new Intent("com.renmenix.findery.event.weather.UPDATED");

        intent.putExtra("com.renmenix.findery.extra.general.LATITUDE", conditions.getLatitude());
        intent.putExtra("com.renmenix.findery.extra.general.LONGITUDE", conditions.getLongitude());
        intent.putExtra("com.renmenix.findery.event.weather.TIMEZONE_NAME", conditions.getTimezone());
        intent.putExtra("com.renmenix.findery.event.weather.TIMEZONE_OFFSET", conditions.getTimezoneOffset());
        intent.putExtra("com.renmenix.findery.event.weather.LOCAL_TIME", conditions.getLocalTime());
        intent.putExtra("com.renmenix.findery.event.weather.SUMMARY", conditions.getSummary());
        intent.putExtra("com.renmenix.findery.event.weather.UNITS", conditions.getUnits());
        intent.putExtra("com.renmenix.findery.event.weather.TEMPERATURE", conditions.getTemperature());
        intent.putExtra("com.renmenix.findery.event.weather.ICON", conditions.getIcon());

        if (null != requestId) {
            intent.putExtra("com.renmenix.findery.event.weather.REQUEST_ID", requestId);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Receivers get the signed-in user's API id and the device account that sign-in looked up or
     * created.
     */
    private void broadcastUserChanged(long apiId, Account account) {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_CHANGED");

        intent.putExtra("com.renmenix.findery.event.USER_CHANGED.API_ID", apiId);
        intent.putExtra("com.renmenix.findery.event.USER_CHANGED.ACCOUNT", account);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserEmailChanged() {
        Intent intent = new Intent("com.renmenix.findery.event.USER_EMAIL_CHANGED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserChangeStarted() {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_CHANGE_STARTED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserProfileUpdated() {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_PROFILE_UPDATED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * errors is copied into an ArrayList because putStringArrayListExtra needs that type; the
     * collection must not be null.
     */
    private void broadcastUserChangeFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.USER.UPDATE.FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserDeleted(String name) {
        Intent intent = new Intent("com.renmenix.findery.event.account.USER_DELETED");

        intent.putExtra("com.renmenix.findery.event.USER_DELETED.USERNAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastRecentNewsRefreshCompleted() {
        Intent intent = new Intent("com.renmenix.findery.event.RECENT_NEWS_REFRESH_COMPLETED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent by RepeatableDataHandler.finish for pages after the first, so a caller that sent NEXT
     * learns that page has been handled.
     */
    private void broadcastNextCompleted(UUID id) {
        Intent intent = new Intent("com.renmenix.findery.event.next.COMPLETED");

        intent.putExtra("com.renmenix.findery.event.next.COMPLETED.ID", id);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The one-argument form sends no status code, so ERROR_CODE is left out.
     */
    private void broadcastConnectionError(String error) {
        broadcastConnectionError(error, 0);
    }

    /**
     * Empty messages and non-positive codes are left out, so receivers must check for each extra.
     * AddNoteDetails and AddNotemapDetails send only the code 404 with no message.
     */
    private void broadcastConnectionError(String error, int statusCode) {
        Intent intent = new Intent("com.renmenix.findery.event.CONNECTION_ERROR");

        if (!TextUtils.isEmpty(error)) {
            intent.putExtra("com.renmenix.findery.extra.general.ERROR_MESSAGE", error);
        }

        if (statusCode > 0) {
            intent.putExtra("com.renmenix.findery.extra.general.ERROR_CODE", statusCode);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Carries the stored object's id and a ready-made message; CreateNote sends it with the note
     * id after finish.
     */
    private void broadcastConnectionSuccess(long accountId, String message) {
        Intent intent = new Intent("com.renmenix.findery.event.CONNECTION_SUCCESS");

        intent.putExtra("com.renmenix.findery.extra.general.SUCCESS.ID", accountId);
        intent.putExtra("com.renmenix.findery.extra.general.SUCCESS.MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserSignInFailed() {
        Intent intent = new Intent("com.renmenix.findery.event.USER_SIGN_IN_FAILED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUserSignUpFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.USER_SIGN_UP_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Echoes the credentials and mode back so the receiver can continue the flow, plus the
     * username returned by the check.
     */
    private void broadcastCheckFacebookSuccess(String id, String email, String token, int mode, String name) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_SUCCESS");

        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.ID", id);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.EMAIL", email);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.TOKEN", token);
        intent.putExtra("com.renmenix.findery.extras.AUTH.facebook.MODE", mode);
        intent.putExtra("com.renmenix.findery.extras.API.general.USER_NAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckFacebookFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckFacebookNoSuchUser() {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_FACEBOOK_NO_SUCH_USER");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleSuccess(String id, String email, String token, int mode, String name) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_SUCCESS");

        intent.putExtra("com.renmenix.findery.extras.AUTH.google.ID", id);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.EMAIL", email);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.TOKEN", token);
        intent.putExtra("com.renmenix.findery.extras.AUTH.google.MODE", mode);
        intent.putExtra("com.renmenix.findery.extras.API.general.USER_NAME", name);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCheckGoogleNoSuchUser() {
        Intent intent = new Intent("com.renmenix.findery.event.AUTH_GOOGLE_NO_SUCH_USER");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAuthorApiId(long apiId) {
        Intent intent = new Intent("com.renmenix.findery.event.author_info.API_ID");

        intent.putExtra("com.renmenix.findery.extra.author_info.API_ID", apiId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastAuthorInvalidUsername() {
        Intent intent = new Intent("com.renmenix.findery.event.author.INVALID_USERNAME");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * One of two actions chosen by success; no extras are added.
     */
    private void broadcastPasswordReset(boolean success) {
        Intent intent = new Intent(success ? "com.renmenix.findery.event.PASSWORD_RESET_SUCCESS"
                : "com.renmenix.findery.event.PASSWORD_RESET_FAILED");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sent after a notemap is created or updated with its API id.
     */
    private void broadcastAddUpdateNotemap(long apiId) {
        Intent intent = new Intent("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP");

        intent.putExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP", apiId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The errors list goes under the same extra name that the success broadcast uses for the id,
     * so receivers tell them apart by action.
     */
    private void broadcastAddUpdateNotemapFailed(Collection<String> errors) {
        Intent intent = new Intent("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP_FAILED");

        intent.putStringArrayListExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP", new ArrayList<>(errors));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Two-step lookup in ASSOCIATIONS; returns null with a warning when the type or the subtype is
     * unknown. Example: type 1, subtype 5 finds NoteComments; type 1, subtype 9 logs the subtype
     * warning and returns null.
     */
    private IRequest lookupAssociationRequest(int type, int subType) {
        IRequest rv = null;

        if (ASSOCIATIONS.containsKey(type)) {
            Map<Integer, IRequest> methods = ASSOCIATIONS.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("associations do not contains specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate associations (type=%s)", type));
        }

        return rv;
    }

    /**
     * Same two-step lookup as lookupAssociationRequest, over POSTS_ASSOCIATED; null means nothing
     * is sent.
     */
    private IRequest lookupPostAssociatedRequest(int type, int subType) {
        IRequest rv = null;

        if (POSTS_ASSOCIATED.containsKey(type)) {
            Map<Integer, IRequest> methods = POSTS_ASSOCIATED.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("posts do not contain specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate posts (type=%s)", type));
        }

        return rv;
    }

    /**
     * Same two-step lookup, over DELETES_ASSOCIATED; null means nothing is sent.
     */
    private IRequest lookupDeleteAssociatedRequest(int type, int subType) {
        IRequest rv = null;

        if (DELETES_ASSOCIATED.containsKey(type)) {
            Map<Integer, IRequest> methods = DELETES_ASSOCIATED.get(type);

            if (methods.containsKey(subType)) {
                rv = methods.get(subType);
            } else {
                Timber.w(String.format("deletes do not contain specified subtype (type=%s; subtype=%s)", type, subType));
            }
        } else {
            Timber.w(String.format("Could not locate deletes (type=%s)", type));
        }

        return rv;
    }

    /**
     * Started from onCreate, so the notification service is started whenever this service is
     * created.
     */
    private void startNotificationService() {
        startService(new Intent(this, NotificationsService.class));
    }

    /**
     * Handler for processing the request {@link android.os.Message}s sent to
     * {@link com.renmenix.findery.service.ApiService}.
     *
     * Routes {@link android.os.Message}s to specific HTTP client request based
     * on the {@link android.os.Message#what}.
     *
     * @see com.renmenix.findery.api.FinderyApiClient
     */
    private class ClientHandler extends Handler {
        /**
         * Bundle keys for message arguments. Most send methods below write the same strings as
         * literals, and the handle methods read them back; a key changed in one place must change
         * in the other.
         */
        private static final String ARG_QUERY = "query";
        private static final String ARG_ACCOUNTS = "accounts";
        private static final String ARG_EXTRAS = "extras";
        private static final String ARG_MODE = "mode";
        private static final String ARG_SIGNUP_FROM_LAUNCH = "signup_from_launch";
        private static final String ARG_FACEBOOK_TOKEN = "facebook_token";
        private static final String ARG_FACEBOOK_ID = "facebook_id";
        private static final String ARG_GOOGLE_ID = "google_id";
        private static final String ARG_GOOGLE_TOKEN = "google_token";
        private static final String ARG_EMAIL = "email";
        private static final String ARG_EMAILS = "emails";
        private static final String ARG_PASSWORD = "password";
        private static final String ARG_CATEGORY = "category";
        private static final String ARG_LIMIT = "limit";
        private static final String ARG_BOUNDS = "bounds";
        private static final String ARG_LOCATION = "location";
        private static final String ARG_PATH_PREFIX = "path_prefix";
        private static final String ARG_PLACE_NAME = "place_name";

        private static final String ARG_API_ID = "api_id";
        /**
         * The request id travels under request_id, the key RepeatableRequest reads from extras and
         * handleNext reads from the message.
         */
        private static final String ARG_NEXT_ID = "request_id";

        private static final String ARG_NOTEMAP_ID = "notemap_id";

        private static final String ARG_NOTEMAP_TITLE = "notemap_title";
        private static final String ARG_NOTEMAP_DESCRIPTION = "notemap_description";

        static private final String ARG_USER = "user";

        static private final String ARG_TYPE = "type";
        static private final String ARG_SUBTYPE = "subtype";

        static private final String ARG_TERM = "term";

        static private final String ARG_UPDATE_DATA = "update_data";

        static private final String ARG_WHO = "who";

        static private final String ARG_SOCIAL_NAME = "social_name";
        static private final String ARG_SOCIAL_ID = "social_id";
        static private final String ARG_SOCIAL_SERVICE = "social_service_type";
        static private final String ARG_SOCIAL_TOKEN = "social_token";
        
        static private final String ARG_USER_NAME = "user_name";

        static private final String ARG_USER_PROFILE_DATA = "user_profile_data";
        static private final String ARG_USER_PREFS = "user_prefs";
        static private final String ARG_USER_SEARCH = "user_search";

        /**
         * Codes for msg.what, switched on in handleMessage; the values only need to be distinct
         * within this handler.
         */
        static private final int MSG_NEARBY = 5001;
        static private final int MSG_NOTABLE = 5002;
        static private final int MSG_MAP_NOTES = 5003;
        static private final int MSG_DETAILS = 5004;
        static private final int MSG_ALL = 5005;
        static private final int MSG_ASSOCIATED = 5006;
        static private final int MSG_LOCATION = 5007;
        static private final int MSG_SIGN_IN = 5008;
        static private final int MSG_AUTH_SYNC = 5009;
        static private final int MSG_NEWS = 5010;
        static private final int MSG_PROFILE_UPDATE = 5011;
        static private final int MSG_POST_ASSOCIATED = 5012;
        static private final int MSG_DELETE_ASSOCIATED = 5013;
        static private final int MSG_POST = 5014;
        static private final int MSG_FOLLOWED = 5015;
        static private final int MSG_API_SIGN_OUT = 5016;
        static private final int MSG_UPDATE_COVER_IMAGE = 5017;
        static private final int MSG_NOTEMAP_CREATE = 5018;
        static private final int MSG_SIGN_UP = 5019;
        static private final int MSG_SEARCH = 5020;
        static private final int MSG_NOTE_UPDATE_NOTEMAPS = 5021;
        static private final int MSG_NEXT = 5022;
        static private final int MSG_DELETE = 5023;
        static private final int MSG_UPDATE_PREFS = 5024;
        static private final int MSG_NOTEMAP_UPDATE = 5025;
        static private final int MSG_NOTE_UPDATE = 5026;
        static private final int MSG_SUGGESTED_TAGS = 5027;
        static private final int MSG_SUGGESTED_RECIPIENTS = 5028;
        static private final int MSG_SUGGESTED_NOTEMAPS = 5029;
        static private final int MSG_RESET_PASSWORD = 5031;
        static private final int MSG_TAG_NOTES = 5032;
        static private final int MSG_AUTHOR_INFO_USERNAME = 5033;
        static private final int MSG_SIGN_OUT = 5034;
        static private final int MSG_COMMENT_UPDATE = 5037;
        static private final int MSG_SUGGESTED_VENUES = 5038;
        static private final int MSG_UPDATE_USER_LOCATION = 5039;
        static private final int MSG_AUTH_FACEBOOK = 5040;
        static private final int MSG_CHECK_FACEBOOK = 5041;
        static private final int MSG_FEATURED_USERS = 5042;
        static private final int MSG_SEARCH_USERS = 5043;
        static private final int MSG_SOCIAL_ACCOUNTS = 5044;
        static private final int MSG_SOCIAL_FRIENDS = 5045;
        static private final int MSG_DISCONNECT_SOCIAL_ACCOUNT = 5046;
        static private final int MSG_CONNECT_SOCIAL_ACCOUNT = 5047;
        static private final int MSG_FRIENDS_ADDRESSBOOK = 5048;
        static private final int MSG_TRANSLATE_NOTE = 5049;
        static private final int MSG_AUTH_GOOGLE = 5050;
        static private final int MSG_CHECK_GOOGLE = 5051;
        static private final int MSG_NAME_PLACE = 5052;

        /**
         * Created in the constructor, so it exists before any message is handled; every request
         * handler uses it.
         */
        private FinderyApiClient mClient;
        /**
         * Runs a function inside one transaction on the transient database, used where comments,
         * authors or favourites must be written together.
         */
        private DatabaseTransaction mDatabaseTransaction;

        /**
         * Kept so sign-out can clear all user-scoped data through it.
         */
        private UserOpenHelper mUserOpenHelper;

        /**
         * Repositories over the transient database, all built by initTransientRepos on one shared
         * helper.
         */
        private NotemapsRepository mNotemapsRepo;
        private NotesRepository mNotesRepo;
        private NotePointsRepository mNotePointsRepo;
        private AuthorsRepository mAuthorsRepo;
        private PlacesRepository mPlacesRepo;
        private ExternalMediaRepository mExternalMediaRepo;
        private TagsRepository mTagsRepo;
        private BlogFeaturesRepository mBlogFeaturesRepo;
        private CommentsRepository mCommentsRepo;
        private NewsRepository mNewsRepo;
        private DestinationsRepository mDestinationsRepo;

        /**
         * Repositories over the user database, all built by initUserRepos on mUserOpenHelper.
         */
        private UserNotesRepository mUserNotesRepo;
        private UserNotemapsRepository mUserNotemapsRepo;
        private UserAuthorsRepository mUserAuthorsRepo;
        private UserCommentsRepository mUserCommentsRepo;

        /**
         * Set while a profile update is outstanding; an update arriving meanwhile skips the
         * profile call. Every finishing branch of handleUpdateProfile's handler clears it,
         * including the ones that wait for sign-out and sign-in.
         */
        private boolean mUpdateProfileInProgress = false;


        /**
         * ALL type 0: fetches notemaps with the message's api_id and stores them with no
         * association to any list.
         */
        private class NotemapAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                client.getNotemaps(apiId, new AddNotemapsNoAssociation(nextId));
            }
        }

        /**
         * NOTABLE type 0: the notable list is cleared on the first page and refilled on each
         * finish.
         */
        private class NotemapNotable extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                client.getNotableNotemaps(new AddNotemapsNotable(nextId));
            }
        }

        /**
         * Collects blog features over pages and inserts the collected values at each finish; the
         * buffer is cleared only by the base reset.
         */
        private class BlogFeatureAll extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long apiId, Bundle extras) {
                client.getBlogFeatures(new CollectBlogFeatures(nextId) {
                    @Override
                    public void finish() {
                        mBlogFeaturesRepo.insertMany(mValues);
                    }
                });
            }
        }


        /**
         * Clears all stored destinations at every start, then inserts the collected values at
         * finish.
         */
        private class DestinationsAll extends RepeatableRequest {

            @Override
            protected void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                mClient.getDestinations(new CollectDestinations(nextId) {

                    @Override
                    public void start(int status, int count) {
                        mDestinationsRepo.clear();
                    }

                    @Override
                    public void finish() {
                        mDestinationsRepo.insertMany(mValues);
                    }
                });
            }
        }

        /**
         * Search category 1: note results are handled by AddSearchNotes.
         */
        private class SearchNotesRequest extends SearchRequest<Note> {

            public SearchNotesRequest() {
                super(1, DataBuilder.NOTE);
            }

            @Override
            protected DataHandler<Note> handler(UUID nextId) {
                return new AddSearchNotes(nextId);
            }

        }

        /**
         * Search category 2: notemap results are handled by AddSearchNotemaps.
         */
        private class SearchNotemapsRequest extends SearchRequest<Notemap> {

            public SearchNotemapsRequest() {
                super(2, DataBuilder.NOTEMAP);
            }

            @Override
            protected DataHandler<Notemap> handler(UUID nextId) {
                return new AddSearchNotemaps(nextId);
            }
        }

        /**
         * Search category 3: author results are handled by AddSearchAuthors.
         */
        private class SearchAuthorsRequest extends SearchRequest<Author> {

            public SearchAuthorsRequest() {
                super(3, DataBuilder.AUTHOR);
            }

            @Override
            protected DataHandler<Author> handler(UUID nextId) {
                return new AddSearchAuthors(nextId);
            }

        }

        /**
         * DETAILS type 6: reads the location and request id that ClientHandler.weather placed in
         * extras and broadcasts the returned conditions, echoing the request id so receivers can
         * match answers to requests.
         */
        private class WeatherDetails implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long apiId, Bundle extras) {
                final LatLng l = extras != null ? (LatLng) extras.getParcelable("location") : null;
                final String reqId = extras.getString("com.renmenix.findery.event.weather.REQUEST_ID");
                mClient.getWeather(l, new DataHandler() {
                    @Override
                    public void data(Data data) {
                        broadcastWeather((WeatherConditions) data, reqId);
                    }
                });
            }

        }

        /**
         * Runs on the thread that creates it (onCreate), so the client, dispatch maps and
         * repositories are ready before the first message is handled.
         */
        public ClientHandler(Looper mainLooper) {
            super(mainLooper);
            mClient = new FinderyApiClient(ApiService.this);
            initRequestHandlers();
            initRepos();
        }

        /**
         * Fills the static tables with handlers bound to this ClientHandler; building another
         * ClientHandler replaces the entries with its own. Keys are the type codes sent in
         * messages, e.g. DETAILS key 1 is NoteDetails and key 0 NotemapDetails.
         */
        private void initRequestHandlers() {
            ASSOCIATIONS_NOTES.put(0, new NoteNotemaps());
            ASSOCIATIONS_NOTES.put(3, new NoteTags());
            ASSOCIATIONS_NOTES.put(4, new NoteFinders());
            ASSOCIATIONS_NOTES.put(11, new NoteFavoriters());
            ASSOCIATIONS_NOTES.put(5, new NoteComments());
            ASSOCIATIONS_NOTES.put(15, new NoteFlags());
            ASSOCIATIONS_NOTES.put(16, new NoteRecipients());
            ASSOCIATIONS_NOTEMAPS.put(1, new NotemapNotes());
            ASSOCIATIONS_DESTINATIONS.put(1, new DestinationNotes());
            ASSOCIATIONS_DESTINATIONS.put(0, new DestinationNotemaps());
            ASSOCIATIONS_AUTHORS.put(9, new AuthorFollowers());
            ASSOCIATIONS_AUTHORS.put(10, new AuthorFollowing());
            ASSOCIATIONS_AUTHORS.put(11, new AuthorFavorites());
            ASSOCIATIONS_AUTHORS.put(1, new AuthorNotes());
            ASSOCIATIONS_AUTHORS.put(0, new AuthorNotemaps());
            DETAILS.put(1, new NoteDetails());
            DETAILS.put(0, new NotemapDetails());
            DETAILS.put(6, new WeatherDetails());
            DETAILS.put(8, new AuthorDetails());
            ALL.put(1, new NoteAll());
            ALL.put(0, new NotemapAll());
            ALL.put(2, new BlogFeatureAll());
            ALL.put(7, new NotePointAll());
            ALL.put(18, new DestinationsAll());
            LOCATION.put(1, new NoteLocation());
            LOCATION.put(0, new NotemapLocation());
            NEARBY.put(1, new NoteNearbyLocation());
            NEARBY.put(0, new NotemapNearby());
            NOTABLE.put(1, new NoteNotable());
            NOTABLE.put(0, new NotemapNotable());
            FOLLOWED.put(0, new NotemapFollowed());
            FOLLOWED.put(12, new PlacesFollowed());
            NEWS.put(1, new NewsRequest());
            TAG_NOTES.put(1, new TagNotes());
            SEARCH.put(1, new SearchNotesRequest());
            SEARCH.put(2, new SearchNotemapsRequest());
            SEARCH.put(3, new SearchAuthorsRequest());
            POSTS_ASSOCIATED_AUTHORS.put(9, new PostAuthorFollower());
            POSTS_ASSOCIATED_AUTHORS.put(13, new PostAuthorBlocker());
            POSTS_ASSOCIATED_NOTEMAPS.put(9, new PostNotemapFollower());
            DELETES_ASSOCIATED_AUTHORS.put(9, new DeleteAuthorFollower());
            DELETES_ASSOCIATED_AUTHORS.put(13, new DeleteAuthorBlocker());
            DELETES_ASSOCIATED_NOTEMAPS.put(9, new DeleteNotemapFollower());
            POSTS.put(1, new PostNote());
            POSTS.put(11, new PostNoteFavorite());
            POSTS.put(17, new PostCommentFavorite());
            POSTS.put(4, new PostNoteFoundStatus());
            POSTS.put(5, new PostComment());
            POSTS.put(14, new PostInvite());
            POSTS.put(15, new PostNoteFlag());
            DELETES.put(11, new DeleteNoteFavorite());
            DELETES.put(17, new DeleteCommentFavorite());
            DELETES.put(0, new DeleteNotemap());
            DELETES.put(1, new DeleteNote());
            DELETES.put(5, new DeleteComment());
        }

        private void initRepos() {
            initTransientRepos();
            initUserRepos();
        }

        /**
         * All user repositories share one UserOpenHelper and the UserContract, so they work on the
         * same user database.
         */
        private void initUserRepos() {
            mUserOpenHelper = new UserOpenHelper(ApiService.this);
            FinderyContract contract = UserContract.instance();
            mUserAuthorsRepo = new UserAuthorsRepository(ApiService.this, contract, mUserOpenHelper);
            mUserNotesRepo = new UserNotesRepository(ApiService.this, contract, mUserOpenHelper);
            mUserNotemapsRepo = new UserNotemapsRepository(ApiService.this, contract, mUserOpenHelper);
            mUserCommentsRepo = new UserCommentsRepository(ApiService.this, contract, mUserOpenHelper);
        }

        /**
         * All transient repositories and the transaction runner share one TransientOpenHelper, so
         * a DatabaseTransaction can span writes to several of them.
         */
        private void initTransientRepos() {
            TransientOpenHelper openHelper = new TransientOpenHelper(ApiService.this);
            FinderyContract contract = TransientContract.instance();
            mDatabaseTransaction = new DatabaseTransaction(ApiService.this, contract, openHelper);
            mNotemapsRepo = new NotemapsRepository(ApiService.this, contract, openHelper);
            mNotesRepo = new NotesRepository(ApiService.this, contract, openHelper);
            mNotePointsRepo = new NotePointsRepository(ApiService.this, contract, openHelper);
            mAuthorsRepo = new AuthorsRepository(ApiService.this, contract, openHelper);
            mPlacesRepo = new PlacesRepository(ApiService.this, contract, openHelper);
            mExternalMediaRepo = new ExternalMediaRepository(ApiService.this, contract, openHelper);
            mTagsRepo = new TagsRepository(ApiService.this, contract, openHelper);
            mBlogFeaturesRepo = new BlogFeaturesRepository(ApiService.this, contract, openHelper);
            mCommentsRepo = new CommentsRepository(ApiService.this, contract, openHelper);
            mNewsRepo = new NewsRepository(ApiService.this, contract, openHelper);
            mDestinationsRepo = new DestinationsRepository(ApiService.this, contract, openHelper);
        }

        /**
         * Every send method puts a Bundle in msg.obj, so the cast holds for messages built in this
         * class; unknown codes fall to default and are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle args = (Bundle) msg.obj;
            switch (msg.what) {
                case MSG_NEARBY:
                    handleNearby(args);
                    break;
                case MSG_NOTABLE:
                    handleNotable(args);
                    break;
                case MSG_MAP_NOTES:
                    handleMapNotes(args);
                    break;
                case MSG_DETAILS:
                    handleDetails(args);
                    break;
                case MSG_ALL:
                    handleAll(args);
                    break;
                case MSG_ASSOCIATED:
                    handleAssociated(args);
                    break;
                case MSG_LOCATION:
                    handleLocation(args);
                    break;
                case MSG_SIGN_IN:
                    handleSignIn(args);
                    break;
                case MSG_SIGN_OUT:
                    // Local sign-out without a follow-up. The empty Bundle from signOut then
                    // reaches handleAuthSync, which needs an accounts key and so does nothing.
                    handleSignOut(null);
                    // falls through to the auth sync
                case MSG_AUTH_SYNC:
                    handleAuthSync(args);
                    break;
                case MSG_NEWS:
                    handleNews(args);
                    break;
                case MSG_PROFILE_UPDATE:
                    handleUpdateProfile(args);
                    break;
                case MSG_POST_ASSOCIATED:
                    handlePostAssociated(args);
                    break;
                case MSG_DELETE_ASSOCIATED:
                    handleDeleteAssociated(args);
                    break;
                case MSG_POST:
                    handlePost(args);
                    break;
                case MSG_FOLLOWED:
                    handleFollowed(args);
                    break;
                case MSG_API_SIGN_OUT:
                    handleApiSignOut();
                    break;
                case MSG_UPDATE_COVER_IMAGE:
                    handleUpdateCoverImage(args);
                    break;
                case MSG_NOTEMAP_CREATE:
                    handleCreateNotemap(args);
                    break;
                case MSG_SIGN_UP:
                    handleSignUp(args);
                    break;
                case MSG_SEARCH:
                    handleSearch(args);
                    break;
                case MSG_NOTE_UPDATE_NOTEMAPS:
                    handleUpdateNoteNotemaps(args);
                    break;
                case MSG_NEXT:
                    handleNext(args);
                    break;
                case MSG_DELETE:
                    handleDelete(args);
                    break;
                case MSG_UPDATE_PREFS:
                    handleUpdatePrefs(args);
                    break;
                case MSG_NOTEMAP_UPDATE:
                    handleUpdateNotemap(args);
                    break;
                case MSG_NOTE_UPDATE:
                    handleUpdateNote(args);
                    break;
                case MSG_SUGGESTED_TAGS:
                    handleSuggestedTags(args);
                    break;
                case MSG_SUGGESTED_RECIPIENTS:
                    handleSuggestedRecipients(args);
                    break;
                case MSG_SUGGESTED_NOTEMAPS:
                    handleSuggestedNotemaps(args);
                    break;
                case MSG_RESET_PASSWORD:
                    handlePasswordReset(args);
                    break;
                case MSG_TAG_NOTES:
                    handleTagNotes(args);
                    break;
                case MSG_AUTHOR_INFO_USERNAME:
                    handleAuthorInfoByUserName(args);
                    break;
                case MSG_COMMENT_UPDATE:
                    handleUpdateComment(args);
                    break;
                case MSG_SUGGESTED_VENUES:
                    handleSuggestedVenues(args);
                    break;
                case MSG_UPDATE_USER_LOCATION:
                    handleUpdateUserLocation(args);
                    break;
                case MSG_AUTH_FACEBOOK:
                    handleAuthFacebook(args);
                    break;
                case MSG_CHECK_FACEBOOK:
                    handleCheckFacebook(args);
                    break;
                case MSG_FEATURED_USERS:
                    handleFeaturedUsers(args);
                    break;
                case MSG_SEARCH_USERS:
                    handleSearchUsers(args);
                    break;
                case MSG_SOCIAL_ACCOUNTS:
                    handleGetSocialAccounts(args);
                    break;
                case MSG_SOCIAL_FRIENDS:
                    handleGetSocialFriends(args);
                    break;
                case MSG_DISCONNECT_SOCIAL_ACCOUNT:
                    handleDisconnectSocialAccount(args);
                    break;
                case MSG_CONNECT_SOCIAL_ACCOUNT:
                    handleConnectSocialAccount(args);
                    break;
                case MSG_FRIENDS_ADDRESSBOOK:
                    handleGetFriendsAddressBook(args);
                    break;
                case MSG_TRANSLATE_NOTE:
                    handleTranslateNote(args);
                    break;
                case MSG_AUTH_GOOGLE:
                    handleAuthGoogle(args);
                    break;
                case MSG_CHECK_GOOGLE:
                    handleCheckGoogle(args);
                    break;
                case MSG_NAME_PLACE:
                    handleNamePlace(args);
                    break;
                default:
                    break;
            }
        }
        
        /**
         * The location goes under the general LOCATION key because LocationRequest reads it from
         * there; api_id 0 is not used by the location handlers.
         */
        public void nearby(int type, UUID nextId, LatLng location) {
            if (location != null) {
                Bundle l = new Bundle();
                l.putParcelable("com.renmenix.findery.extras.API.general.LOCATION", location);
                l.putSerializable("request_id", nextId);
                Bundle b = new Bundle();
                b.putInt("type", type);
                b.putLong("api_id", 0);
                b.putBundle("extras", l);
                sendMessage(obtainMessage(MSG_NEARBY, b));
            } else {
                Timber.w("missing location, not running nearby request");
            }
        }

        /**
         * Only bounds are set, so handleMapNotes takes its bounds branch.
         */
        public void mapNotes(LatLngBounds bounds, int limit) {
            Bundle b = new Bundle();
            b.putParcelable("bounds", bounds);
            b.putInt("limit", limit);
            sendMessage(obtainMessage(MSG_MAP_NOTES, b));
        }

        /**
         * The category doubles as the NEWS table key in handleNews.
         */
        public void news(int type, UUID nextId) {
            Bundle l = new Bundle();
            l.putInt("category", type);
            l.putSerializable("request_id", nextId);
            sendMessage(obtainMessage(MSG_NEWS, l));
        }

        /**
         * The search type goes under category and selects the SEARCH entry; the query fields and
         * request id go into extras, where SearchRequest and RepeatableRequest read them.
         */
        public void search(String term, String who, LatLngBounds bounds, int type, UUID nextId) {
            Bundle l = new Bundle();
            l.putInt("category", type);
            Bundle extras = new Bundle();
            extras.putString("query", term);
            extras.putString(ARG_WHO, who);
            extras.putSerializable("request_id", nextId);
            extras.putParcelable("bounds", bounds);
            l.putBundle("extras", extras);
            sendMessage(obtainMessage(MSG_SEARCH, l));
        }

        /**
         * Adapts IRequest to handlers that need a request id: it takes request_id from extras, or
         * passes null, with which RepeatableDataHandler resets at every start and never stores a
         * continuation.
         */
        private abstract class RepeatableRequest implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long apiId, Bundle extras) {
                UUID nextId = null;
                if (extras != null && extras.containsKey("request_id")) {
                    nextId = (UUID)extras.getSerializable("request_id");
                }

                execute(cl, nextId, apiId, extras);
            }

            protected abstract void execute(FinderyApiClient client, UUID nextId,
                                         long apiId, Bundle extras);
        }

        /**
         * Used with a null request id, so no continuation is kept; it inserts notes as map notes
         * before the base finish stores places and media.
         */
        private class AddMapNotes extends AddNotes {
            public AddMapNotes(UUID nextId) {
                super(nextId);
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyMapNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Sends MSG_MAP_NOTES, which handleMapNotes processes. It sends only "location", never
         * "bounds", so the location branch there is the one taken.
         */
        public void mapNotes(LatLng location, int limit) {
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putInt("limit", limit);

            // The whole Bundle becomes Message.obj. There is no "type" key here because
            // MSG_MAP_NOTES is not routed through a dispatch table.
            sendMessage(obtainMessage(MSG_MAP_NOTES, b));
        }

        /**
         * Routed through all() as type 7 (NotePointAll) with a fresh id. No API_ID key is set, so
         * all() puts api_id 0.
         */
        public void notePoints(LatLngBounds bounds, int limit) {
            Bundle b = new Bundle();
            b.putInt("limit", limit);
            b.putParcelable("bounds", bounds);

            all(7, b, UUID.randomUUID());
        }

        public void notePoints(LatLng location, int limit) {
            Bundle b = new Bundle();
            b.putInt("limit", limit);
            b.putParcelable("location", location);

            all(7, b, UUID.randomUUID());
        }

        /**
         * The caller's bundle becomes extras unchanged; type selects the LOCATION entry.
         */
        public void location(int type, Bundle extras) {
            Bundle b = new Bundle();
            b.putInt("type", type);
            b.putLong("api_id", 0);
            b.putBundle("extras", extras);

            sendMessage(obtainMessage(MSG_LOCATION, b));
        }

        /**
         * Extras hold only the request id, added by the four-argument overload.
         */
        public void full(int type, long apiId, UUID nextId) {
            full(type, apiId, (Bundle)null, nextId);
        }

        /**
         * api_id 0 with path_prefix in extras makes NoteDetails and NotemapDetails take their
         * by-name route.
         */
        public void full(int type, String pathPrefix, UUID nextId) {
            Bundle b = new Bundle();
            b.putString("path_prefix", pathPrefix);
            full(type, 0, b, nextId);
        }

        /**
         * A null bundle is replaced so request_id can always be added; a null nextId is stored as
         * null.
         */
        public void full(int type, long apiId, Bundle b, UUID nextId) {
            Bundle m = new Bundle();
            if (b == null) {
                b = new Bundle();
            }
            b.putSerializable("request_id", nextId);
            m.putInt("type", type);
            m.putLong("api_id", apiId);
            m.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_DETAILS, m));
        }

        /**
         * handleSignUp reads both keys; isFromLaunch only affects tracking.
         */
        public void signUp(UserUpdate data, boolean isFromLaunch) {
            Bundle b = new Bundle();
            b.putSerializable("user_profile_data", data);
            b.putBoolean("signup_from_launch", isFromLaunch);
            sendMessage(obtainMessage(MSG_SIGN_UP, b));
        }

        public void resetPassword(String email) {
            Bundle b = new Bundle();
            b.putString("email", email);
            sendMessage(obtainMessage(MSG_RESET_PASSWORD, b));
        }

        /**
         * api_id is the user whose profile is updated; the data also decides between plain update,
         * username change and password change.
         */
        public void profileUpdate(long apiId, UserUpdate data) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putSerializable("user_profile_data", data);

            sendMessage(obtainMessage(MSG_PROFILE_UPDATE, b));
        }

        public void createNotemap(String title, String description) {
            Bundle b = new Bundle();
            b.putString("notemap_title", title);
            b.putString("notemap_description", description);
            sendMessage(obtainMessage(MSG_NOTEMAP_CREATE, b));
        }

        public void updateNotemap(long apiId, String title, String desc) {
            Bundle b = new Bundle();
            b.putLong("notemap_id", apiId);
            b.putString("notemap_title", title);
            b.putString("notemap_description", desc);
            sendMessage(obtainMessage(MSG_NOTEMAP_UPDATE, b));
        }

        public void updateNoteNotemaps(long apiId, HashMap<Long, Boolean> updateData) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putSerializable("update_data", updateData);
            sendMessage(obtainMessage(MSG_NOTE_UPDATE_NOTEMAPS, b));
        }

        public void updateNote(long apiId, Bundle extras) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putBundle("extras", extras);
            sendMessage(obtainMessage(MSG_NOTE_UPDATE, b));
        }

        public void updateComment(long apiId, Bundle extras) {
            Bundle b = new Bundle();
            b.putLong("api_id", apiId);
            b.putBundle("extras", extras);
            sendMessage(obtainMessage(MSG_COMMENT_UPDATE, b));
        }

        public void prefsUpdate(PrefsUpdate data) {
            Bundle b = new Bundle();
            b.putSerializable("user_prefs", data);

            sendMessage(obtainMessage(MSG_UPDATE_PREFS, b));
        }

        /**
         * Reuses the DETAILS route with type 6 and api_id 0; the null next id is stored in extras
         * but WeatherDetails does not read it.
         */
        public void weather(LatLng location, String reqID) {
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putString("com.renmenix.findery.event.weather.REQUEST_ID", reqID);
            full(6, 0, b, null);
        }

        /**
         * No api_id key is set; TagNotes reads the tag id from extras instead.
         */
        public void tagNotes(int type, UUID nextId, long apiId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            extras.putLong("com.renmenix.findery.bundle.arg.tag", apiId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(MSG_TAG_NOTES, args));
        }

        public void notable(int type, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(MSG_NOTABLE, args));
        }

        /**
         * The user id goes in api_id, which NotemapFollowed and PlacesFollowed use as the account
         * whose follows are fetched.
         */
        public void followed(long apiId, int type, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);

            Bundle extras = new Bundle();
            extras.putSerializable("request_id", nextId);
            args.putBundle("extras", extras);

            sendMessage(obtainMessage(MSG_FOLLOWED, args));
        }

        /**
         * api_id is copied from the caller bundle's general API_ID key (0 if absent). The caller
         * bundle itself becomes extras after request_id is written into it, so it is modified in
         * place.
         */
        public void all(int type, Bundle b, UUID nextId) {
            Bundle args = new Bundle();
            args.putInt("type", type);

            if (b != null) {
                args.putLong("api_id", b.getLong("com.renmenix.findery.extras.API.general.API_ID"));
            }

            if (b == null) {
                b = new Bundle();
            }
            b.putSerializable("request_id", nextId);

            args.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_ALL, args));
        }

        public void associated(int type, long apiId, int subtype, UUID nextId) {
            associated(type, apiId, subtype, null, nextId);
        }

        /**
         * The extras always get a request_id entry, even a null one, before the message is sent.
         */
        public void associated(int type, long apiId, int subtype, Bundle b, UUID nextId) {
            Timber.d(String.format("associated(type=%s; apidId=%s; subType=%s; extras=%s)",
                    type, apiId, subtype, b));

            Bundle args = new Bundle();

            if (b == null) {
                b = new Bundle();
            }
            b.putSerializable("request_id", nextId);

            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_ASSOCIATED, args));
        }

        /**
         * The server is asked first; local sign-out follows only on a 200 (see handleApiSignOut).
         */
        public void apiSignOut() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(MSG_API_SIGN_OUT, args));
        }

        /**
         * Local sign-out only; no server call is made.
         */
        public void signOut() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(MSG_SIGN_OUT, args));
        }

        public void signIn(String username, String password) {
            Bundle args = new Bundle();
            args.putString("user", username);
            args.putString("password", password);

            sendMessage(obtainMessage(MSG_SIGN_IN, args));
        }

        public void authFacebook(String uid, String email, String token) {
            Bundle args = new Bundle();
            args.putString("facebook_id", uid);
            args.putString("email", email);
            args.putString("facebook_token", token);

            sendMessage(obtainMessage(MSG_AUTH_FACEBOOK, args));
        }

        public void checkFacebook(String id, String email, String token, int mode) {
            Bundle args = new Bundle();
            args.putString("facebook_id", id);
            args.putString("email", email);
            args.putString("facebook_token", token);
            args.putInt("mode", mode);

            sendMessage(obtainMessage(MSG_CHECK_FACEBOOK, args));
        }

        public void authGoogle(String id, String email, String token) {
            Bundle args = new Bundle();
            args.putString("google_id", id);
            args.putString("email", email);
            args.putString("google_token", token);

            sendMessage(obtainMessage(MSG_AUTH_GOOGLE, args));
        }

        public void checkGoogle(String id, String email, String token, int mode) {
            Bundle args = new Bundle();
            args.putString("google_id", id);
            args.putString("email", email);
            args.putString("google_token", token);
            args.putInt("mode", mode);

            sendMessage(obtainMessage(MSG_CHECK_GOOGLE, args));
        }

        public void authSync(Parcelable[] data) {
            Bundle args = new Bundle();
            args.putParcelableArray("accounts", data);

            sendMessage(obtainMessage(MSG_AUTH_SYNC, args));
        }

        public void postAssociated(int type, long apiId, int subtype) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);

            sendMessage(obtainMessage(MSG_POST_ASSOCIATED, args));
        }

        /**
         * Unlike postAssociated, it forwards extras, from which the delete handlers read the user
         * id to remove.
         */
        public void deleteAssociated(int type, long apiId, int subtype, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", apiId);
            args.putInt("subtype", subtype);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_DELETE_ASSOCIATED, args));
        }

        public void delete(int type, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_DELETE, args));
        }

        public void post(int type, long userApiId, Bundle b) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putLong("api_id", userApiId);
            args.putBundle("extras", b);

            sendMessage(obtainMessage(MSG_POST, args));
        }

        /**
         * The author id is added only when present, so handleUpdateCoverImage can tell an absent
         * id from 0 by the key.
         */
        public void updateCoverImage(long notemapApiId, Optional<Long> authorApiId) {
            Bundle args = new Bundle();
            args.putLong("api_id", notemapApiId);
            if (authorApiId.isPresent()){
                args.putLong("user", authorApiId.get());
            }
            sendMessage(obtainMessage(MSG_UPDATE_COVER_IMAGE, args));
        }

        public void next(UUID nextId) {
            Bundle args = new Bundle();
            args.putSerializable("request_id", nextId);
            sendMessage(obtainMessage(MSG_NEXT, args));
        }

        public void getSuggestedTags(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(MSG_SUGGESTED_TAGS, args));
        }

        public void getSuggestedNotemaps(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(MSG_SUGGESTED_NOTEMAPS, args));
        }

        public void getSuggestedRecipients(String search) {
            Bundle args = new Bundle();
            args.putString("term", search);
            sendMessage(obtainMessage(MSG_SUGGESTED_RECIPIENTS, args));
        }

        public void getSuggestedVenues(LatLng latLng, String search) {
            Bundle args = new Bundle();
            args.putParcelable("location", latLng);
            args.putString("term", search);
            sendMessage(obtainMessage(MSG_SUGGESTED_VENUES, args));
        }

        public void getFeaturedUsers() {
            Bundle args = new Bundle();
            sendMessage(obtainMessage(MSG_FEATURED_USERS, args));
        }

        public void getSocialAccounts(String userId) {
            Bundle args = new Bundle();
            args.putString("user", userId);
            sendMessage(obtainMessage(MSG_SOCIAL_ACCOUNTS, args));
        }

        public void connectSocialAccount(String userApiId, String socialId, String socialName, String socialToken, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_id", socialId);
            args.putString("social_name", socialName);
            args.putString("social_token", socialToken);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(MSG_CONNECT_SOCIAL_ACCOUNT, args));
        }

        public void disconnectSocialAccount(String userApiId, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(MSG_DISCONNECT_SOCIAL_ACCOUNT, args));
        }

        public void getSocialFriends(String userApiId, String socialServiceType) {
            Bundle args = new Bundle();
            args.putString("user", userApiId);
            args.putString("social_service_type", socialServiceType);
            sendMessage(obtainMessage(MSG_SOCIAL_FRIENDS, args));
        }

        public void getFriendsByAddressBook(ArrayList<String> emails) {
            Bundle args = new Bundle();
            args.putStringArrayList("emails", emails);
            sendMessage(obtainMessage(MSG_FRIENDS_ADDRESSBOOK, args));
        }

        public void translateNote(long apiId) {
            Bundle args = new Bundle();
            args.putLong("api_id", apiId);
            sendMessage(obtainMessage(MSG_TRANSLATE_NOTE, args));
        }

        public void namePlace(String name, LatLng location) {
            Bundle args = new Bundle();
            args.putString("place_name", name);
            args.putParcelable("location", location);
            sendMessage(obtainMessage(MSG_NAME_PLACE, args));
        }

        public void searchUsers(String term) {
            Bundle args = new Bundle();
            args.putString("user_search", term);
            sendMessage(obtainMessage(MSG_SEARCH_USERS, args));
        }

        public void authorInfo(String userName) {
            Bundle b = new Bundle();
            b.putString("user_name", userName);

            sendMessage(obtainMessage(MSG_AUTHOR_INFO_USERNAME, b));
        }

        /**
         * Sends the bounds even if the preference is off; handleUpdateUserLocation checks the
         * preference.
         */
        public void updateUserLocation(LatLngBounds bounds) {
            Bundle b = new Bundle();
            b.putParcelable("bounds", bounds);

            sendMessage(obtainMessage(MSG_UPDATE_USER_LOCATION, b));
        }

        private void handleNearby(Bundle b) {
            Timber.d(String.format("handleNearby(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.NEARBY, b)) {
                Timber.w(String.format("no IRequest for NEARBY (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleLocation(Bundle b) {
            if (!handleRequestFromCollection(ApiService.LOCATION, b)) {
                Timber.w(String.format("no IRequest for LOCATION (type=%s)",
                        b.getInt("type")));
            }
        }

        /**
         * Clears stored map notes before the request, so the map has none until the response
         * arrives. Bounds win over location; with neither key only the clear happens. AddMapNotes
         * gets a null id, so there is no paging.
         */
        private void handleMapNotes(Bundle b) {
            int limit = b.getInt("limit");
            mNotesRepo.clearMapNotes();
            if (b.containsKey("bounds")) {
                LatLngBounds bounds = (LatLngBounds) b.getParcelable("bounds");
                Timber.d(String.format("getting notes for map (bound=%s, limit=%s)",
                        bounds, limit));
                mClient.getBoundedNotes(bounds, limit, new AddMapNotes(null));
            }
            else if (b.containsKey("location")) {
                LatLng location = (LatLng) b.getParcelable("location");
                Timber.d(String.format("getting notes for map based on location " +
                        "(location=%s, limit=%s)", location, limit));
                mClient.getLocationNotes(location, limit, new AddMapNotes(null));
            }
        }

        private void handleTagNotes(Bundle b) {
            Timber.d(String.format("handleTagNotes(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.TAG_NOTES, b)) {
                Timber.w(String.format("no IRequest for TAG_NOTES (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleNotable(Bundle b) {
            Timber.d(String.format("handleNotable(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.NOTABLE, b)) {
                Timber.w(String.format("no IRequest for NOTABLE (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleFollowed(Bundle b) {
            Timber.d(String.format("handleFollowed(args=%s)", b));

            if (!handleRequestFromCollection(ApiService.FOLLOWED, b)) {
                Timber.w(String.format("no IRequest for FOLLOWED (type=%s)",
                        b.getInt("type")));
            }
        }

        /**
         * Returns false only when no handler is registered for type; a request that fails later
         * still counts as handled.
         */
        private boolean handleRequestFromCollection(Map<Integer, IRequest> coll, int type,
                                                    long apiId, Bundle b) {
            boolean rv = false;

            if (coll.containsKey(type)) {
                IRequest handler = coll.get(type);
                handler.execute(mClient, apiId, b);
                rv = true;
            }

            return rv;
        }

        /**
         * Used for NEWS: the request id is passed straight in, with api id -1 and null extras.
         */
        private boolean handleRequestFromCollection(Map<Integer, RepeatableRequest> coll,
                                                    int type, UUID nextId) {
            boolean rv = false;

            if (coll.containsKey(type)) {
                RepeatableRequest handler = coll.get(type);
                handler.execute(mClient, nextId, -1L, null);
                rv = true;
            }

            return rv;
        }

        /**
         * Reads type, api_id and extras from the message Bundle; missing keys give 0 and null.
         */
        private boolean handleRequestFromCollection(
                Map<Integer, IRequest> coll, Bundle b) {
            return handleRequestFromCollection(coll, b.getInt("type"),
                    b.getLong("api_id"), b.getBundle("extras"));
        }

        private void handleDetails(Bundle b) {
            if (!handleRequestFromCollection(ApiService.DETAILS, b)) {
                Timber.w(String.format("no IRequest for DETAILS (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleAll(Bundle b) {
            if (!handleRequestFromCollection(ApiService.ALL, b)) {
                Timber.w(String.format("no IRequest for ALL (type=%s)",
                        b.getInt("type")));
            }
        }

        private void handleAssociated(Bundle b) {
            Timber.d(String.format("handleAssociated(args=%s)", b));

            IRequest req = lookupAssociationRequest(b.getInt("type"),
                    b.getInt("subtype"));

            if (req != null) {
                req.execute(mClient, b.getLong("api_id"),
                        b.getBundle("extras"));
            }
            else {
                Timber.w(String.format("No handler for association (type=%s; subtype=%s)",
                        b.getInt("type"), b.getInt("subtype")));
            }
        }

        /**
         * Signs out locally only when the server answers 200; other answers leave the user signed
         * in, and a failure shows the signing-out connectivity message.
         */
        private void handleApiSignOut() {
            mClient.logout(new DataHandler<Data>() {
                @Override
                public void start(int status, int count) {
                    if (200 == status) {
                        Timber.d("API logout succeeded, invalidating current user");
                        handleSignOut(null);
                    }
                }

                @Override
                public void onFailure(int status, Collection<String> errors) {
                    super.onFailure(status, errors);
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_out)));
                }
            });
        }

        /**
         * Reads the id, username and email before invalidating the token, because the callback
         * clears the user database. func, if given, runs last, after the deletion broadcasts.
         */
        private void handleSignOut(final Function<Void, Void> func) {
            final long apiId = CurrentUser.apiId();
            final String userName = mUserAuthorsRepo.lookupUserNameForApiId(apiId);
            final String email = mUserAuthorsRepo.lookupEmailForApiId(apiId);

            CurrentUser.invalidateCurrentToken(new Function<Void, Void>() {
                @Override
                public Void apply(Void aVoid) {
                    Timber.d("User's token is invalidated: " + userName + " " + email);
                    Tracking.objectCategoryEvent("signout", "user", apiId);
                    Adjust.trackEvent(new AdjustEvent("vhajt2"));
                    mUserOpenHelper.clear();
                    // Two deletion broadcasts, one with the username and one with the email, so
                    // receivers that know the user by either see the removal.
                    broadcastUserDeleted(userName);
                    broadcastUserDeleted(email);
                    if (func != null)
                        func.apply(null);
                    return null;
                }
            });
        }

        /**
         * user_profile_data is present only when handleSignUp passes an avatar chosen during
         * sign-up.
         */
        private void handleSignIn(Bundle b) {
            final String username = b.getString("user");
            final String password = b.getString("password");
            final UserUpdate userData = (UserUpdate) b.getSerializable("user_profile_data");

            mClient.authenticate(username, password, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    Author author = data.getUser();
                    Tracking.objectCategoryEvent("signin", "user", author.getId());
                    Adjust.trackEvent(new AdjustEvent("g1rv5g"));
                    // The author is written to the transient cache and the user database before
                    // the broadcast, so USER_CHANGED receivers can read it.
                    mAuthorsRepo.insertSingle(AuthorsTable.make(author));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data), AuthorsTable.make(author));

                    Timber.d("User signed in: " + username);
                    // lookupOrCreateAccount gets the password here; the social sign-ins pass null
                    // instead.
                    broadcastUserChanged(author.getId(), AccountManagement.lookupOrCreateAccount(ApiService.this, author.getUserName(), password));

                    // upload the avatar chosen before signing in, once CurrentUser has taken the
                    // broadcast above: the upload goes out with its id and token
                    if (userData != null && userData.avatar != null) {
                        final Bundle args = new Bundle();
                        UserUpdate data2 = new UserUpdate();
                        data2.avatar = userData.avatar;
                        args.putLong("api_id", author.getId());
                        args.putSerializable("user_profile_data", data2);

                        // Posting to the main looper queues the send behind the broadcast delivery
                        // already queued there; the message itself then returns to this handler's
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage(obtainMessage(MSG_PROFILE_UPDATE, args));
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int status, Collection<String> errors) {
                    super.onFailure(status, errors);

                    // A positive status means the server answered and refused; otherwise there was
                    // no answer, shown as a connectivity error.
                    if (status > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Adds the notemap-post connectivity message to AddNotemap's failure handling, which only
         * reports errors for positive statuses.
         */
        private class CreateNotemap extends AddNotemap {
            private CreateNotemap() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_notemap_post)));
            }
        }

        /**
         * Responsible for checking with the API to see if the user is a registered user for the
         * supplied Facebook credentials. If the user is registered and the mode is 0, the user is
         * authenticated using the supplied Facebook ID and token; otherwise the result of the
         * check is broadcast.
         *
         * @param args Expected keys are facebook_id, email, facebook_token and mode.
         */
        private void handleCheckFacebook(Bundle args) {
            final String id = args.getString("facebook_id");
            final String email = args.getString("email");
            final String token = args.getString("facebook_token");
            final int mode = args.getInt("mode");
            mClient.checkFacebook(id, email, token, new DataHandler<Author>() {
                @Override
                public void data(Author data) {
                    Timber.d("Auth Facebook success: " + email);
                    // Mode 0 continues into sign-in with the same args; any other mode sends the
                    // result back to the UI with the found username.
                    if (mode == 0) {
                        handleAuthFacebook(args);
                    } else {
                        broadcastCheckFacebookSuccess(id, email, token, mode, data.getUserName());
                    }
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        // The first argument is compared with 404 here, which is reported as no
                        // such user; other positive values report the error list.
                        if (retryLaterSeconds == 404) {
                            broadcastCheckFacebookNoSuchUser();
                        } else {
                            broadcastCheckFacebookFailed(errors);
                        }
                        for (String error : errors) {
                            Timber.e(error);
                        }
                    } else {
                        // A non-positive value means no server answer.
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for authenticating the current device user using the Facebook ID and token
         *
         * @param args Expected keys are facebook_id, email and facebook_token.
         */
        private void handleAuthFacebook(Bundle args) {
            final String id = args.getString("facebook_id");
            final String email = args.getString("email");
            final String token = args.getString("facebook_token");
            // On success the same storing and broadcasting as password sign-in runs, but the
            // account is created with no password.
            mClient.authFacebook(id, email, token, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    Author a = data.getUser();
                    mAuthorsRepo.insertSingle(AuthorsTable.make(a));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data),
                        AuthorsTable.make(a));
                    Timber.d("User signed in: " + a.getUserName());
                    broadcastUserChanged(a.getId(),
                        AccountManagement.lookupOrCreateAccount(ApiService.this, a.getUserName(), null));
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for checking with the API to see if the user is a registered user for the
         * supplied Google credentials. If the user is registered and the mode is 0, the user is
         * authenticated using the supplied Google ID and token; otherwise the result of the
         * check is broadcast.
         *
         * @param args Expected keys are google_id, email, google_token and mode.
         */
        private void handleCheckGoogle(Bundle args) {
            final String id = args.getString("google_id");
            final String email = args.getString("email");
            final String token = args.getString("google_token");
            final int mode = args.getInt("mode");
            mClient.checkGoogle(id, email, token, new DataHandler<Author>() {
                @Override
                public void data(Author data) {
                    Timber.d("Auth google success: " + email);
                    // Same branching as handleCheckFacebook: mode 0 signs in at once, other modes
                    // broadcast the result.
                    if (mode == 0) {
                        handleAuthGoogle(args);
                    } else {
                        broadcastCheckGoogleSuccess(id, email, token, mode, data.getUserName());
                    }
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        // 404 is reported as no such user; other positive values report the error
                        // list and log each error.
                        if (retryLaterSeconds == 404) {
                            broadcastCheckGoogleNoSuchUser();
                        } else {
                            broadcastCheckGoogleFailed(errors);
                        }
                        for (String error : errors) {
                            Timber.e(error);
                        }
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for authenticating the current device user using the Google ID and token
         *
         * @param args Expected keys are google_id, email and google_token.
         */
        private void handleAuthGoogle(Bundle args) {
            final String id = args.getString("google_id");
            final String email = args.getString("email");
            final String token = args.getString("google_token");
            mClient.authGoogle(id, email, token, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    Author a = data.getUser();
                    mAuthorsRepo.insertSingle(AuthorsTable.make(a));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data),
                        AuthorsTable.make(a));
                    Timber.d("User signed in: " + a.getUserName());
                    broadcastUserChanged(a.getId(),
                        AccountManagement.lookupOrCreateAccount(ApiService.this, a.getUserName(), null));
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * POST_ASSOCIATED messages carry no extras, so the chosen handler gets null extras and
         * works from api_id alone.
         */
        private void handlePostAssociated(Bundle args) {
            IRequest req = lookupPostAssociatedRequest(args.getInt("type"), args.getInt("subtype"));
            if (req != null) {
                req.execute(mClient, args.getLong("api_id"), args.getBundle("extras"));
            } else {
                Timber.w(String.format("No handler for post (type=%s; subtype=%s", args.getInt("type"),
                    args.getInt("subtype")));
            }
        }

        /**
         * Extras here are the bundle from the intent; the delete handlers read the user to remove
         * from it.
         */
        private void handleDeleteAssociated(Bundle args) {
            IRequest req = lookupDeleteAssociatedRequest(args.getInt("type"), args.getInt("subtype"));
            if (req != null) {
                req.execute(mClient, args.getLong("api_id"), args.getBundle("extras"));
            } else {
                Timber.w(String.format("No handler for delete (type=%s; subtype=%s", args.getInt("type"),
                    args.getInt("subtype")));
            }
        }

        private void handleDelete(Bundle args) {
            if (!handleRequestFromCollection(DELETES, args)) {
                Timber.w(String.format("no IRequest for DELETES (type=%s)", args.getInt("type")));
            }
        }

        private void handlePost(Bundle args) {
            if (!handleRequestFromCollection(POSTS, args)) {
                Timber.w(String.format("no IRequest for POSTS (type=%s)", args.getInt("type")));
            }
        }

        /**
         * Requests a password reset for the supplied email and broadcasts whether it succeeded.
         *
         * @param args Expected key is email.
         */
        private void handlePasswordReset(Bundle args) {
            // A null email is dropped without any broadcast.
            String email = args.getString("email", null);
            if (email != null) {
                mClient.resetPassword(email, new DataHandler<Data>() {
                    @Override
                    public void dataMissing() {
                        super.dataMissing();
                        // Success is reported from dataMissing rather than data; any failure
                        // reports false.
                        broadcastPasswordReset(true);
                    }

                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        super.onFailure(retryLaterSeconds, errors);
                        broadcastPasswordReset(false);
                    }
                });
            }
        }

        /**
         * Responsible for creating a new user. A temporary authentication is obtained first and
         * used to create the user. If successful, the user is signed in with the new credentials.
         *
         * @param args Expected keys are signup_from_launch and user_profile_data.
         */
        private void handleSignUp(Bundle args) {
            final boolean isFromLaunch = args.getBoolean("signup_from_launch");
            final UserUpdate userData = (UserUpdate) args.getSerializable("user_profile_data");
            // A temporary token authorises createUser; the user's own credentials are used only
            // afterwards, to sign in.
            mClient.authenticateTemporary(new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    String token = data.getToken();
                    mClient.createUser(userData, token, new DataHandler<Author>() {
                        @Override
                        public void data(Author data) {
                            // The tracking event depends on which social id the sign-up carried
                            // and whether it started at launch.
                            if (!TextUtils.isEmpty(userData.facebookId)) {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("facebook_signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_1"));
                                } else {
                                    Tracking.categoryEvent("facebook_signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_2"));
                                }
                            } else if (!TextUtils.isEmpty(userData.googleId)) {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("google_signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_3"));
                                } else {
                                    Tracking.categoryEvent("google_signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_4"));
                                }
                            } else {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_5"));
                                } else {
                                    Tracking.categoryEvent("signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_6"));
                                }
                            }
                            // Signs in with the username and new password from the sign-up data;
                            // an avatar is carried in a fresh UserUpdate so handleSignIn uploads
                            // only that.
                            Bundle args = new Bundle();
                            args.putString("user", userData.username);
                            args.putString("password", userData.newPassword);
                            if (userData.avatar != null) {
                                UserUpdate avatarUpdate = new UserUpdate();
                                avatarUpdate.avatar = userData.avatar;
                                args.putSerializable("user_profile_data", avatarUpdate);
                            }
                            handleSignIn(args);
                        }

                        @Override
                        public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                            super.onFailure(retryLaterSeconds, errors);
                            // Only 400 is reported as a sign-up failure with errors; every other
                            // failure shows the sign-up connectivity message.
                            if (retryLaterSeconds == 400) {
                                broadcastUserSignUpFailed(errors);
                            } else {
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                    getString(R.string.no_connectivity_dialog_message_signing_up)));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    // Failure to get the temporary token: positive statuses report errors, others
                    // a connectivity error.
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignUpFailed(errors);
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_up)));
                    }
                }
            });
        }

        /**
         * Responsible for updating the current user's profile. A password or username change signs
         * the user out and back in with the new credentials; other changes are stored and broadcast.
         * A new avatar, if supplied, is uploaded separately.
         *
         * @param args Expected keys are api_id and user_profile_data.
         */
        private void handleUpdateProfile(Bundle args) {
            long id = args.getLong("api_id");
            final UserUpdate userData = (UserUpdate) args.getSerializable("user_profile_data");
            // Guards against overlapping profile updates; only the profile call is skipped, and
            // the avatar upload below still runs.
            if (!mUpdateProfileInProgress) {
                mUpdateProfileInProgress = true;
                mClient.updateProfile(id, userData, new DataHandler<Author>() {
                    @Override
                    public void dataMissing() {
                        // No data object: the flag is cleared and nothing is broadcast.
                        mUpdateProfileInProgress = false;
                    }

                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        mUpdateProfileInProgress = false;
                        if (retryLaterSeconds > 0) {
                            broadcastUserChangeFailed(errors);
                        } else {
                            broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_profile_update)));
                        }
                    }

                    @Override
                    public void data(Author data) {
                        // Is this request a response to the user changing their password?
                        if (TextUtils.isEmpty(userData.currentPassword)
                            || TextUtils.isEmpty(userData.newPassword)) {
                            // No. Did the user change the username?
                            if (TextUtils.equals(CurrentUser.username(), data.getUserName().toLowerCase())) {
                                // No. Did the user change the email?
                                if (TextUtils.isEmpty(userData.email)) {
                                    // No. Store the updated user and report the profile update.
                                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(null, AuthorsTable.make(data));
                                    mAuthorsRepo.insertSingle(AuthorsTable.make(data));
                                    broadcastUserProfileUpdated();
                                    mUpdateProfileInProgress = false;
                                } else {
                                    // Yes. Store the updated user and report the email change.
                                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(null, AuthorsTable.make(data));
                                    mAuthorsRepo.insertSingle(AuthorsTable.make(data));
                                    broadcastUserEmailChanged();
                                    mUpdateProfileInProgress = false;
                                }
                            } else {
                                // Yes. Sign out, remove the account of the old username and sign
                                // in again under the new username.
                                broadcastUserChangeStarted();
                                final String oldUsername = CurrentUser.username();
                                Timber.d("User changes username " + oldUsername + " to " + data.getUserName());
                                final Bundle args = new Bundle();
                                args.putString("user", data.getUserName());
                                // The current password is read before sign-out clears the user, so
                                // sign-in uses it with the new username.
                                args.putString("password", CurrentUser.password());
                                handleSignOut(new Function<Void, Void>() {
                                    @Override
                                    public Void apply(Void input) {
                                        // Account removal calls back through a Handler on the
                                        // thread running this callback; sign-in and the flag reset
                                        // wait for it.
                                        AccountManagement.removeAccount(
                                            ApiService.this,
                                            oldUsername,
                                            new Function<Void, Void>() {
                                                public Void apply(Void input) {
                                                    Timber.d("Account removed: " + oldUsername);
                                                    handleSignIn(args);
                                                    mUpdateProfileInProgress = false;
                                                    return null;
                                                }
                                            },
                                            new Handler()
                                        );
                                        return null;
                                    }
                                });
                            }
                        } else {
                            // Yes. Sign out the current user and sign in again with the new
                            // password.
                            broadcastUserChangeStarted();
                            Timber.d("User changes password");
                            final Bundle args = new Bundle();
                            args.putString("user", data.getUserName());
                            args.putString("password", userData.newPassword);
                            handleSignOut(new Function<Void, Void>() {
                                @Override
                                public Void apply(Void input) {
                                    handleSignIn(args);
                                    mUpdateProfileInProgress = false;
                                    return null;
                                }
                            });
                        }
                    }
                });
            } else {
                Timber.d("Profile update is in progress");
            }
            // Runs whether or not the profile call was skipped above.
            if (userData.avatar != null) {
                Timber.d(String.format("updating avatar (file=%s)", userData.avatar.getName()));
                mClient.updateProfileAvatar(userData, new DataHandler<Author>() {
                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        super.onFailure(retryLaterSeconds, errors);
                        if (retryLaterSeconds > 0) {
                            broadcastUserChangeFailed(errors);
                        } else {
                            broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_profile_update)));
                        }
                    }

                    @Override
                    public void data(Author data) {
                        // Evicts anything cached under the returned author's avatar URI from both
                        // caches, then updates the stored avatar and caches the uploaded local
                        // file for it, so a stale picture is not served.
                        Uri uri = ImageUtils.makeAvatarImageUri(AuthorsTable.make(data).getAsString("avatar_image_url"));
                        if (uri != null) {
                            DiskCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getDiskCache());
                            MemoryCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getMemoryCache());
                            AvatarReference avatar = data.getAvatar();
                            mAuthorsRepo.updateAuthorsAvatar(data.getId(), avatar.getUrlRoot(),
                                avatar.getHash());
                            ImageUtils.cacheAvatarImage(ApiService.this, avatar, userData.avatar);
                            Bundle args = new Bundle();
                            args.putString("extra_avatar_hash", avatar.getHash());
                            // Asks for a user-only sync carrying the new avatar hash.
                            CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_USER_ONLY, args);
                        }
                    }
                });
            }
        }

        /**
         * Responsible for creating a new notemap.
         *
         * @param args Expected keys are notemap_title and notemap_description.
         */
        private void handleCreateNotemap(Bundle args) {
            final String title = args.getString("notemap_title");
            final String description = args.getString("notemap_description");
            // Tracked before the request, so attempts are counted, not successes.
            Tracking.categoryEvent("create", "notemap");
            mClient.createNotemap(title, description, new CreateNotemap());
        }

        /**
         * Responsible for updating an already existing notemap.
         *
         * @param args Expected keys are notemap_id, notemap_title and notemap_description.
         */
        private void handleUpdateNotemap(Bundle args) {
            final long id = args.getLong("notemap_id");
            final String title = args.getString("notemap_title");
            final String description = args.getString("notemap_description");
            // onFailure does not call super; it broadcasts the failure with the error list for any
            // status.
            mClient.updateNotemap(id, title, description, new DataHandler<Notemap>() {
                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    broadcastAddUpdateNotemapFailed(errors);
                }

                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    // Only a signed-in user gets a single-relationship sync for the updated
                    // notemap (type 0).
                    if (CurrentUser.signedIn()) {
                        Bundle args = new Bundle();
                        args.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                        args.putLong("com.renmenix.findery.extras.API.general.API_ID", data.getId());
                        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, args);
                    }
                    broadcastAddUpdateNotemap(data.getId());
                }
            });
        }

        /**
         * Responsible for adding and removing a note to or from a notemap.
         *
         * @param args Expected keys are api_id and update_data.
         */
        private void handleUpdateNoteNotemaps(final Bundle args) {
            final long noteId = args.getLong("api_id");
            @SuppressWarnings("unchecked") HashMap<Long, Boolean> notemapIds =
                (HashMap<Long, Boolean>) args.getSerializable("update_data");
            // The first handler receives notemaps the note was added to and inserts the link; the
            // second receives those it was removed from and deletes the link. Each asks for a
            // private-notemap sync when it finishes.
            mClient.updateNoteNotemaps(noteId, notemapIds, new DataHandler<Notemap>() {
                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    mNotemapsRepo.insertAssociation(noteId, data.getId());
                }

                @Override
                public void finish() {
                    super.finish();
                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PRIVATE_NOTEMAPS_ONLY);
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_add_to_notemap)));
                }
            }, new DataHandler<Notemap>() {
                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    mNotemapsRepo.deleteAssociation(noteId, data.getId());
                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PRIVATE_NOTEMAPS_ONLY);
                }

                @Override
                public void finish() {
                    super.finish();
                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PRIVATE_NOTEMAPS_ONLY);
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_remove_from_notemap)));
                }
            });
        }

        /**
         * Removes stored users whose accounts are no longer on the device and broadcasts each
         * deleted user.
         *
         * @param args The supplied bundle should expect an array of accounts associated with the
         *             current application.
         */
        private void handleAuthSync(Bundle args) {
            // Without an accounts key, as with sign-out, nothing happens.
            if (args.containsKey("accounts")) {
                Parcelable[] parcelables = args.getParcelableArray("accounts");
                Account[] accounts = new Account[parcelables.length];
                // System.arraycopy checks each element's type at run time, so every parcelable
                // must be an Account.
                System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);
                Set<String> usernames = Sets.newHashSet(Iterables.transform(Arrays.asList(accounts),
                    new Function<Account, String>() {
                    public String apply(Account acc) {
                        return acc.name;
                    }
                }));
                // prune is given the device account names and returns the stored user names it
                // removed; each removed name gets a deletion broadcast.
                Iterable<String> deletedUsers = mUserAuthorsRepo.prune(usernames);
                for (String n : deletedUsers) {
                    broadcastUserDeleted(n);
                }
            }
        }

        /**
         * Responsible for running the news request of the supplied category.
         *
         * @param args Expected keys are category and request_id
         */
        private void handleNews(Bundle args) {
            UUID nextId = (UUID) args.getSerializable("request_id");
            int category = args.getInt("category");
            // The category selects the NEWS entry; NewsRequest itself always asks for category 1.
            if (!handleRequestFromCollection(NEWS, category, nextId)) {
                Timber.w(String.format("no IRequest for NEWS (category=%s)", category));
            }
        }

        /**
         * Responsible for updating the cover image choice on a notemap.
         *
         * @param args Expected keys are api_id, user (optional)
         */
        private void handleUpdateCoverImage(Bundle args) {
            final long notemapId = args.getLong("api_id");
            // The author id is boxed only when the key exists, so Optional.fromNullable yields
            // absent otherwise.
            final Long authorId = args.containsKey("user") ? new Long(args.getLong("user")) : null;
            mClient.getFirstNotemapNoteWithImage(notemapId, new DataHandler<Note>() {
                @Override
                public void data(Note n) {
                    mNotemapsRepo.maybeUpdateCoverImage(notemapId, n.getImage().getUrlRoot().toString(),
                        Optional.fromNullable(authorId));
                }
            });
        }

        /**
         * Responsible for executing search requests.
         *
         * @param args Expected keys are category and extras
         */
        private void handleSearch(Bundle args) {
            int category = args.getInt("category");
            if (!handleRequestFromCollection(SEARCH, category, -1L, args.getBundle("extras"))) {
                Timber.w(String.format("no IRequest for SEARCH (category=%s)", category));
            }
        }

        private class CreateComment extends AddComment {

            public CreateComment(long noteApiId) {
                super(noteApiId);
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_comment_post)));
            }

        }

        private void handleNext(Bundle data) {
            if (data.containsKey("request_id")) {
                UUID nextId = (UUID) data.getSerializable("request_id");
                Timber.d(String.format("finding continuation (nextId=%s", nextId));
                // An id with no stored continuation, never paged or already finished, is ignored
                // without a log.
                if (CONTINUATIONS.containsKey(nextId)) {
                    Timber.d(String.format("running continuation (nextId=%s", nextId));
                    CONTINUATIONS.get(nextId).next();
                }
            }
        }

        private void handleUpdateComment(Bundle data) {
            Bundle d = data.getBundle("extras");
            // Both ids come from extras, not api_id; the same extras are sent as the update body.
            long commentId = d.getLong("com.renmenix.findery.extras.API.comment");
            long noteId = d.getLong("com.renmenix.findery.extras.API.note");

            mClient.updateComment(noteId, commentId, d, new CreateComment(noteId));
        }

        private void handleUpdateNote(Bundle data) {
            final long noteApiId = data.getLong("api_id");
            final Bundle d = data.getBundle("extras");
            // The image key holds a File to upload; after the upload it is replaced by the
            // returned token string before the note update.
            final File file = (File) d.getSerializable("notes_image_url");

            if (file != null) {
                Timber.d(String.format("posting note image (name=%s)", file.getName()));
                mClient.postNoteImage(file, new DataHandler<GreyKnoteImage>() {
                    @Override
                    public void data(GreyKnoteImage data) {
                        String token = data.getToken();
                        d.putString("notes_image_url", token);

                        // Both flags are true: the cached image is cleared, tags are refetched and
                        // the success message says edited.
                        mClient.updateNote(noteApiId, d, new CreateNote(true, true) {
                            @Override
                            public void data(Note n) {
                                super.data(n);

                                ImageUtils.cacheNoteImage(ApiService.this, n.getImage(), file);
                            }

                            @Override
                            public void onFailure(int status, Collection<String> errors) {
                                super.onFailure(status, errors);
                                if (status <= 0) {
                                    broadcastConnectionError(
                                            getString(R.string.no_connectivity_dialog_message,
                                                    getString(R.string.no_connectivity_dialog_message_note_post)));
                                }
                            }
                        });
                    }
                });
            } else {
                // No new image: CreateNote(false, true) still sets mUpdated because
                // updateNoteDetails is true, so tags are refetched and the message says edited.
                mClient.updateNote(noteApiId, d, new CreateNote(false, true));
            }
        }

        private void handleSuggestedTags(Bundle data) {
            String suggestArg = data.getString("term");
            mClient.getSuggestedTags(suggestArg, new SuggestedTags());
        }

        private void handleSuggestedVenues(Bundle data) {
            LatLng latLng = data.getParcelable("location");
            String suggestArg = data.getString("term");
            mClient.getSuggestedVenues(latLng, suggestArg, new SuggestedVenues());
        }

        private void handleSuggestedNotemaps(Bundle data) {
            String suggestArg = data.getString("term");
            // The signed-in username is sent along with the term.
            mClient.getSuggestedNotemaps(CurrentUser.username(), suggestArg, new SuggestedNotemaps());
        }

        private void handleSuggestedRecipients(Bundle data) {
            String suggestArg = data.getString("term");
            mClient.getSuggestedRecipients(suggestArg, new SuggestedRecipients());
        }

        private void handleUpdatePrefs(Bundle data) {
            PrefsUpdate prefs = (PrefsUpdate) data.getSerializable("user_prefs");
            // UserSettingsHandler gets the current user's id and the transaction runner so it can
            // store the returned settings.
            mClient.updateSettings(
                    prefs,
                    new UserSettingsHandler(CurrentUser.apiId(), mDatabaseTransaction, mUserAuthorsRepo));
        }

        private void handleAuthorInfoByUserName(Bundle data) {
            final String userName = data.getString("user_name");
            final String[] projection = FinderyContract.buildProjection("_id");
            final Function<ContentValues, Void> func = new Function<ContentValues, Void>() {
                @Override
                public Void apply(ContentValues vals) {
                    broadcastAuthorApiId(vals.getAsLong("_id"));

                    return null;
                }
            };

            // A local hit broadcasts the id through func with no network call.
            boolean fnd = mAuthorsRepo.lookup(userName, projection, func);
            if (!fnd) {
                // On a miss the author is fetched, stored and looked up again, so func broadcasts
                // from the same lookup path in both cases; a failed fetch broadcasts an invalid
                // username.
                mClient.getAuthorByName(userName, new DataHandler<Author>() {
                    @Override
                    public void data(Author data) {
                        ContentValues values = AuthorsTable.make(data);
                        mAuthorsRepo.insertSingle(values);
                        mAuthorsRepo.lookup(userName, projection, func);
                    }

                    @Override
                    public void onFailure(int status, Collection<String> errors) {
                        broadcastAuthorInvalidUsername();
                    }
                });
            }
        }

        private void handleUpdateUserLocation(Bundle data) {
            // Nothing is sent when the bump preference is off.
            if (Preferences.isBumpEnabled(ApiService.this)) {
                LatLngBounds bounds = (LatLngBounds) data.getParcelable("bounds");
                Timber.d(String.format("updating current user's location (bounds=%s)", bounds));
                mClient.putUserLocation(bounds);
            }
        }

        private void handleFeaturedUsers(Bundle data) {
            mClient.getFeaturedUsers(new FeaturedUsers());
        }

        private void handleGetSocialAccounts(Bundle data) {
            String userId = data.getString("user");
            mClient.getSocialAccounts(new SocialAccounts(), userId);
        }

        private void handleConnectSocialAccount(Bundle data) {
            String userId = data.getString("user");
            String socialId = data.getString("social_id");
            String name = data.getString("social_name");
            String token = data.getString("social_token");
            String service = data.getString("social_service_type");
            // The result is handled by SocialFriends, so it is broadcast as a friends list.
            mClient.connectSocialAccount(new SocialFriends(), userId, socialId, name, token, service);
        }

        private void handleDisconnectSocialAccount(Bundle data) {
            String userId = data.getString("user");
            String service = data.getString("social_service_type");
            // A plain DataHandler ignores the result; nothing is broadcast.
            mClient.disconnectSocialAccount(new DataHandler<>(), userId, service);
        }

        private void handleGetSocialFriends(Bundle data) {
            String userId = data.getString("user");
            String service = data.getString("social_service_type");
            mClient.getSocialFriends(new SocialFriends(), userId, service);
        }

        private void handleGetFriendsAddressBook(Bundle data) {
            ArrayList<String> emails = data.getStringArrayList("emails");
            mClient.getFriendsAddressBook(new AddressBookFriends(), emails);
        }

        private void handleTranslateNote(Bundle data) {
            long apiId = data.getLong("api_id");
            // Ids of 0 or below are ignored without a broadcast.
            if (apiId > 0) {
                mClient.getTranslateNote(new TranslateNote(), apiId);
            }
        }

        private void handleNamePlace(Bundle data) {
            String placeName = data.getString("place_name");
            LatLng loc = (LatLng) data.getParcelable("location");
            mClient.createPlace(placeName, loc, new AddPlace());
        }

        private void handleSearchUsers(Bundle data) {
            String searchUser = data.getString("user_search");
            mClient.getSearchUsers(new SearchUsers(), searchUser);
        }
        /**
         * Collects author rows; the follower and following requests override reset and finish to
         * pick the table.
         */
        public class CollectFollowers extends CollectValues<Author> {

            public CollectFollowers(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Author author) {
                return AuthorsTable.make(author);
            }
        }

        // Local result collectors
        private abstract class CollectValues<T extends Data> extends RepeatableDataHandler<T> {
            /**
             * Converted values of all pages received so far; cleared only by reset, which the base
             * handler calls when no continuation is stored for the id.
             */
            List<ContentValues> mValues = Lists.newArrayList();

            public CollectValues(UUID nextId) {
                super(nextId);
            }

            @Override
            public void data(T t) {
                mValues.add(make(t));
            }

            @Override
            public void reset() {
                mValues.clear();
            }

            protected abstract ContentValues make(T t);
        }

        /**
         * Also keeps each note's author, keyed by note id; both maps are cleared by reset.
         */
        private class CollectNotes
                extends CollectValues<Note> {

            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();

            public CollectNotes(UUID nextId) {
                super(nextId);
            }

            @Override
            public void data(Note note) {
                super.data(note);
                Author a = note.getAuthor();

                if (a != null)
                    mAuthors.put(note.getId(), AuthorsTable.make(a));
            }

            @Override
            public void reset() {
                super.reset();
                mAuthors.clear();
            }

            @Override
            protected ContentValues make(Note note) {
                return NotesTable.make(note);
            }
        }

        public class CollectDestinations extends CollectValues<Destinations> {

            public CollectDestinations(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Destinations d) {
                return DestinationsTable.make(d);
            }
        }

        /**
         * Also records each notemap's note count, 0 when the notemap has no notes reference.
         */
        private class CollectNotemaps extends CollectValues<Notemap> {

            protected Map<Long, Long> mCounts = Maps.newHashMap();

            public CollectNotemaps(UUID nextId) {
                super(nextId);
            }

            public void reset() {
                super.reset();
                mCounts.clear();
            }

            @Override
            public void data(Notemap notemap) {
                super.data(notemap);

                long l = (notemap.getNotes() != null) ? notemap.getNotes().getCount() : 0;

                mCounts.put(notemap.getId(), l);
            }

            @Override
            protected ContentValues make(Notemap notemap) {
                return NotemapsTable.make(notemap);
            }
        }

        private class CollectPlaces
                extends CollectValues<Place> {

            public CollectPlaces(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Place place) {
                return PlacesTable.make(place);
            }
        }

        private class CollectTags extends CollectValues<Tag> {

            public CollectTags(UUID requestId) {
                super(requestId);
            }

            @Override
            protected ContentValues make(Tag tag) {
                return TagsTable.make(tag);
            }
        }

        private class CollectAuthors
                extends CollectValues<Author> {

            public CollectAuthors(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(Author a) {
                return AuthorsTable.make(a);
            }
        }

        public class CollectBlogFeatures extends CollectValues<BlogFeature> {

            public CollectBlogFeatures(UUID nextId) {
                super(nextId);
            }

            @Override
            protected ContentValues make(BlogFeature f) {
                return BlogFeaturesTable.make(f);
            }
        }

        /**
         * Not paged: a created place is broadcast as a VenueObject, and any failure as
         * NAME_PLACE_ERROR with no details.
         */
        private class AddPlace extends DataHandler<Place> {

            @Override
            public void onFailure(int status, Collection<String> errors) {
                super.onFailure(status, errors);

                Intent i = new Intent("com.renmenix.findery.event.NAME_PLACE_ERROR");
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Place data) {
                VenueObject vo = new VenueObject(data.getName(), data.getAddress(), data.getLocation(),
                        data.getNeighborhood(), data.getCity(), data.getAuthorsCount(),
                        data.getCurrentUserHasNotes(), data.getId());

                Intent i = new Intent("com.renmenix.findery.event.NAME_PLACE");
                i.putExtra("com.renmenix.findery.extra.NAME_PLACE", vo);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }
        }

        /**
         * Collects tag names and broadcasts the whole list once at finish.
         */
        private class SuggestedTags extends DataHandler<Tag> {
            private ArrayList<String> mSuggestedTags = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_TAGS");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_TAGS", mSuggestedTags);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Tag tag) {
                Timber.d(String.format("received data (tag=%s)", tag));
                mSuggestedTags.add(tag.getName());
            }
        }

        /**
         * Builds a VenueObject per place and broadcasts the list at finish.
         */
        private class SuggestedVenues extends DataHandler<Place> {
            private ArrayList<VenueObject> mSuggestedVenues = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_VENUES");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_VENUES", mSuggestedVenues);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Place data) {
                Timber.d(String.format("received data (venue=%s)", data));

                mSuggestedVenues.add(new VenueObject(data.getName(), data.getAddress(), data.getLocation(),
                        data.getNeighborhood(), data.getCity(), data.getAuthorsCount(),
                        data.getCurrentUserHasNotes(), data.getId()));
            }
        }

        /**
         * Collects notemaps and broadcasts them at finish; receivers must listen for the exact
         * action string used here.
         */
        private class SuggestedNotemaps extends DataHandler<Notemap> {
            private ArrayList<Notemap> mSuggestedNotemaps = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_NOTEMAPS ");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_NOTEMAPS ", mSuggestedNotemaps);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Notemap notemap) {
                Timber.d(String.format("received data (tag=%s)", notemap));
                mSuggestedNotemaps.add(notemap);
            }
        }

        /**
         * Builds a recipient item with id, avatar URI and username for each author and broadcasts
         * the list at finish.
         */
        private class SuggestedRecipients extends DataHandler<Author> {
            private ArrayList<RecipientItem> mSuggestedRecipients = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SUGGESTED_RECIPIENTS");
                i.putExtra("com.renmenix.findery.extra.SUGGESTED_RECIPIENTS", mSuggestedRecipients);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Author data) {
                Timber.d(String.format("receiving data (recipient=%s", data));
                RecipientItem item = new RecipientItem();
                item.recipientApiId = data.getId();
                item.recipientAvatarUri = ImageUtils.makeAvatarImageUri(data.getAvatar().getUrlRoot().toString());
                item.recipientUsername = data.getUserName();

                mSuggestedRecipients.add(item);
            }
        }

        /**
         * Builds one FeaturedUser per result and broadcasts the list at finish.
         */
        private class FeaturedUsers extends DataHandler<User> {

            private ArrayList<FeaturedUser> mFeaturedUsers = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.FEATURED_USERS");
                i.putExtra("com.renmenix.findery.extra.FEATURED_USERS", mFeaturedUsers);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(User data) {
                Timber.d(String.format("received data (user=%s)", data));
                FeaturedUser item = new FeaturedUser();

                item.apiId = data.getUserId();
                item.avatar = data.getAvatarUri();
                item.username = data.getUserName();
                item.description = data.getBlurb();
                item.isFollowing = data.getIsFollowing();

                mFeaturedUsers.add(item);
            }
        }

        /**
         * Reads service and name from each raw data object and broadcasts the accounts at finish.
         */
        private class SocialAccounts extends DataHandler<Data> {

            private ArrayList<SocialAccount> mAccounts = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SOCIAL_ACCOUNTS");
                i.putExtra("com.renmenix.findery.extra.SOCIAL_ACCOUNTS", mAccounts);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                SocialAccount sa = new SocialAccount();
                sa.service = data.getString("service");
                sa.name = data.getString("name");

                mAccounts.add(sa);
            }
        }

        /**
         * One data call can carry a whole friends array; each entry is parsed on its own and the
         * list is broadcast at finish.
         */
        private class SocialFriends extends DataHandler<Data> {

            private ArrayList<SocialAccountFriend> mFriends = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.FACEBOOK_FRIENDS");
                i.putExtra("com.renmenix.findery.extra.FACEBOOK_FRIENDS", mFriends);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                JSONArray ja = data.getArray("friends");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        try {
                            JSONObject jo = ja.getJSONObject(i);

                            SocialAccountFriend sf = new SocialAccountFriend();
                            sf.username = jo.getString("username");
                            sf.apiId = jo.getLong("id");
                            if (jo.has("currentUserData")) {
                                sf.isFollowing = jo.getJSONObject("currentUserData").getBoolean("isFollowing");
                            }
                            if (jo.has("avatar")) {
                                String avatarUrl = jo.getJSONObject("avatar").getString("urlRoot");
                                sf.avatar = ImageUtils.makeImageUri(avatarUrl, ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);
                            }

                            mFriends.add(sf);
                        } catch (JSONException e) {
                            Timber.w("Unable to get friend object from array: " + ja);
                        }
                    }
                }
            }
        }

        /**
         * One friend per data call; the email field is taken from thirdPartyUid.
         */
        private class AddressBookFriends extends DataHandler<Data> {

            private ArrayList<SocialAccountFriend> mFriends = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.ADDRESSBOOK_FRIENDS");
                i.putExtra("com.renmenix.findery.extra.ADDRESSBOOK_FRIENDS", mFriends);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Data data) {
                SocialAccountFriend friend = new SocialAccountFriend();
                friend.username = data.getString("username");
                friend.email = data.getString("thirdPartyUid");
                friend.apiId = data.getLong("id");

                JSONObject currentUser = data.getObject("currentUserData");
                if (currentUser != null) {
                    try {
                        // A missing isFollowing flag counts as false; a JSON error leaves the
                        // field unset and is logged.
                        friend.isFollowing =
                                currentUser.has("isFollowing") ? currentUser.getBoolean("isFollowing") : false;
                    } catch (JSONException e) {
                        Timber.e("Unable to retrieve currentuserdata");
                    }
                }

                JSONObject avatar = data.getObject("avatar");
                if (avatar != null) {
                    try {
                        friend.avatar = avatar.has("urlRoot") ?
                                ImageUtils.makeImageUri(avatar.getString("urlRoot"), ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE) : null;
                    } catch (JSONException e) {
                        Timber.e("Unable to retrieve avatar");
                    }
                }

                mFriends.add(friend);
            }
        }

        /**
         * Builds a SearchUser per author and broadcasts the list at finish.
         */
        private class SearchUsers extends DataHandler<Author> {
            private ArrayList<SearchUser> mSearchUsers = Lists.newArrayList();

            @Override
            public void finish() {
                Intent i = new Intent("com.renmenix.findery.event.SEARCH_USERS");
                i.putExtra("com.renmenix.findery.extra.SEARCH_USERS", mSearchUsers);
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
            }

            @Override
            public void data(Author data) {
                SearchUser item = new SearchUser();
                item.apiId = data.getId();
                item.name = data.getName();
                item.username = data.getUserName();

                item.avatar = ImageUtils.makeImageUri(data.getAvatar().getUrlRoot().toString(),
                        ImageUtils.DEFAULT_AVATAR_IMAGE_SIZE);

                item.isFollowing = false;

                CurrentUserAuthorsDataReference ca = data.getCurrentUserData();
                // isFollowing is an int here; only 1 marks the user as followed, any other value
                // or missing data leaves false.
                if ((ca != null) && (ca.isFollowing() == 1)) {
                    item.isFollowing = true;
                }
                mSearchUsers.add(item);
            }
        }

        //<editor-fold desc="Client handlers">

        /**
         * Processes repeated notes data from Finder-Y API and adds all to list for batch insertion
         * upon finish. Extend for types of data that represent Finder-Y Notes.
         */
        private class AddNotes extends RepeatableDataHandler<Note> {
            /**
             * Per-page buffers, cleared at every start; authors and places are keyed by note id,
             * so a note appears once in each map.
             */
            protected List<ContentValues> mNotes = Lists.newArrayList();

            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            protected Map<Long, ContentValues> mPlaces = Maps.newHashMap();
            protected List<ContentValues> mExternalMedia = Lists.newArrayList();

            public AddNotes(UUID requestId) {
                super(requestId);
            }

            /**
             * super.start runs reset first, but only when no continuation is stored; then the
             * buffers are cleared for the new page.
             */
            @Override
            public void start(int status, int count) {
                super.start(status, count);

                mNotes.clear();

                mAuthors.clear();
                mPlaces.clear();
                mExternalMedia.clear();
            }

            /**
             * Nothing stored is cleared by default; subclasses clear their repository slice here,
             * which happens once per request rather than once per page.
             */
            protected void reset() {
            }

            /**
             * Subclasses insert their notes and then call this to store the places and external
             * media from the same page.
             */
            @Override
            public void finish() {
                mPlacesRepo.insertWithAssociatedNotes(mPlaces);
                mExternalMediaRepo.insertAllMedia(mExternalMedia);
            }

            @Override
            public void data(final Note n) {
                Timber.d(String.format("received data (n=%s)", n));
                // If no apiId, cannot process a note for db
                final Long noteId = n.getId();
                // Notes without an id are skipped entirely, including their author, place and
                // media.
                if (noteId != null) {
                    final Author a = n.getAuthor();
                    if (a != null) {
                        mAuthors.put(noteId, AuthorsTable.make(a));
                    }
                    final Place pl = n.getPlace();
                    if (pl != null) {
                        mPlaces.put(noteId, PlacesTable.make(pl));
                    }
                    final ExternalMedia em = n.getExternalMedia();
                    if (em != null) {
                        mExternalMedia.add(ExternalMediaTable.make(em, noteId));
                    }
                    mNotes.add(NotesTable.make(n));

                    // A signed-in user gets one relationship sync per note that carries
                    // current-user data, type 1 with the note id.
                    if (CurrentUser.signedIn() && n.getCurrentUserData() != null) {
                        Bundle data = new Bundle();
                        data.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
                        data.putLong("com.renmenix.findery.extras.API.general.API_ID", noteId);
                        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, data);
                    }
                } else {
                    Timber.w(String.format("cannot process Note with missing apiId (n=%s)", n));
                }
            }
        }

        // Extension of handler for clients that need to associate collection with specific tags
        private class AddTagNotes extends AddNotes {
            private long mTagApiId;

            public AddTagNotes(UUID requestId, long tagApiId) {
                super(requestId);
                mTagApiId = tagApiId;
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyNotesForTag(mTagApiId, mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Inserts notes with no list association, then stores places and media.
         */
        private class AddNotesAll extends AddNotes {
            public AddNotesAll(UUID requestId) {
                super(requestId);
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                mNotesRepo.insertMany(mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * The notable list is cleared once per request by reset and filled at each finish.
         */
        private class AddNotesNotable extends AddNotes {
            public AddNotesNotable(UUID requestId) {
                super(requestId);
            }

            @Override
            protected void reset() {
                super.reset();

                mNotesRepo.clearNotable();
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                // Insert or update across all notable notes
                mNotesRepo.insertManyNotable(mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Nearby notes are cleared once per request by reset and inserted at each finish.
         */
        private class AddNotesNearby extends AddNotes
        {
            public AddNotesNearby(UUID requestId)
            { super(requestId); }

            protected void reset()
            {
                super.reset();
                mNotesRepo.clearNearby();
            }

            public void finish()
            {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));

                // An empty page is tracked as no notes near the location.
                if ( mNotes.isEmpty() )
                { Tracking.categoryEvent("no-notes-near-location", "discovery"); }

                mNotesRepo.insertManyNearby(mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Location notes are cleared once per request by reset and inserted at each finish.
         */
        private class AddLocationNotes extends AddNotes
        {
            public AddLocationNotes(UUID requestId)
            { super(requestId); }

            protected void reset()
            {
                super.reset();
                mNotesRepo.clearLocation();
            }

            public void finish()
            {
                mNotesRepo.insertManyLocationNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        // Extension of client, clearing existing values prior to insertion in service repo
        private class AddDestinationNotes extends AddNotes {
            private long mDestinationId;

            public AddDestinationNotes(UUID requestId, long destinationId) {
                super(requestId);
                mDestinationId = destinationId;
            }

            @Override
            public void reset() {
                super.reset();
            }

            /**
             * Overrides start without calling super, so the destination's notes are cleared at
             * every start and neither the page buffers nor the reset check run here.
             */
            @Override
            public void start(int status, int count) {
                mNotesRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                mNotesRepo.insertManyWithAssociatedDestination(mNotes, mAuthors, mDestinationId);
                super.finish();
            }
        }

        /**
         * mCount holds the total count reported at start, passed to the repository with the notes.
         */
        private class AddSearchNotes extends AddNotes {
            private int mCount;

            public AddSearchNotes(UUID requestId) {
                super(requestId);
            }

            /**
             * count is kept for insertManySearchNotes at finish.
             */
            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mCount = count;
            }

            @Override
            protected void reset() {
                super.reset();

                mNotesRepo.clearSearch();
            }

            @Override
            public void finish() {
                mNotesRepo.insertManySearchNotes(mCount, mNotes, mAuthors);
                super.finish();
            }
        }

        /**
         * Processes repeated notepoint data from Finder-Y API and adds all to list for batch
         * insertion upon finish.
         */
        private class AddNotePoints extends RepeatableDataHandler<NotePoint> {
            private List<ContentValues> mNotePoints = Lists.newArrayList();
            /**
             * Remaining number of points to accept; it counts down and later points are ignored
             * once it reaches 0.
             */
            private int mLimit;

            public AddNotePoints(UUID requestId, int limit) {
                super(requestId);
                mLimit = limit;
            }

            @Override
            protected void reset() {
                mNotePoints.clear();
            }

            @Override
            public void finish() {

                Timber.d(String.format("finished (NotePoints=%s)", mNotePoints.size()));

                mNotePointsRepo.insertMany(mNotePoints);
            }

            @Override
            public void data(NotePoint notePoint) {

                // Example: limit 100 and 120 points keeps the first 100 calls; a point without an
                // id is not stored but still uses one of the 100.
                if (mLimit > 0) {
                    Timber.d(String.format("received data (n=%s)", notePoint));
                    // If no apiId, cannot process a notepoint for db
                    final Long apiId = notePoint.getId();
                    if (apiId != null) {
                        mNotePoints.add(NotePointsTable.make(notePoint));
                    } else {
                        Timber.w(String.format("Cannot process NotePoint with missing apiId " +
                                "(n=%s)", notePoint));
                    }
                    mLimit--;
                }
            }
        }

        // Processes repeated Comment data from Finder-Y API
        private class AddComments extends RepeatableDataHandler<Comment> {
            private List<ContentValues> mNoteComments = Lists.newArrayList();
            /**
             * Comment authors keyed by comment id.
             */
            private Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            private long mNoteId;

            public AddComments(UUID requestId, long noteApiId) {
                super(requestId);
                mNoteId = noteApiId;
            }

            @Override
            public void finish() {
                Timber.d(String.format("finished (NoteComments=%s)", mNoteComments.size()));

                // Comments and their authors are written in one transaction so both appear
                // together.
                mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                    @Override
                    public Void apply(DatabaseTransaction transaction) {
                        mCommentsRepo.insertManyForNote(transaction, mNoteId, mNoteComments, mAuthors);
                        mAuthorsRepo.insertManyCommentsAuthors(transaction, mAuthors);
                        return null;
                    }
                });
            }

            /**
             * Runs only on the first page of a request, so the note's stored comments are
             * replaced, not appended to.
             */
            protected void reset() {
                // Clear all comments for note
                mCommentsRepo.clearCommentsForNote(mNoteId);
            }

            /**
             * Buffers are cleared per page after the base start.
             */
            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mNoteComments.clear();
                mAuthors.clear();
            }

            @Override
            public void data(final Comment comment) {
                Timber.d(String.format("received data (comment=%s)", comment));

                // If no apiId, cannot process a comment for db
                final Long apiId = comment.getId();
                if (apiId != null) {
                    Author a = comment.getAuthor();
                    if (a != null) {
                        mAuthors.put(apiId, AuthorsTable.make(a));
                    }
                    mNoteComments.add(CommentsTable.make(comment, mNoteId));

                    // Current-user relationships are stored per comment as data arrives, only when
                    // signed in and only when make returns values.
                    if (CurrentUser.signedIn()) {
                        final ContentValues relationships = UserCommentsRelationshipsTable
                                .make(comment.getId(), comment.getCurrentUserData());
                        if (relationships != null) {
                            mUserCommentsRepo.updateCurrentRelationshipsUser(relationships, comment
                                    .getId());
                        }
                    }
                } else {
                    Timber.w(String.format(
                            "cannot process Comment with missing apiId (comment=%s)", comment));
                }
            }
        }

        /**
         * Adds user content values to class member for insertion during finish process.
         * Requires parent note ApiId.
         */
        private class AddRecipients extends DataHandler<Author> {
            private List<ContentValues> mNoteRecipients = Lists.newArrayList();
            private long mNoteApiId;

            public AddRecipients(long noteApiId) {
                mNoteApiId = noteApiId;
            }

            @Override
            public void data(final Author recipient) {

                Timber.d(String.format("received data (recipients=%s)", recipient));

                // If no apiId, cannot process a user for db
                final Long apiId = recipient.getId();
                if (apiId != null) {
                    mNoteRecipients.add(AuthorsTable.make(recipient));
                } else {
                    Timber.w(String.format("cannot process Recipient with missing apiId " +
                            "(recipient=%s)", recipient));
                }
            }

            /**
             * Not paged: every recipient is inserted for the note at once.
             */
            @Override
            public void finish() {
                Timber.d(String.format("finished (NoteRecipients=%s", mNoteRecipients.size()));
                mUserAuthorsRepo.insertManyRecipients(mNoteApiId, mNoteRecipients);
            }
        }

        /**
         * Stores a single comment for mNoteId; used for fetch, update and create.
         */
        private class AddComment extends DataHandler<Comment> {
            protected long mNoteId;

            public AddComment(long noteApiId) {
                mNoteId = noteApiId;
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                // Only 429 is acted on, by broadcasting THROTTLED; the base onFailure is not
                // called.
                switch (status) {
                    case 429:
                        final Intent intent = new Intent("com.renmenix.findery.event.THROTTLED");
                        LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                        break;
                    default:
                        // do nothing
                }
            }

            @Override
            public void data(Comment c) {
                final Author a = c.getAuthor();
                // A comment without an author is not stored, but its relationships still are when
                // signed in.
                if (a != null) {
                    mCommentsRepo.insertSingle(mNoteId, AuthorsTable.make(a), CommentsTable
                            .make(c, mNoteId));
                }
                if (CurrentUser.signedIn()) {
                    final ContentValues relationships =
                            UserCommentsRelationshipsTable.make(c.getId(), c.getCurrentUserData());
                    if (relationships != null) {
                        mUserCommentsRepo.updateCurrentRelationshipsUser(relationships, c.getId());
                    }
                }
            }
        }

        /**
         * After storing the new comment it raises the note's stored comment count by one.
         */
        private class CreateNewComment extends CreateComment {

            public CreateNewComment(long noteApiId) {
                super(noteApiId);
            }

            @Override
            public void data(Comment c) {
                super.data(c);

                // Increment note comment count for new comment
                mNotesRepo.incCommentCount(mNoteId);
            }
        }

        private class AddNote extends DataHandler<Note> {
            protected long mNoteId;
            /**
             * mNoteImageUpdated clears the cached image first; mUpdateNoteDetails refetches the
             * note's tags.
             */
            private boolean mNoteImageUpdated, mUpdateNoteDetails;

            public AddNote(boolean noteImageUpdated, boolean

                    updateNoteDetails) {
                super();
                mNoteImageUpdated = noteImageUpdated;
                mUpdateNoteDetails = updateNoteDetails;
            }

            public AddNote() {
                this(false, false);
            }

            @Override
            public void data(final Note n) {
                if (mNoteImageUpdated) {
                    // Clear any image saved previous to uploading edits
                    final String imageUri = ImageUtils.makeImageUri(n.getImage().getUrlRoot()
                            .toString(), ImageUtils.DEFAULT_NOTE_IMAGE_SIZE).toString();
                    ImageUtils.clearFromCache(imageUri);
                }
                // mNoteId is kept for the tag handler below and for subclasses' finish.
                mNoteId = n.getId();
                Author a = n.getAuthor();

                mNotesRepo.insertSingle(NotesTable.make(n), a.getId());
                if (a != null) {
                    mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                        @Override
                        public Void apply(DatabaseTransaction transaction) {
                            mAuthorsRepo.insertAuthorForNote(transaction, AuthorsTable.make(a));
                            return null;
                        }
                    });
                }
                Place pl = n.getPlace();
                if (pl != null) {
                    mPlacesRepo.insertPlaceForNote(mNoteId, PlacesTable.make(pl));
                }
                ExternalMedia em = n.getExternalMedia();
                if (em != null) {
                    mExternalMediaRepo.insertMedia(ExternalMediaTable.make(em, mNoteId));
                }

                // The tag collector gets a fresh id, so its first start runs reset and clears the
                // note's stored tags before inserting.
                if (mUpdateNoteDetails) {
                    // Update note tags
                    mClient.getTagsForNote(n.getId(), new CollectTags(UUID.randomUUID()) {

                        @Override
                        public void reset() {
                            super.reset();
                            mTagsRepo.clearNote(mNoteId);
                        }

                        @Override
                        public void finish() {
                            mTagsRepo.insertManyForNote(mNoteId, mValues);
                        }
                    });
                }
                // A signed-in user gets a relationship sync for this note, type 1.
                if (CurrentUser.signedIn()) {
                    Bundle data = new Bundle();
                    data.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
                    data.putLong("com.renmenix.findery.extras.API.general.API_ID", n.getId());
                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, data);
                }
            }
        }

        private class CreateNote extends AddNote {

            private final boolean mUpdated;

            public CreateNote(boolean noteImageUpdated, boolean updateNoteDetails) {
                super(noteImageUpdated, updateNoteDetails);
                // Example: (true, false) and (false, true) both give mUpdated true; only (false,
                // false) reports a created note.
                mUpdated = noteImageUpdated || updateNoteDetails;
            }

            public CreateNote() {
                super(false, false);
                mUpdated = false;
            }

            @Override
            public void data(Note n) {
                super.data(n);

                // Add the note to the map notes
                mNotesRepo.insertMapNote(n.getId());
            }

            /**
             * Broadcasts success with the note id and an edited or created message chosen by
             * mUpdated.
             */
            @Override
            public void finish() {
                super.finish();
                broadcastConnectionSuccess(mNoteId, getString(mUpdated ?
                        R.string.connectivity_success_note_edited :
                        R.string.connectivity_success_note_created));
            }

            /**
             * Any failure status shows the note-post connectivity message.
             */
            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_post)));
            }
        }

        /**
         * A 404 sends a connection error with only the code, which receivers can use to detect a
         * missing note.
         */
        private class AddNoteDetails extends AddNote {

            private AddNoteDetails() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                if (status == 404) {
                    broadcastConnectionError(null, status);
                }
            }
        }


        /**
         * Collects author rows for search results; the total count from start is passed to the
         * repository.
         */
        private class AddSearchAuthors extends RepeatableDataHandler<Author> {

            protected List<ContentValues> mAuthors = Lists.newArrayList();
            private int mCount;

            public AddSearchAuthors(UUID nextId) {
                super(nextId);
            }

            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mAuthors.clear();
                mCount = count;
            }

            @Override
            public void data(Author a) {
                Timber.d(String.format("received data (a=%s)", a));
                if (a != null) {
                    mAuthors.add(AuthorsTable.make(a));
                }
                else {
                    Timber.w("cannot process null author");
                }
            }

            /**
             * Clears earlier search authors once per request, on the first page.
             */
            @Override
            protected void reset() {
                mAuthorsRepo.clearSearch();
            }

            @Override
            public void finish() {
                mAuthorsRepo.insertManySearchAuthors(mCount, mAuthors);
            }
        }

        /**
         * Handles a single notemap response; mNotemapId is kept for subclasses.
         */
        private class AddNotemap extends DataHandler<Notemap> {
            protected long mNotemapId;

            @Override
            public void onFailure(final int status, Collection<String> errors) {

                // A non-positive status sends nothing here; CreateNotemap adds the connectivity
                // message.
                if (status > 0) {broadcastAddUpdateNotemapFailed(errors);}
            }

            @Override
            public void data(final Notemap nm) {
                mNotemapId = nm.getId();

                // Stores the notemap with its author before broadcasting completion.
                mNotemapsRepo.insertSingle(NotemapsTable.make(nm), AuthorsTable.make(nm.getAuthor
                        ()));

                // Broadcast notemap completion
                broadcastAddUpdateNotemap(nm.getId());

                if (CurrentUser.signedIn()) {
                    Bundle data = new Bundle();
                    data.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                    data.putLong("com.renmenix.findery.extras.API.general.API_ID", mNotemapId);
                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, data);
                }
            }
        }

        /**
         * A 404 sends a connection error with only the code.
         */
        private class AddNotemapDetails extends AddNotemap {
            private AddNotemapDetails() {
                super();
            }

            @Override
            public void onFailure(final int status, Collection<String> errors) {
                super.onFailure(status, errors);
                if (status == 404) {
                    broadcastConnectionError(null, status);
                }
            }
        }

        /**
         * Broadcasts the translated title and message, or an error action.
         */
        private class TranslateNote extends DataHandler<Note> {
            @Override
            public void data(final Note n) {

                // A result is broadcast only if the title or message is non-empty; otherwise the
                // error action is sent.
                if (!TextUtils.isEmpty(n.getTitle()) || !TextUtils.isEmpty(n.getMessage())) {

                    final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE");
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_TITLE", n.getTitle());
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_MESSAGE", n.getMessage());
                    intent.putExtra("com.renmenix.findery.extra.TRANSLATE_NOTE_ID", n.getId());
                    LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                } else {
                    final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR");
                    LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(int status, Collection<String> errors) {
                super.onFailure(status, errors);

                final Intent intent = new Intent("com.renmenix.findery.event.TRANSLATE_NOTE_ERROR");
                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(intent);
            }
        }
        //</editor-fold>

        private abstract class LocationRequest extends RepeatableRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, long userApiId, Bundle params)
            {
                LatLng location =
                        params.getParcelable("com.renmenix.findery.extras.API.general.LOCATION");

                execute(client, bundleId, location);
            }

            protected abstract void execute(FinderyApiClient client, UUID bundleId, LatLng location);
        }

        /**
         * Holds the search type code and the builder the client uses to parse that type's results.
         */
        private abstract class SearchRequest<T extends Data> extends RepeatableRequest {
            private final int mType;
            private final DataBuilder<T> mBuilder;


            public SearchRequest(int type, DataBuilder<T> builder) {
                mType = type;
                mBuilder = builder;
            }


            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                String query = args.getString("query");
                if (!TextUtils.isEmpty(query)) {
                    // URLEncoder.encode(String) uses the platform default charset; an empty or
                    // null query is passed on unchanged.
                    query = URLEncoder.encode(query);
                }
                String who = args.getString("who");
                LatLngBounds bounds = (LatLngBounds)args.getParcelable("bounds");
                execute(client, nextId, query, who, bounds);
            }


            private void execute(FinderyApiClient client, UUID nextId, String query, String who, LatLngBounds bounds) {
                // Any exception thrown while issuing the search is logged and the search dropped,
                // with no broadcast.
                try {
                    client.search(query, mType, bounds, mBuilder, handler(nextId));
                } catch (Exception e) {
                    Timber.e(e.getMessage());
                }
            }


            /**
             * Creates the handler that receives the search results for the type of
             * model object being searched for.
             */
            protected abstract DataHandler<T> handler(UUID nextId);
        }


        private class NoteNotable extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                mClient.getNotableNotes(new AddNotesNotable(nextId));
            }
        }


        /**
         * NotePoint requests from the map: the limit bounds how many points are kept.
         */
        private class NotePointAll extends RepeatableRequest {
            
            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                int limit = args.getInt("limit");
                AddNotePoints handler = new AddNotePoints(nextId, limit);
                // Clears stored note points before requesting; bounds win over location, and with
                // neither only the clear happens.
                mNotePointsRepo.clear();
                if (args.containsKey("bounds")) {
                    LatLngBounds bounds = (LatLngBounds) args.getParcelable("bounds");
                    Timber.d(String.format("handleNotePoints(bounds=%s; limit=%s)", bounds, limit));
                    mClient.getNotePoints(bounds, limit, handler);
                } 
                else if (args.containsKey("location")) {
                    LatLng location = (LatLng) args.getParcelable("location");
                    Timber.d(String.format("handleNotePoints(location=%s; limit=%s)", location, limit));
                    mClient.getNotePoints(location, limit, handler);
                }
            }
        }
        

        /**
         * NEARBY type 1: a null location clears nearby notes instead of sending a request.
         */
        private class NoteNearbyLocation extends LocationRequest {

            @Override
            protected void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                if (location == null) {
                    mNotesRepo.clearNearby();
                }
                else {
                    mClient.getLocationNotes(location, new AddNotesNearby(nextId));
                }
            }
        }


        /**
         * The API is asked by tag name, looked up locally from the tag id, and results are linked
         * back to that id.
         */
        private class TagNotes extends RepeatableRequest {
            
            @Override
            protected void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                long tagApiId = args.getLong("com.renmenix.findery.bundle.arg.tag");
                String tagName = mTagsRepo.lookupNameForApiId(tagApiId);
                mClient.getNotesForTag(tagName, new AddTagNotes(nextId, tagApiId));
            }
        }


        /**
         * The note id comes from extras under the delete key, not from api_id; local removal and
         * the remove-note sync happen only on a 200.
         */
        private class DeleteNote implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                final long authorApiId = CurrentUser.apiId();
                final long noteApid = args.getLong("com.renmenix.findery.bundle.arg.delete");
                client.deleteNote(noteApid, new DataHandler() {
                    @Override
                    public void start(int status, int count) {
                        if (status == 200) {
                            mNotesRepo.delete(authorApiId, noteApid);

                            Bundle extras = new Bundle();
                            extras.putLong("com.renmenix.findery.extras.API.general.API_ID", noteApid);
                            CurrentUser
                                    .requestImmediateSync(CurrentUser.TYPE_REMOVE_NOTE, extras);
                        }
                    }


                    @Override
                    public void onFailure(int status, Collection errors) {
                        super.onFailure(status, errors);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_note_delete)));
                    }
                });
            }
        }


        /**
         * Both ids come from extras; on 200 the comment is deleted and the note's stored count
         * lowered by one.
         */
        private class DeleteComment implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle args) {
                final long noteId = args.getLong("com.renmenix.findery.extras.API.note");
                final long commentId = args.getLong("com.renmenix.findery.extras.API.comment");
                client.deleteComment(noteId, commentId, new DataHandler() {
                    @Override
                    public void start(int status, int count) {
                        super.start(status, count);
                        if (status == 200) {
                            mCommentsRepo.delete(noteId, commentId);
                            mNotesRepo.decCommentCount(noteId);
                        }
                    }


                    @Override
                    public void onFailure(int status, Collection errors) {
                        super.onFailure(status, errors);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_comment_delete)));
                    }
                });
            }
        }


        /**
         * Stores the notemap's notes linked to the notemap id from api_id.
         */
        private class NotemapNotes extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, final long local_api_id, Bundle args) {
                client.getNotemapNotes(local_api_id, new AddNotes(nextId) {
                    @Override
                    public void finish() {
                        mNotesRepo.insertManyWithAssociatedNotemap(mNotes, mAuthors, local_api_id);
                        super.finish();
                    }
                });
            }
        }
        

        /**
         * FOLLOWED type 0: notemaps followed by the user in api_id.
         */
        private class NotemapFollowed extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getFollowedNotemaps(api_id, new AddNotemapsFollowed(nextId, api_id));
            }
        }


        /**
         * NEARBY type 0: a null location clears nearby notemaps instead of requesting.
         */
        private class NotemapNearby extends LocationRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                if (location == null) {
                    mNotemapsRepo.clearNearby();
                }
                else {
                    client.getLocationNotemaps(location, new AddNotemapsNearby(nextId));
                }
            }
        }

        /**
         * LOCATION type 0: the location is passed on even when null.
         */
        private class NotemapLocation extends LocationRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, LatLng location) {
                client.getLocationNotemaps(location, new AddLocationNotemaps(nextId));
            }
        }
        
        
        /**
         * Always asks for news category 1, whatever category the message carried.
         */
        private class NewsRequest extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient client, UUID nextId, long api_id, Bundle args) {
                client.getNews(1, new RepeatableDataHandler<NewsItem>(nextId) {
                    @Override
                    public void data(NewsItem it) {
                        // only items that are not stored yet are interpreted
                        if (!mNewsRepo.exists(it.getId())) {
                            interpret(it);
                        }
                    }

                    // Stored news is never cleared; items already stored are skipped in data
                    // instead.
                    protected void reset() {
                    }

                    // The refresh-completed broadcast is sent when a response page starts, before
                    // its items are stored.
                    @Override
                    public void start(int status, int count) {
                        super.start(status, count);
                        broadcastRecentNewsRefreshCompleted();
                    }
                });
            }

            /**
             * Maps the item's type string to an id and stores only the kinds it knows.
             */
            protected void interpret(NewsItem it) {
                // store the news item together with its note and the note's author
                final String type = it.getType();
                final int typeId = NewsTable.typeId(type);
                switch(typeId) {
                    // Only type id 1 is stored, together with its note and that note's author; any
                    // other id is logged.
                    case 1: {
                        Note note = it.getNote();
                        Author author = note != null ? note.getAuthor() : null;
                        mAuthorsRepo.insertSingle(AuthorsTable.make(author));
                        mNewsRepo.insertNewGlobalNote(NewsTable.make(it), NotesTable.make(note));
                    } break;
                    default:
                        Timber.w(String.format("unhandled news item type (type=%s; id=%s)", type, typeId));
                        break;
                }
            }
        }


        /**
         * Search notemaps: cleared once per request, then inserted with the total count from
         * start.
         */
        private class AddSearchNotemaps extends AddNotemaps {
            private int mCount;

            public AddSearchNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearSearch();
            }


            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mCount = count;
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManySearchNotemaps(mCount, mNotemaps, mAuthors);
                super.finish();
            }
        }

        /**
         * Links stored notemaps to the destination id given at construction.
         */
        private class AddDestinationNotemaps extends AddNotemaps {
            private long mDestinationId;

            public AddDestinationNotemaps(UUID nextId, long destinationId) {
                super(nextId);

                mDestinationId = destinationId;
            }

            @Override
            public void reset() {
                super.reset();
            }

            /**
             * Overrides start without calling super, so the destination's notemaps are cleared at
             * every start and the page buffers are not cleared here.
             */
            @Override
            public void start(int statusCode, int count) {
                mNotemapsRepo.clearDestination(mDestinationId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyWithAssociatedDestination(mNotemaps, mAuthors,
                        mDestinationId);

                super.finish();
            }
        }


        /**
         * Nearby notemaps are cleared once per request; an empty page is tracked.
         */
        private class AddNotemapsNearby extends AddNotemaps {
        
            public AddNotemapsNearby(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearNearby();
            }

            @Override
            public void finish() {
                if (mNotemaps.isEmpty()) {
                    Tracking.categoryEvent("no-notemaps-near-location", "discovery");
                }
                mNotemapsRepo.insertManyNearby(mNotemaps, mAuthors);
                super.finish();
            }
        }

        /**
         * Location notemaps are cleared once per request and inserted at each finish.
         */
        private class AddLocationNotemaps extends AddNotemaps {

            public AddLocationNotemaps(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearLocationNotemaps();
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyLocationNotemaps(mNotemaps, mAuthors);
                super.finish();
            }
        }


        /**
         * Followed notemaps of mUserApiId are cleared once per request and inserted at each
         * finish.
         */
        private class AddNotemapsFollowed extends AddNotemaps {
            private long mUserApiId;

            public AddNotemapsFollowed(UUID nextId, long apiId) {
                super(nextId);
                mUserApiId = apiId;
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearFollowed(mUserApiId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyFollowed(mNotemaps, mAuthors, mUserApiId);
                super.finish();
            }
        }


        /**
         * Notable notemaps are cleared once per request and inserted at each finish.
         */
        private class AddNotemapsNotable extends AddNotemaps {

            public AddNotemapsNotable(UUID nextId) {
                super(nextId);
            }

            @Override
            public void reset() {
                super.reset();
                mNotemapsRepo.clearNotable();
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyNotable(mNotemaps, mAuthors);
                super.finish();
            }
        }


        /**
         * Inserts notemaps without linking them to any list.
         */
        private class AddNotemapsNoAssociation extends AddNotemaps {

            public AddNotemapsNoAssociation(UUID nextId) {
                super(nextId);
            }

            @Override
            public void finish() {
                mNotemapsRepo.insertManyNoAssociation(mNotemaps, mAuthors);
                super.finish();
            }
        }


        /**
         * Base for notemap results: buffers hold one page, and subclasses insert them at finish.
         */
        private class AddNotemaps extends RepeatableDataHandler<Notemap> {

            protected List<ContentValues> mNotemaps = Lists.newArrayList();
            protected Map<Long, ContentValues> mAuthors = Maps.newHashMap();
            private Map<Long, Long> mNoteCounts = Maps.newHashMap();
            private Set<Long> mSyncRequests = Sets.newHashSet();

            public AddNotemaps(UUID nextId) {
                super(nextId);
            }

            /**
             * Buffers are cleared per page after the base start has run its reset check.
             */
            @Override
            public void start(int status, int count) {
                super.start(status, count);
                mNotemaps.clear();
                mAuthors.clear();
                mNoteCounts.clear();
            }

            /**
             * Nothing stored is cleared by default; subclasses clear their list here, once per
             * request.
             */
            @Override
            protected void reset() {
            }

            @Override
            public void data(Notemap nm) {
                final Long apiId = nm.getId();
                Timber.d("data: " + nm);
                if (apiId != null) {
                    mAuthors.put(apiId, AuthorsTable.make(nm.getAuthor()));
                    // Note count is 0 when the notemap carries no notes reference.
                    long noteCount = nm.getNotes() != null ? nm.getNotes().getCount() : 0L;
                    mNoteCounts.put(apiId, noteCount);
                    mNotemaps.add(NotemapsTable.make(nm));

                    // notemaps carrying data of the current user are synced right away
                    if (nm.getCurrentUserData() != null) {
                        // Sync type 0 with this notemap's id.
                        Bundle extras = new Bundle();
                        extras.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                        extras.putLong("com.renmenix.findery.extras.API.general.API_ID", apiId);
                        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, extras);
                    }
                } else {
                    Timber.d(String.format("cannot process Notemap with missing apiId (nm=%s)", nm));
                }
            }
        }


        /** requests **/

        private class NoteAll extends RepeatableRequest
        {
            /**
             * ALL type 1: the order extra defaults to 0, and extras may be null.
             */
            public void execute(FinderyApiClient client, UUID bundleId, long userApiId, Bundle params)
            {
                int sortBy = 0;

                if ( params != null )
                { sortBy = params.getInt("com.renmenix.findery.extras.API.all.ORDER", 0); }

                client.getAllNotes(sortBy, new AddNotesAll(bundleId));
            }
        }

        /**
         * A null location clears nearby notes; otherwise nearby notes are fetched.
         */
        private class NoteNearby extends LocationRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, LatLng location)
            {
                if ( location == null )
                { mNotesRepo.clearNearby(); }

                else
                { mClient.getLocationNotes(location, new AddNotesNearby(bundleId)); }
            }
        }

        /**
         * LOCATION type 1: location notes, passed on even when null.
         */
        private class NoteLocation extends LocationRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, LatLng location)
            {
                client.getLocationNotes(location, new AddLocationNotes(bundleId));
            }
        }

        /**
         * Ids come from extras under notes_id and comments_id.
         */
        private class PostCommentFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long noteApiId = params.getLong("notes_id"),
                        finalCommentApiId = params.getLong("comments_id");

                client.postCommentFavorite(noteApiId, finalCommentApiId, new DataHandler<Data>()
                {
                    public void start(int status, int total)
                    {
                        // Tracking runs on every response, before the status check.
                        Tracking.objectCategoryEvent("favorite", "comment", finalCommentApiId);
                        Adjust.trackEvent(new AdjustEvent("f2nvim"));

                        // A 201 refetches the comment and records the favourite and the user
                        // relationship in one transaction.
                        if ( status == 201 )
                        {
                            mClient.getComment(noteApiId, finalCommentApiId, new AddComment(noteApiId));

                            mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                                @Override
                                public Void apply(DatabaseTransaction transaction) {
                                    mCommentsRepo.insertFavoriteComment(transaction, CurrentUser.apiId(), finalCommentApiId);
                                    mUserCommentsRepo.updateFavoriteRelationshipsUser(transaction, true, finalCommentApiId);
                                    return null;
                                }
                            });
                        }
                    }

                    public void onFailure(int status, Collection<String> messages)
                    {
                        super.onFailure(status, messages);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_comment_favorite)));
                    }
                });
            }
        }

        private class DeleteCommentFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long noteApiId = params.getLong("notes_id"),
                        finalCommentApiId = params.getLong("comments_id"),
                        authorId = CurrentUser.apiId();

                client.deleteCommentFavorite(noteApiId, finalCommentApiId, authorId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                // A 200 refetches the comment and removes the favourite and
                                // relationship in one transaction.
                                if ( status == 200 )
                                {
                                    mClient.getComment(noteApiId, finalCommentApiId, new AddComment(noteApiId));

                                    mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                                        @Override
                                        public Void apply(DatabaseTransaction transaction) {
                                            mCommentsRepo.deleteFavoriteComment(transaction, authorId, finalCommentApiId);
                                            mUserCommentsRepo.updateFavoriteRelationshipsUser(transaction, false, finalCommentApiId);
                                            return null;
                                        }
                                    });
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_comment_unfavorite)));
                            }
                        }
                );
            }
        }

        /**
         * The note id is the POST message's api_id and found comes from extras.
         */
        private class PostNoteFoundStatus implements IRequest
        {
            public void execute(FinderyApiClient client, long noteApiId, Bundle params)
            {
                final long finalNoteApiId = noteApiId;
                boolean found = params.getBoolean("com.renmenix.findery.extras.API.NOTE_FOUND.STATUS");

                client.postNoteFoundStatus(finalNoteApiId, found,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                // On 200 the local finder entry is removed and the found
                                // relationship is set to false.
                                if ( status == 200 )
                                {
                                    mNotesRepo.deleteFinderNote(CurrentUser.apiId(), finalNoteApiId);
                                    mUserNotesRepo.updateFoundRelationshipsUser(false, finalNoteApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_note_unfind)));
                            }
                        }
                );
            }
        }

        private class DeleteNoteFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long authorId = CurrentUser.apiId(),
                        finalNoteApiId = params.getLong("notes_id");

                client.deleteNoteFavorite(finalNoteApiId, authorId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                // A 200 refetches the note, removes the favourite from both
                                // repositories, clears the relationship and asks for a user-only
                                // sync.
                                if ( status == 200 )
                                {
                                    mClient.getNote(finalNoteApiId, new AddNote());
                                    mNotesRepo.deleteFavoriteNote(authorId, finalNoteApiId);
                                    mUserNotesRepo.deleteFavoriteNote(authorId, finalNoteApiId);
                                    mUserNotesRepo.updateFavoriteRelationshipsUser(false, finalNoteApiId);
                                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_USER_ONLY);
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_note_favorite)));
                            }
                        }
                );
            }
        }

        private class PostNote implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                Tracking.categoryEvent("create", "note");
                Adjust.trackEvent(new AdjustEvent("syn9gz"));
                final File file = (File) params.getSerializable("notes_image_url");
                if (file != null) {
                    Timber.d(String.format("posting note image (name=%s)", file.getName()));
                    File fileToUpload = null;
                    // Files over 300000 bytes are resized; if resizing returns null the original
                    // file is uploaded.
                    if (file.length() > 300000L) {
                        fileToUpload = resizeImage(file.getAbsolutePath());
                    }
                    if (fileToUpload == null) {
                        fileToUpload = file;
                    }
                    client.postNoteImage(fileToUpload,
                            new DataHandler<GreyKnoteImage>() {
                                @Override
                                public void data(GreyKnoteImage data) {
                                    // The temporary resized file is deleted once the upload
                                    // succeeds.
                                    File fileTemp = new File(getExternalFilesDir(null), "temp.JPG");
                                    if (fileTemp.exists())
                                        fileTemp.delete();

                                    String token = data.getToken();
                                    // The File under notes_image_url is replaced by the upload
                                    // token before the note is posted.
                                    params.putString("notes_image_url", token);
                                    client.postNote(params, new CreateNote() {
                                        @Override
                                        public void data(Note note) {
                                            super.data(note);
                                            // The original file, not the resized copy, is cached
                                            // as the note's image.
                                            ImageUtils.cacheNoteImage(ApiService.this,
                                                    note.getImage(),
                                                    file);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int status, Collection<String> messages) {
                                    super.onFailure(status, messages);
                                    if (status <= 0)
                                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                                getString(R.string.no_connectivity_dialog_message_note_post)));
                                }
                            }
                    );
                } else {
                    client.postNote(params, new CreateNote());
                }

            }

            /**
             * Two decode passes: the first reads only dimensions, the second decodes at the
             * computed sample size. The result is written as JPEG quality 70 to temp.JPG in the
             * app's external files directory with EXIF copied over; an I/O error returns null.
             */
            private File resizeImage(String imagePath) {
                File f = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inSampleSize = calculateInSampleSize(options);
                options.inJustDecodeBounds = false;
                Bitmap resizedBitmap = BitmapFactory.decodeFile(imagePath, options);

                File fileTemp = new File(getExternalFilesDir(null), "temp.JPG");
                if (fileTemp.exists())
                    fileTemp.delete();

                FileOutputStream fOut;
                try {
                    fOut = new FileOutputStream(fileTemp);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                    ExifUtils.copyExifData(new File(imagePath), fileTemp, null);
                    fOut.flush();
                    fOut.close();
                    resizedBitmap.recycle();
                    f = fileTemp;
                } catch (FileNotFoundException e) {
                    Timber.e("Error in resizing image", e);
                } catch (IOException e) {
                    Timber.e("Error in resizing image", e);
                }
                return f;
            }

            /**
             * Example: 4000x3000 gives halves 2000x1500; the factor grows from 1 to 2, then 1000
             * is not above 1024, so 2 is returned and the image decodes at 2000x1500. 8000x6000
             * returns 4. Both halves must exceed 1024, so 4000x1000 returns 1.
             */
            public int calculateInSampleSize(BitmapFactory.Options options) {
                int inSampleSize = 1;
                int reqWidth = 1024;
                int reqHeight = 1024;

                // Raw height and width of image
                final int height = options.outHeight;
                final int width = options.outWidth;

                if (height > reqHeight || width > reqWidth) {

                    // Calculate ratios of height and width to requested height and width
                    final int halfHeight = height / 2;
                    final int halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) > reqHeight
                            && (halfWidth / inSampleSize) > reqWidth) {
                        inSampleSize *= 2;
                    }
                }

                return inSampleSize;
            }
        }

        /**
         * Feedback is a toast, not a broadcast: 201 confirms and 422 reports that the invite was
         * already sent to that email; other outcomes show nothing.
         */
        private class PostInvite implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long userApiId, Bundle params) {

                final String email = params.getString("com.renmenix.findery.extras.API.invite.EMAIL"),
                        message = params.getString("com.renmenix.findery.extras.API.invite.MESSAGE");

                client.postInvite(email, message, new DataHandler() {

                    @Override
                    public void start(int status, int messageCount) {
                        if ( status == 201 ) {
                            ToastUtils.showGravitedToast(ApiService.this,
                                    R.string.toast_invite_sent,
                                    Toast.LENGTH_LONG,
                                    Gravity.CENTER);
                        }
                    }

                    @Override
                    public void onFailure(int status, Collection errors) {
                        if ( status == 422 ) {
                            ToastUtils.showGravitedToast(ApiService.this,
                                    getString(R.string.toast_invite_already_sent, email),
                                    Toast.LENGTH_LONG,
                                    Gravity.CENTER);
                        }
                    }
                });
            }
        }

        /**
         * The comment body is the extras bundle; CreateNewComment stores the result and raises the
         * note's comment count.
         */
        private class PostComment implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                Tracking.categoryEvent("create", "comment");
                Adjust.trackEvent(new AdjustEvent("p2pr6d"));
                long noteApiId = params.getLong("notes_id");
                client.postComment(params, new CreateNewComment(noteApiId));
            }
        }

        /**
         * api_id is the notemap to follow.
         */
        private class PostNotemapFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long notemapApiId = api_id;
                client.postNotemapFollower(api_id,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                // Tracked for every response; local follow state changes only on
                                // 201.
                                Tracking.objectCategoryEvent("follow", "notemap", notemapApiId);
                                Adjust.trackEvent(new AdjustEvent("bghyvm"));
                                if (status == 201)
                                {
                                    mUserNotemapsRepo.updateFollowingStateUser(true, notemapApiId);
                                    mUserNotemapsRepo.insertSingleFollowedAssociation(CurrentUser.apiId(), notemapApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_follow)));
                            }
                        }
                );
            }
        }

        /**
         * On 200 the follow state and link are removed and a user-only sync is requested.
         */
        private class DeleteNotemapFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long notemapApiId = api_id;

                client.deleteNotemapFollower(api_id, CurrentUser.apiId(),
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 200)
                                {
                                    mUserNotemapsRepo.updateFollowingStateUser(false, notemapApiId);
                                    mUserNotemapsRepo.deleteFollowedAssociation(CurrentUser.apiId(), notemapApiId);
                                    CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_USER_ONLY);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_unfollow)));
                            }
                        }
                );
            }
        }

        /**
         * api_id is the author to follow.
         */
        private class PostAuthorFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;
                client.postAuthorFollower(authorApiId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                // Tracked for every response; on 201 a following sync is requested
                                // and the local flag set.
                                Tracking.objectCategoryEvent("follow", "user", authorApiId);
                                Adjust.trackEvent(new AdjustEvent("ydq9k0"));
                                if (status == 201)
                                {
                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", authorApiId);
                                    CurrentUser.requestImmediateSync(CurrentUser.TYPE_ADD_FOLLOWING, syncParams);

                                    long currentUserId = CurrentUser.apiId();
                                    mAuthorsRepo.updateFollowingForAuthor(currentUserId, authorApiId, true);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_user_follow)));
                            }
                        }
                );
            }
        }

        /**
         * On 201 the author in api_id is marked as blocked.
         */
        private class PostAuthorBlocker implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;
                client.postBlocker(authorApiId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 201)
                                {
                                    mUserAuthorsRepo.updateBlockingStateUser(true, authorApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_block)));
                            }
                        }
                );
            }
        }

        /**
         * api_id is the author; the follower to remove is read from extras.
         */
        private class DeleteAuthorFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;

                long deleteUserId = params.getLong("com.renmenix.findery.bundle.arg.delete.associated");
                client.deleteAuthorFollower(authorApiId, deleteUserId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 200)
                                {
                                    long currentUserId = CurrentUser.apiId();
                                    mAuthorsRepo.updateFollowingForAuthor(currentUserId, authorApiId, false);

                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", authorApiId);
                                    CurrentUser.requestImmediateSync(CurrentUser.TYPE_REMOVE_FOLLOWING, syncParams);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_user_unfollow)));
                            }
                        }
                );
            }
        }

        /**
         * On 200 the blocking state is cleared for the user id taken from extras.
         */
        private class DeleteAuthorBlocker implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long deleteUserId = params.getLong("com.renmenix.findery.bundle.arg.delete.associated");

                client.deleteBlocker(api_id, deleteUserId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                if ( status == 200 )
                                { mUserAuthorsRepo.updateBlockingStateUser(false, deleteUserId); }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_unblock)));
                            }
                        }
                );
            }
        }

        /**
         * The notemap id comes from extras under the delete key; on 200 it is removed locally and
         * a remove-notemap sync is requested.
         */
        private class DeleteNotemap implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = CurrentUser.apiId();
                final long notemapApiid = params.getLong("com.renmenix.findery.bundle.arg.delete");

                client.deleteNotemap(notemapApiid,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 200 )
                                {
                                    mNotemapsRepo.delete(authorApiId, notemapApiid);
                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", notemapApiid);
                                    CurrentUser.requestImmediateSync(CurrentUser.TYPE_REMOVE_NOTEMAP, syncParams);
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_delete)));
                            }
                        }
                );
            }
        }

        /**
         * Base for paged results, where the request id links pages: the first start (no stored
         * continuation) calls reset, each finish stores the client's continuation for handleNext,
         * and a missing next page removes it. finish and onFailure are final so subclasses cannot
         * skip this bookkeeping.
         */
        private abstract class RepeatableDataHandler<T extends Data>
                extends DataHandler<T> {

            private UUID mRequestId;

            public RepeatableDataHandler(UUID nextId) {
                super();

                mRequestId = nextId;
            }

            @Override
            public void start(int statusCode, int count) {
                // Nothing is waiting for this specific job. Either
                // we just started it, or we don't care anymore.
                if (mRequestId == null || !CONTINUATIONS.containsKey(mRequestId))
                    reset();
            }

            @Override
            public final void finish(Interpreter.DataContinuation continuation) {
                // We have more work to do before saving anything.
                if (mRequestId != null) {
                    if (CONTINUATIONS.containsKey(mRequestId)) {
                        Timber.d(String.format("updating continuation (id=%s)", mRequestId));

                        // A later page: replace the continuation and tell listeners the NEXT they
                        // asked for is done.
                        CONTINUATIONS.replace(mRequestId, continuation);

                        broadcastNextCompleted(mRequestId);
                    } else {
                        Timber.d(String.format("adding continuation (id=%s)", mRequestId));

                        // The first page: stored without a broadcast.
                        CONTINUATIONS.put(mRequestId, continuation);
                    }
                }

                super.finish(continuation);
            }

            @Override
            public void nextMissing() {
                // The request died out, so clean up.
                if (mRequestId != null && CONTINUATIONS.containsKey(mRequestId)) {
                    Timber.d(String.format("removing continuation (id=%s)",
                            mRequestId));

                    CONTINUATIONS.remove(mRequestId);

                    // Also removes the id from any parent's sub-request list, so a parent NEXT no
                    // longer sends it.
                    maybeClearSubRequest(mRequestId);
                }
            }

            @Override
            public final void onFailure(int statusCode, Collection<String> errors) {
                super.onFailure(statusCode, errors);

                if (mRequestId != null && CONTINUATIONS.containsKey(mRequestId)) {
                    // A failure is passed to the stored continuation.
                    CONTINUATIONS.get(mRequestId).onFailure();
                }
            }

            protected abstract void reset();
        }

        /**
         * Not paged: recipients go through AddRecipients, a plain DataHandler.
         */
        private class NoteRecipients implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                mClient.getRecipientsForNote(noteId, new AddRecipients(noteId));
            }
        }

        /**
         * Comments for the note in api_id, paged through AddComments.
         */
        private class NoteComments
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                mClient.getCommentsForNote(apiId, new AddComments(nextId, apiId));
            }
        }

        /**
         * Finders are cleared once per request and inserted at each finish.
         */
        private class NoteFinders
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                mClient.getFindersForNote(apiId, new CollectAuthors(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearFinders(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertManyFinders(apiId, mValues);
                    }
                });
            }
        }

        /**
         * Stores each favoriter and favourite link as it arrives instead of buffering for finish.
         */
        private class NoteFavoriters
                extends RepeatableRequest {

            protected void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                mClient.getNoteFavoriters(apiId, new CollectAuthors(nextId) {
                    @Override
                    public void data(Author author) {
                        mAuthorsRepo.insertSingle(make(author));
                        mNotesRepo.insertFavoriteNote(author.getId(), apiId);
                    }
                });
            }
        }

        /**
         * Clears the note's tags on every start, after the base start.
         */
        private class NoteTags
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getTagsForNote(apiId, new CollectTags(nextId) {
                    @Override
                    public void start(int statusCode, int count) {
                        super.start(statusCode, count);

                        mTagsRepo.clearNote(apiId);
                    }

                    @Override
                    public void finish() {
                        mTagsRepo.insertManyForNote(apiId, mValues);
                    }
                });
            }
        }

        /**
         * Any Flag returned marks the note as flagged locally.
         */
        private class NoteFlags implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                cl.getFlagForNote(noteId, new DataHandler<Flag>() {
                    @Override
                    public void data(Flag data) {
                        mUserNotesRepo.insertFlaggedNote(noteId);
                    }
                });
            }
        }

        /**
         * Stores notemaps linked to the note in api_id.
         */
        private class NoteNotemaps extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long noteId,
                    Bundle extras) {

                cl.getNoteNotemaps(noteId, new AddNotemaps(nextId) {
                    @Override
                    public void finish() {
                        mNotemapsRepo.insertManyWithAssociatedNote(mNotemaps, mAuthors, noteId);

                        super.finish();
                    }
                });
            }
        }

        /**
         * Notes linked to the destination in api_id.
         */
        private class DestinationNotes
                extends RepeatableRequest {

            @Override
            protected void execute(FinderyApiClient cl, UUID nextId, long destinationId,
                    Bundle extras) {

                mClient.getDestinationNotes(destinationId, new AddDestinationNotes(nextId,
                        destinationId));
            }
        }

        /**
         * Notemaps linked to the destination in api_id.
         */
        private class DestinationNotemaps extends RepeatableRequest {
            @Override
            protected void execute(FinderyApiClient cl, UUID nextId, long destinationId,
                    Bundle extras) {

                mClient.getDestinationNotemaps(destinationId, new AddDestinationNotemaps(nextId,
                        destinationId));
            }
        }

        /**
         * DETAILS type 8: author details plus associated lists.
         */
        private class AuthorDetails
                extends RepeatableRequest {

            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                // These are the subtypes associated with getAuthor().
                int[] subTypes = {9, 10, 11, 1, 12};

                // Fans out one ASSOCIATED message per subtype under nextId before fetching the
                // author itself.
                overMultipleRepeatableRequests(nextId, subTypes,
                        new IEnqueueRepeatable() {
                            @Override
                            public void enqueue(int typeId, UUID next) {
                                associated(8, apiId, typeId, next);
                            }
                        });

                // The author is stored by AddAuthorHandler using the transaction runner and both
                // author repositories.
                mClient.getAuthor(apiId, new AddAuthorHandler(mDatabaseTransaction, mAuthorsRepo,
                        mUserAuthorsRepo));
            }
        }

        /**
         * DETAILS type 1: a note by id or by user-and-name prefix.
         */
        private class NoteDetails
                extends RepeatableRequest {
            public void execute(FinderyApiClient cl, UUID nextId, long noteId, Bundle extras) {
                // Associated requests that are queued along with the note itself.
                final int[] subTypes = new int[] {3, 4, 11, 5, 0, 15, 16};

                // A positive id is fetched directly; otherwise a path_prefix is needed.
                if (noteId > 0) {
                    mClient.getNote(noteId, new AddNoteDetails() {
                        @Override
                        public void start(int status, int count) {
                            super.start(status, count);

                            // Sub-requests go out when the note response starts, under the
                            // caller's nextId.
                            overMultipleRepeatableRequests(nextId, subTypes,
                                    new IEnqueueRepeatable() {
                                        @Override
                                        public void enqueue(int typeId, UUID next) {
                                            associated(1, noteId, typeId, next);
                                        }
                                    });
                        }
                    });

                    // A found status of true is posted for the note; its result is ignored.
                    mClient.postNoteFoundStatus(noteId, true, new DataHandler<>());
                } else if (extras.containsKey("path_prefix")) {
                    String userAndName = extras.getString("path_prefix");
                    if (!TextUtils.isEmpty(userAndName)) {
                        // By-name route: the note id is known only after the response, so
                        // sub-requests and the broadcast wait for finish.
                        mClient.getNoteByUserName(userAndName, new AddNoteDetails() {
                            @Override
                            public void finish() {
                                super.finish();

                                overMultipleRepeatableRequests(nextId, subTypes,
                                        new IEnqueueRepeatable() {
                                            @Override
                                            public void enqueue(int typeId, UUID next) {
                                                associated(1, mNoteId, typeId, next);
                                            }
                                        });

                                // Broadcasts type 1 with the note id learned from the response.
                                Intent i = new Intent("com.renmenix.findery.event.BY_USERNAME");
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", 1);
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_ID", mNoteId);
                                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);

                                mClient.postNoteFoundStatus(mNoteId, true, new DataHandler<>());
                            }
                        });
                    }
                }
            }
        }

        /**
         * DETAILS type 0: no sub-requests; the by-name route broadcasts the id it learned.
         */
        private class NotemapDetails implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long notemapId, Bundle extras) {
                if (notemapId > 0) {
                    mClient.getNotemap(notemapId, new AddNotemapDetails());
                } else if (extras.containsKey("path_prefix")) {
                    String userAndName = extras.getString("path_prefix");
                    if (!TextUtils.isEmpty(userAndName)) {
                        mClient.getNotemapByUserName(userAndName, new AddNotemapDetails() {
                            @Override
                            public void finish() {
                                super.finish();

                                Intent i = new Intent("com.renmenix.findery.event.BY_USERNAME");
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", 0);
                                i.putExtra("com.renmenix.findery.extra.BY_USERNAME_ID", mNotemapId);
                                LocalBroadcastManager.getInstance(ApiService.this).sendBroadcast(i);
                            }
                        });
                    }
                }
            }
        }

        /**
         * The author's notes are cleared once per request and inserted at each finish.
         */
        private class AuthorNotes
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getNotesForAuthor(apiId, new CollectNotes(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearNotes(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertNotesForAuthor(apiId, mValues);
                    }
                });
            }
        }

        /**
         * The author's favourite notes are cleared once per request and inserted with their
         * authors.
         */
        private class AuthorFavorites
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getAuthorFavorites(apiId, new CollectNotes(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mNotesRepo.clearFavorites(apiId);
                    }

                    public void finish() {
                        mNotesRepo.insertFavoriteNotesForAuthor(apiId, mValues, mAuthors);
                    }
                });
            }
        }

        /**
         * The author's followers are cleared once per request and inserted at each finish.
         */
        private class AuthorFollowers
                extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getFollowersForAuthor(apiId, new CollectFollowers(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearFollowers(apiId);
                    }

                    @Override
                    public void finish() {
                        mAuthorsRepo.insertFollowersForAuthor(apiId, mValues);
                    }
                });
            }
        }

        /**
         * Accounts the author follows are cleared once per request and inserted at each finish.
         */
        private class AuthorFollowing extends RepeatableRequest {
            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle badApiId) {
                cl.getFollowingForAuthor(apiId, new CollectFollowers(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearFollowing(apiId);
                    }

                    @Override
                    public void finish() {
                        mAuthorsRepo.insertFollowingForAuthor(apiId, mValues);
                    }
                });
            }
        }

        /**
         * The author's notemaps are cleared once per request and inserted at each finish.
         */
        private class AuthorNotemaps
                extends RepeatableRequest {

            @Override
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                cl.getNotemapsForAuthor(apiId, new CollectNotemaps(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mAuthorsRepo.clearNotemaps(apiId);
                    }

                    public void finish() {
                        mAuthorsRepo.insertNotemapsForAuthor(apiId, mValues);
                    }
                });
            }
        }

        /**
         * FOLLOWED type 12: places the user follows are cleared once per request and inserted at
         * each finish.
         */
        private class PlacesFollowed
                extends RepeatableRequest {
            public void execute(FinderyApiClient cl, UUID nextId, long apiId, Bundle extras) {
                cl.getAuthorFollowedPlaces(apiId, new CollectPlaces(nextId) {
                    @Override
                    public void reset() {
                        super.reset();
                        mPlacesRepo.clearFollowed(apiId);
                    }

                    @Override
                    public void finish() {
                        mPlacesRepo.insertFollowedForAuthor(apiId, mValues);
                    }
                });
            }
        }

        /**
         * The note id comes from the general API_ID key in extras; type and text describe the
         * flag.
         */
        private class PostNoteFlag implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                final long idCopy = extras.getLong("com.renmenix.findery.extras.API.general.API_ID");
                String type = extras.getString("com.renmenix.findery.bundle.arg.type");
                String text = extras.getString("com.renmenix.findery.bundle.arg.text");

                cl.postNoteFlag(idCopy, type, text, new DataHandler<Flag>() {
                    @Override
                    public void data(Flag flag) {
                        Timber.i("Successful Note Flag post: " + flag);

                        mUserNotesRepo.insertFlaggedNote(idCopy);
                    }

                    @Override
                    public void onFailure(int statusCode, Collection<String> messages) {
                        super.onFailure(statusCode, messages);
                        broadcastConnectionError(ApiService.this.getString(R.string.no_connectivity_dialog_message,
                                ApiService.this.getString(R.string.no_connectivity_dialog_message_flag)));
                    }
                });
            }
        }

        /**
         * On 201 the note is refetched and the favourite recorded in both repositories; tracking
         * runs for every response.
         */
        private class PostNoteFavorite implements IRequest {
            @Override
            public void execute(FinderyApiClient cl, long noteId, Bundle extras) {
                long copyOfNoteId = extras.getLong("notes_id");

                cl.postNoteFavorite(copyOfNoteId, new DataHandler<Data>() {
                    @Override
                    public void start(int statusCode, int count) {
                        Tracking.objectCategoryEvent("favorite", "note", copyOfNoteId);
                        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));

                        if (statusCode == 201) { // Created (success)
                            mClient.getNote(copyOfNoteId, new AddNote());
                            mNotesRepo.insertFavoriteNote(CurrentUser.apiId(), copyOfNoteId);
                            mUserNotesRepo.insertFavoriteNote(CurrentUser.apiId(), copyOfNoteId);
                            mUserNotesRepo.updateFavoriteRelationshipsUser(true, copyOfNoteId);
                        }
                    }

                    @Override
                    public void onFailure(int status, Collection<String> errors) {
                        super.onFailure(status, errors);

                        broadcastConnectionError(ApiService.this.getString(R.string.no_connectivity_dialog_message,
                                ApiService.this.getString(R.string.no_connectivity_dialog_message_note_favorite)));
                    }
                });
            }
        }
    }
}
