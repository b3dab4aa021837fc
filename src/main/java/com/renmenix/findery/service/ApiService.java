package com.renmenix.findery.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.json.Interpreter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import timber.log.Timber;

public class ApiService extends Service {
	private static final int DEFAULT_MAP_NOTES_LIMIT = 10;
	private static final int DEFAULT_MAP_NOTE_POINTS_LIMIT = 100;
	private static final int MOTION_CONFIDENCE_LEVEL = 60;
	
    private static interface IRequest {
		void execute(FinderyApiClient client, long id, Bundle extras);
	}
    private static interface IEnqueueRepeatable {
    	void enqueue(int requestCode, UUID id);
    }
	private static final Map<Integer, Map<Integer, IRequest>> POSTS_ASSOCIATED
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> POSTS_ASSOCIATED_AUTHORS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> POSTS_ASSOCIATED_NOTEMAPS
		= Maps.newHashMap();
	private static final Map<Integer, Map<Integer, IRequest>> DELETES_ASSOCIATED
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES_ASSOCIATED_AUTHORS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES_ASSOCIATED_NOTEMAPS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> POSTS = Maps.newHashMap();
	private static final Map<Integer, IRequest> DELETES = Maps.newHashMap();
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
	private static final Map<Integer, ClientHandler.RepeatableRequest> NEWS
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> SEARCH
		= Maps.newHashMap();
	private static final Map<Integer, IRequest> TAG_NOTES
		= Maps.newHashMap();
	private static final ConcurrentHashMap<UUID, Interpreter.DataContinuation> CONTINUATIONS
		= new ConcurrentHashMap<UUID, Interpreter.DataContinuation>();
	
	/**
	 * Instance field, unlike CONTINUATIONS, so these groupings are lost when the service is
	 * recreated.
	 */
	private ConcurrentMap<UUID, Iterable<UUID>> MULTI_REQUEST_CONTINUATIONS
		= new ConcurrentHashMap<UUID, Iterable<UUID>>();
	
    private ClientHandler mHandler;
    private Looper mLooper;
    CurrentLocation mCurrentLocation;
    
    /**
     * Fans one logical request out into one enqueued request per code, each with its own random
     * id, and records those ids under nextId. With three codes, three sub-ids are stored; with
     * none, an empty list is stored.
     */
    private void overMultipleRepeatableRequests(final UUID nextId, Iterable<Integer> requestCodes,
    		IEnqueueRepeatable enqueue) {
    	List<UUID> nextIds = Lists.newArrayList();
    	UUID subNextId;
    	for(int requestCode : requestCodes) {
    		subNextId = UUID.randomUUID();
    		nextIds.add(subNextId);
    		enqueue.enqueue(requestCode, subNextId);
    	}
    	// The parent id maps to the sub-ids only after all are enqueued, so a sub-request that
    	// finishes during its enqueue call is not yet listed and cannot be removed from this list
    	// by maybeClearSubRequest.
    	MULTI_REQUEST_CONTINUATIONS.put(nextId, nextIds);
    }
    
    /**
     * Same fan-out for a primitive array, without boxing the codes into an Iterable.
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
    	Predicate<UUID> match = new Predicate<UUID>() {
    		@Override
    		public boolean apply(UUID input) {
    			return input != null && input.equals(nextId);
    		}
    	};
    	for(UUID k : MULTI_REQUEST_CONTINUATIONS.keySet()) {
    		// This modifies each list in place, which works because the lists stored here are
    		// mutable ArrayLists; a multi-request holding the id twice loses every copy.
    		Iterables.removeIf(MULTI_REQUEST_CONTINUATIONS.get(k), match);
    	}
    }
    
    static {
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
        // The handler must exist before register(), since a broadcast can arrive as soon as the
        // receiver is registered.
        makeHandler();
        register();
        startNotificationService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d(String.format("stopping service"));
        unregister();
        // The handler's looper is stopped last, after the receiver is unregistered, so no new
        // broadcast can queue work on a quitting thread.
        mLooper.quit();
    }
    
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
    	Timber.w("asked to trim memory by " + level);
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	Timber.w("warned of low memory conditions");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
    			updateLocation((LatLng) intent.getParcelableExtra(
    					"com.renmenix.findery.extra.general.LOCATION"));
            } else if(null != mCurrentLocation
            		&& "com.renmenix.findery.event.USER_IN_MOTION".equals(act)) {
            	// Missing extras default to a confidence of 0 and a type of 4.
            	mCurrentLocation.motion(intent.getIntExtra(
            			"com.renmenix.findery.extra.USER_IN_MOTION.CONFIDENCE", 0),
            			intent.getIntExtra(
            			"com.renmenix.findery.extra.USER_IN_MOTION.TYPE",
            			4));
            }
        }
    };
}
