/*
 * Runs a started background service that gets the device's location through the fused location
 * API, turns coordinates into an address, and announces the results with in-process broadcasts.
 * Intents passed to onStartCommand become messages for a handler bound to a private background
 * thread, so connecting, disconnecting and address lookups run one at a time in the order posted.
 * On connect, the last known location is broadcast and its address looked up; if there is none, a
 * fast high-accuracy request runs until the first fix and then drops to default settings. A
 * separate client registers activity recognition updates for the service's lifetime, delivered to
 * another service through a pending intent.
 */
package com.renmenix.findery.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.utils.LocationUtils;
import com.renmenix.findery.utils.geocoderplus.AddressV3;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * Manages the Google API clients used for location updates, address lookups and activity
 * recognition, and broadcasts the results locally.
 */
public class LocationService extends Service {

    /**
     * Message codes for LocationHandler; handleMessage dispatches on these and ignores any other
     * value.
     */
    private static final int MSG_CONNECT = 5001;
    private static final int MSG_DISCONNECT = 5002;
    private static final int MSG_UPDATE_ADDRESSES = 5003;

    public static final int DETECTION_INTERVAL_MILLISECONDS = 20000;

    /**
     * Used only for the request made when no last location was found; makeLocationRequest
     * otherwise leaves the request's defaults in place.
     */
    public static final int INITIAL_AGGRESSIVE_UPDATE_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * Interval of the initial aggressive request: 1000 ms, one update per second until the first
     * fix arrives.
     */
    public static final int INITIAL_AGGRESSIVE_UPDATE_MILLIS = 1000;

    /**
     * Its public methods only post messages, so the work in handleConnect, handleDisconnect and
     * handleUpdateAddresses runs on this handler's looper thread in the order the messages were
     * posted.
     */
    private class LocationHandler extends Handler {
        /**
         * Null until the first connect and again after teardown; connectToService and
         * checkServiceAvailable use null to mean a fresh client must be built.
         */
        private GoogleApiClient mClient;
        /**
         * Created once on the first registration and then reused, which is why re-registering
         * removes it from the client before requesting again.
         */
        private LocationListener mLocationListener;
        private Context mContext;
        /**
         * A suspension drops the client and broadcasts a disconnect, so a later connect starts
         * over with a newly built client.
         */
        private GoogleApiClient.ConnectionCallbacks mCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // if we failed to notify of a cached location, turn on aggressive location updates
                // to grab a final location
                registerForUpdates(!notifyUpdatedLocation());
            }

            @Override
            public void onConnectionSuspended(int i) {
                teardownClient();
                broadcastDisconnected();
            }
        };
        /**
         * On failure the client is dropped and both the error code and any resolution intent from
         * ConnectionResult are broadcast, so a receiver can try to resolve the problem.
         */
        private GoogleApiClient.OnConnectionFailedListener mFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                teardownClient();
                broadcastFailed(connectionResult.getErrorCode(), connectionResult.getResolution());
            }
        };

        public LocationHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        public void connect() {
            sendMessage(obtainMessage(MSG_CONNECT));
        }

        public void disconnect() {
            sendMessage(obtainMessage(MSG_DISCONNECT));
        }

        /**
         * Wraps bare coordinates under the same key the lookup intent uses but adds no request id,
         * so the resulting address broadcast carries no id.
         */
        public void updateAddresses(LatLng latLng) {
            Bundle extras = new Bundle();
            extras.putParcelable("com.renmenix.findery.extras.LOCATION.lookup.COORDINATES", latLng);
            updateAddresses(extras);
        }

        /**
         * The bundle goes to the looper thread unchanged; handleUpdateAddresses reads the
         * coordinates and the optional request id from it.
         */
        public void updateAddresses(Bundle extras) {
            sendMessage(obtainMessage(MSG_UPDATE_ADDRESSES, extras));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    handleConnect();
                    break;
                case MSG_DISCONNECT:
                    handleDisconnect();
                    break;
                case MSG_UPDATE_ADDRESSES:
                    handleUpdateAddresses((Bundle)msg.obj);
                    break;
                default:
                    break;
            }
        }

        /**
         * checkServiceAvailable already broadcasts the unavailable event when it fails, so nothing
         * else is needed here.
         */
        private void handleConnect() {
            if (checkServiceAvailable()) {
                connectToService();
            }
        }

        /**
         * Does nothing when no client exists, so a second disconnect in a row has no effect.
         */
        private void handleDisconnect() {
            if (mClient != null) {
                mClient.disconnect();
                teardownClient();
            }
        }

        /**
         * Runs on the looper thread, so the blocking Geocoder and web calls stay off the main
         * thread. The Geocoder is asked for at most one match, and the web API fallback runs only
         * when it returns null or an empty list.
         */
        private void handleUpdateAddresses(Bundle extras) {
            LatLng latLng = (LatLng)extras.getParcelable("com.renmenix.findery.extras.LOCATION.lookup.COORDINATES");
            String uuid = extras.getString("com.renmenix.findery.extras.LOCATION.lookup.UUID");
            Geocoder gc = new Geocoder(LocationService.this);
            if (latLng != null) {
                try {
                    List<Address> addresses = gc.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // The formatted string is only logged; receivers get the whole Address.
                        // With no address lines, getMaxAddressLineIndex is -1 and the first part
                        // is empty, giving for example ", Paris, France".
                        String addrFormatted = String.format(
                                "%s, %s, %s",
                                address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                                address.getLocality(),
                                address.getCountryName());
                        Timber.v(String.format("handleUpdateAddresses: found address [%s] for location [%s]", addrFormatted, latLng.toString()));
                        broadcastAddress(address, uuid);
                    } else {
                        Timber.v("handleUpdateAddresses: found no address for location, falling back to web api");
                        AddressV3 addr = LocationUtils.getAddressFromLatLngUsingWebApi(getApplicationContext(), latLng);
                        if (addr != null) {
                            Timber.v(String.format("handleUpdateAddresses: web api found [%s] for location [%s]", addr.getFormattedAddress(), latLng.toString()));
                            // The web result is converted to a platform Address so receivers see
                            // one type whatever the source.
                            Address address = addr.toAddress();
                            broadcastAddress(address, uuid);
                        } else {
                            Timber.w("handleUpdateAddresses: web api also found no address for location");
                        }
                    }
                } catch (IOException e) {
                    // Every lookup failure is only logged and no address broadcast is sent, so a
                    // requester waiting on its id gets no reply.
                    Timber.w("IOException getting addresses: " + e);
                } catch (IllegalArgumentException e) {
                    Timber.w("Bad location argument: " + latLng);
                } catch (Exception e) {
                    Timber.w(String.format("general location failure for [%s]: %s", latLng, e));
                }
            } else {
                Timber.w("no location provided");
            }
        }

        /**
         * Builds and connects a client only when none exists; if one exists and is connected, it
         * just re-broadcasts the last location. A client that exists but is still connecting is
         * left alone, since its onConnected will do the broadcast.
         */
        private void connectToService() {
            if (mClient == null) {
                mClient = new GoogleApiClient.Builder(mContext)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(mCallbacks)
                        .addOnConnectionFailedListener(mFailedListener)
                        .build();
                mClient.connect();
            } else if (mClient.isConnected()) {
                notifyUpdatedLocation();
            }
        }

        /**
         * aggressiveInitially is captured only when the listener is first created; later calls
         * reuse that listener and its flag.
         */
        private void registerForUpdates(boolean aggressiveInitially) {
            LocationRequest request = makeLocationRequest(aggressiveInitially);
            if (mLocationListener == null) {
                mLocationListener = new LocationListener() {
                    // True only for a listener created in aggressive mode; the first fix clears it
                    // and re-registers with a default request, so the one-second high-accuracy
                    // rate lasts for a single update.
                    boolean mRedoRegistration = aggressiveInitially;

                    @Override
                    public void onLocationChanged(Location location) {
                        Timber.d("location has changed: " + location);
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // Each fix is broadcast and its address lookup is queued on this handler.
                        notifyUpdatedLocation(latLng);
                        if (mRedoRegistration) {
                            mRedoRegistration = false;
                            registerForUpdates(false);
                        }
                    }
                };
            } else {
                // Removing first leaves the listener registered under the new request alone.
                LocationServices.FusedLocationApi.removeLocationUpdates(mClient, mLocationListener);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mClient, request, mLocationListener);
        }

        private LocationRequest makeLocationRequest(boolean aggressiveInitially) {
            LocationRequest result = LocationRequest.create();
            // on cold start, go fast and aggressive to get to the "current" place the user is in
            if (aggressiveInitially) {
                result.setInterval(INITIAL_AGGRESSIVE_UPDATE_MILLIS);
                result.setPriority(INITIAL_AGGRESSIVE_UPDATE_PRIORITY);
            }
            return result;
        }

        /**
         * Find the last known location, and broadcast it
         */
        private boolean notifyUpdatedLocation() {
            // Returns true only when a client exists and reports a last location; onConnected
            // turns false into an aggressive registration.
            boolean success = false;
            Location location = null;
            if (mClient != null) {
                location = LocationServices.FusedLocationApi.getLastLocation(mClient);
            } else {
                Timber.w("attempting to notify of location with null client");
            }
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                Timber.d("sending last location: " + latLng);
                success = notifyUpdatedLocation(latLng);
            } else {
                Timber.d("no last location to send");
            }
            return success;
        }

        /**
         * Broadcasts the location at once and posts an address lookup message, so the address
         * broadcast comes later, after any messages already queued. Returns false only for null
         * input.
         */
        private boolean notifyUpdatedLocation(LatLng location) {
            boolean success = true;
            if (location != null) {
                broadcastLocation(location);
                updateAddresses(location);
            } else {
                Timber.d("no last location");
                success = false;
            }
            return success;
        }

        /**
         * Play services are checked only while no client exists; with a client already built the
         * check is skipped and true is returned. A failing result code is broadcast as the
         * unavailable event.
         */
        private boolean checkServiceAvailable() {
            boolean isAvailable = true;
            if (mClient == null) {
                int isAvailableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LocationService.this);
                isAvailable = isAvailableCode == ConnectionResult.SUCCESS;
                if (!isAvailable) {
                    broadcastUnavailable(isAvailableCode);
                }
            }
            return isAvailable;
        }

        /**
         * Drops the reference so the next connect builds a new client; it does not disconnect,
         * which handleDisconnect does before calling this.
         */
        private void teardownClient() {
            if (mClient != null) {
                mClient.unregisterConnectionCallbacks(mCallbacks);
                mClient = null;
            }
        }
    }

    /**
     * Looper of the background thread, kept so onDestroy can quit it.
     */
    private Looper mLooper;
    private LocationHandler mHandler;
    /**
     * Separate client for activity recognition, connected from onCreate until onDestroy regardless
     * of the location client's state.
     */
    private GoogleApiClient mGoogleApiActivityClient;
    private PendingIntent mActivityRecognitionPendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("starting service");
        // The handler must exist before onStartCommand runs, since that method posts to it without
        // a null check.
        makeHandler();
        startActivityRecognition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("stopping service");
        stopActivityRecognition();
        // Posts a disconnect message; quitSafely() lets the looper run it, and any message already
        // due, before it stops.
        mHandler.disconnect();
        mLooper.quitSafely();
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent and unknown actions are ignored. START_NOT_STICKY means the system does
        // not recreate the service with a null intent after killing it.
        if (intent != null) {
            String act = intent.getAction();
            if ("com.renmenix.findery.action.LOCATION.CONNECT".equals(act)) {
                mHandler.connect();
            } else if ("com.renmenix.findery.action.LOCATION.DISCONNECT".equals(act)) {
                mHandler.disconnect();
            } else if ("om.renmenix.findery.action.LOCATION.LOOKUP_ADDRESS".equals(act)) {
                mHandler.updateAddresses(intent.getExtras());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface, so callers reach it through intents.
        return null;
    }

    private void makeHandler() {
        // Background priority keeps geocoding and client work from competing with the UI thread;
        // this thread's looper backs LocationHandler.
        HandlerThread locationThread = new HandlerThread("LocationService.Thread", Process.THREAD_PRIORITY_BACKGROUND);
        locationThread.start();
        mLooper = locationThread.getLooper();
        mHandler = new LocationHandler(mLooper, this);
    }


    /* Status broadcasts */
    private void broadcastUnavailable(int errorCode) {
        Intent intent = new Intent("com.renmenix.findery.event.location.UNAVAILABLE");
        intent.putExtra("com.renmenix.findery.extra.general.RESULTCODE", errorCode);
        broadcast(intent);
    }

    private void broadcastFailed(int errorCode, PendingIntent resolution) {
        Intent intent = new Intent("com.renmenix.findery.event.location.FAILED");
        intent.putExtra("com.renmenix.findery.extra.general.RESULTCODE", errorCode);
        intent.putExtra("com.renmenix.findery.extra.location.FAILED_RESOLUTION", resolution);
        broadcast(intent);
    }

    private void broadcastLocation(LatLng location) {
        // Each location goes out under the connected event, carrying the coordinates as a LatLng
        // extra.
        Intent intent = new Intent("com.renmenix.findery.event.location.CONNECTED");
        intent.putExtra("com.renmenix.findery.extra.general.LOCATION", location);
        broadcast(intent);
    }

    private void broadcastDisconnected() {
        Intent intent = new Intent("com.renmenix.findery.event.location.DISCONNECTED");
        broadcast(intent);
    }

    private void broadcastAddress(Address addr, String uuid) {
        Intent intent = new Intent("com.renmenix.findery.event.location.ADDRESS");
        intent.putExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS", addr);
        // The request id is added only for lookups that supplied one, so addresses found
        // automatically after a location update carry none.
        if (uuid != null) {
            intent.putExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID", uuid);
        }
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /* Activity recognition code */
    private void initActivityRecognition() {
        // prep the client, and put it in an unconnected state
        mGoogleApiActivityClient = new GoogleApiClient.Builder(this)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        requestActivityUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Timber.w("ActivityRecognition conntection suspended cause: " + i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Timber.w("failed to connect to activity recognition: " + connectionResult);
                    }
                })
                .build();

        // Activity results go to ActivityRecognitionIntentService; FLAG_UPDATE_CURRENT reuses any
        // matching pending intent with request code 0 and replaces its extras.
        Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
        mActivityRecognitionPendingIntent = PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    private void startActivityRecognition() {
        Timber.d("starting activity recognition");
        initActivityRecognition();
        // initActivityRecognition builds a new client on each start; the connection completes
        // asynchronously and onConnected then calls requestActivityUpdates.
        mGoogleApiActivityClient.connect();
    }

    private void stopActivityRecognition() {
        Timber.d("stopping activity recognition");
        mGoogleApiActivityClient.disconnect();
    }

    private void requestActivityUpdates() {
        Timber.d("requesting activity updates");
        // An interval of 0 ms asks for activity updates as often as the service delivers them.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleApiActivityClient,
                0L,
                mActivityRecognitionPendingIntent);
    }
}
