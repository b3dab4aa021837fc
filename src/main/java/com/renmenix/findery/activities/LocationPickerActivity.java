/*
 * Shows a map under a marker image and lets the user pick a location. Each camera change stores
 * the camera target and zoom, and the target is reverse-geocoded into the address field. With
 * request code 1002, Done sends the typed place name and the selected coordinate through
 * ApiServiceClient. The activity then shows a progress bar and waits for a NAME_PLACE or
 * NAME_PLACE_ERROR local broadcast, or a 10-second timeout. In any other mode, Done returns the
 * coordinate, the address text and the zoom as the activity result. The nested map fragment
 * reports camera changes to the activity and runs forward searches, and its wrapper blocks map
 * touches while the progress bar is visible.
 */
package com.renmenix.findery.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.fragments.maps.SharedMapFragment;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.utils.ImageCropUtil;
import com.renmenix.findery.utils.LocationUtils;
import com.renmenix.findery.utils.MapUtils;
import com.renmenix.findery.utils.ToastUtils;
import com.renmenix.findery.utils.UIUtils;
import com.renmenix.findery.utils.geocoderplus.AddressV3;

/**
 * LocationPickerActivity
 * Lets the user choose a location
 */
public class LocationPickerActivity extends ChildActivity {

    /**
     * Read in onCreate as the starting location and written back into the result intent as the
     * picked one.
     */
    public static final String EXTRA_LOCATION_LATLNG =
            "com.renmenix.findery.extras.LocationPickerActivity.LATLNG";
    /**
     * Read once in onCreate: 1002 switches to create-place mode, and any other value, including
     * the default 0, gives plain picking.
     */
    public static final String EXTRA_LOCATION_REQUEST_CODE =
            "com.renmenix.findery.extras.LocationPickerActivity.REQUEST_CODE";
    /**
     * Result-only key that carries the address field's text, which the user may have edited,
     * rather than a geocoded Address object.
     */
    public static final String EXTRA_LOCATION_ADDRESS =
            "com.renmenix.findery.extras.LocationPickerActivity.ADDRESS";
    public static final String EXTRA_LOCATION_PLACE_NAME =
            "com.renmenix.findery.extras.LocationPickerActivity.PLACE_NAME";
    /**
     * Read as a float with default 10; the result carries the last zoom reported by the map.
     */
    public static final String EXTRA_LOCATION_ZOOM =
            "com.renmenix.findery.extras.LocationPickerActivity.ZOOM";

    /**
     * move() zooms to level 10 only when the current zoom is at or below this value. For example,
     * at zoom 5 the camera jumps to 10, while at zoom 12 it pans and keeps the zoom.
     */
    private static final float MAP_ZOOM_IN_THRESHOLD = 7.5f;
    /**
     * Delay of 200 passed to the fragment's post and repost calls for both the throttled reverse
     * lookup and the forward search.
     */
    private static final int ADDRESS_RESOLUTION_DELAY = 200;
    /**
     * Milliseconds, used with Handler.postDelayed, before mProgressBarRunnable stops waiting for a
     * create-place reply: 10 seconds.
     */
    private static final long PROGRESS_BAR_TIMEOUT = 10000L;

    /**
     * Taken from the intent, or SharedMapFragment.DEFAULT_LOCATION when absent, so it is non-null
     * after onCreate.
     */
    private LatLng mInitialLocation;

    /**
     * Latest camera target or current-location fix; getCurrentlySelectedLocation prefers it over
     * mInitialLocation.
     */
    private LatLng mLatestLocation;
    private Address mLatestAddress;
    /**
     * Starts from the intent extra and follows every camera change through updateZoom.
     */
    private float mLocationZoom;

    /**
     * Created in initMapFragment; setCurrentLocation and the search box call into it.
     */
    private LocationPickerMapFragment mGmapsFragment;
    private EditText mEditPlaceName;
    /**
     * Main-thread handler the fragment uses to delay its first camera move.
     */
    private Handler mHandler = new Handler();

    /**
     * Whether the user picked an existing place, in which case it makes no sense
     * to resolve locations anymore.
     */
    private boolean mVenuePicked = false;

    private int mRequestCode = 0;

    /**
     * Views related to creating place
     */
    protected ProgressBar mProgressBar;
    /**
     * Sends the create-place request; mReceiver handles the reply, which arrives as a local
     * broadcast.
     */
    private ApiServiceClient mClient;
    /**
     * Set only in create-place mode, and setEnabledViews dereferences it and mCreatePlaceClear
     * without a null check.
     */
    private EditText mEditCreatePlace;
    private ImageView mCreatePlaceClear;

    /**
     * Handlers for progress bar
     */
    protected Handler mProgressBarHandler = new Handler();
    /**
     * Timeout path: if no reply arrives within PROGRESS_BAR_TIMEOUT, input is re-enabled and the
     * same error toast as a failed request is shown. hideProgressBar removes this callback, so a
     * reply that arrives first cancels it.
     */
    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            setEnabledViews(true);
            hideProgressBar();
            ToastUtils.showToast(LocationPickerActivity.this, R.string.create_place_general_error,
                    Toast.LENGTH_SHORT);
        }
    };

    /**
     * Active only between a my-location button press and the first fix, because setCurrentLocation
     * unregisters it; later location broadcasts therefore do not move the map.
     */
    private BroadcastReceiver mCurrentLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
                LatLng location = intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION");
                setCurrentLocation(location);
            } else if ("com.renmenix.findery.event.location.ADDRESS".equals(act)) {
                // An address broadcast that carries a request id answers some other lookup, so
                // only untagged addresses are taken as the current position.
                if (!intent.hasExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID")) {
                    Address address = intent.getParcelableExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS");
                    setCurrentLocation(new LatLng(address.getLatitude(), address.getLongitude()));
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it catches the create-place outcome
     * for the whole activity lifetime.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renmenix.findery.event.NAME_PLACE".equals(action)) {
                handlePlaceCreatedEvent(intent);
            } else if ("com.renmenix.findery.event.NAME_PLACE_ERROR".equals(action)) {
                handlePlaceCreateError();
            }

        }
    };

    /**
     * Stores the fix, starts an address lookup and animates the map to it; that camera move also
     * reaches onCameraChange, which updates the location again.
     */
    private void setCurrentLocation(LatLng location) {
        mLatestLocation = location;
        updateLocation(mLatestLocation);
        mGmapsFragment.move(mLatestLocation);
        unRegisterCurrentLocationResolver();
    }

    /**
     * The service's answer comes back only as a CONNECTED or ADDRESS broadcast, so the resolver
     * must already be registered.
     */
    private void requestCurrentLocation() {
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(intent);
    }

    private void registerCurrentLocationResolver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.location.CONNECTED");
        filter.addAction("com.renmenix.findery.event.location.ADDRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mCurrentLocationReceiver,
                filter);
    }

    private void unRegisterCurrentLocationResolver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCurrentLocationReceiver);
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.NAME_PLACE");
        filter.addAction("com.renmenix.findery.event.NAME_PLACE_ERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        mClient = new ApiServiceClient(this);

        // Read before the action bar is built, because the mode decides which custom view gets
        // installed.
        mRequestCode = getIntent().getIntExtra(EXTRA_LOCATION_REQUEST_CODE, 0);
        // 1002: create place mode
        if (1002 == mRequestCode) {
            setupCreatePlaceActionBar();
        } else {
            setupActionBar();
        }

        /**
         * Create place progress bar
         */
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        /**
         * Marker
         */
        ImageView marker = (ImageView) findViewById(R.id.marker);
        // The default marker bitmap is cropped to a circle whose size comes from
        // MapUtils.getMarkerSize.
        Bitmap markerImage = MapUtils.getDefaultMarkerIcon(this);
        marker.setImageBitmap(ImageCropUtil.cropToCircle(this,
                markerImage, MapUtils.getMarkerSize(this)));

        mEditPlaceName = (EditText) UIUtils.findViewById(this, R.id.edit_place_name);
        mEditPlaceName.setOnEditorActionListener(mEditorActionListener);

        mInitialLocation = getIntent().getParcelableExtra(EXTRA_LOCATION_LATLNG);
        if (mInitialLocation == null) {
            mInitialLocation = SharedMapFragment.DEFAULT_LOCATION;
        }

        // Falls back to zoom 10 when the caller sends none.
        mLocationZoom = getIntent().getFloatExtra(EXTRA_LOCATION_ZOOM, 10);

        // initMapFragment must run before the location button can be pressed, because the button's
        // receiver and the search field both use mGmapsFragment.
        register();
        initMapFragment();
        initLocationButton();

        // Resolves the starting point so the address field is filled before the user moves the
        // map.
        updateLocation(mInitialLocation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    /**
     * Plain picking mode: the search field passes non-empty text to the fragment's forward search,
     * and for empty text it returns false, leaving the editor action unhandled.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_search);
        final EditText searchText = (EditText) UIUtils.findViewById(actionBar.getCustomView(), R.id.search_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (!TextUtils.isEmpty(searchText.getText())) {
                    UIUtils.hideKeyboard(LocationPickerActivity.this);
                    mGmapsFragment.search(searchText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        // The close button only clears the query and leaves the map where it is.
        UIUtils.findViewById(actionBar.getCustomView(), R.id.close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchText.setText("");
                    }
                }
        );
    }

    /**
     * Create-place mode: the custom view holds the place-name field and a clear icon, and
     * setEnabledViews toggles both while a request is running.
     */
    private void setupCreatePlaceActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_create_place);
        mEditCreatePlace = (EditText) UIUtils.findViewById(actionBar.getCustomView(), R.id.edittext_place_name);
        mCreatePlaceClear = (ImageView) UIUtils.findViewById(actionBar.getCustomView(), R.id.image_place_clear);
        mCreatePlaceClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mEditCreatePlace.setText("");
                    }
                }
        );
    }

    private void initLocationButton() {
        ImageButton myLocationButton = (ImageButton) findViewById(R.id.button_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering before starting the service lets the receiver catch the first
                // location broadcast.
                registerCurrentLocationResolver();
                requestCurrentLocation();
            }
        });
    }

    /**
     * Builds the fragment with the starting location and zoom as arguments and adds it to
     * container_maps at runtime.
     */
    private void initMapFragment() {
        Bundle args = new Bundle();
        args.putParcelable("map_location", mInitialLocation);
        args.putFloat("map_zoom", mLocationZoom);

        mGmapsFragment = new LocationPickerMapFragment();
        mGmapsFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_maps, mGmapsFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Falls back to mInitialLocation whenever mLatestLocation is null.
     */
    private LatLng getCurrentlySelectedLocation() {
        return mLatestLocation != null ? mLatestLocation : mInitialLocation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is ignored while a place is being created, and the isFinishing check avoids
                // calling finish twice.
                if (mProgressBar.getVisibility() != View.VISIBLE && !isFinishing()) {
                    finish();
                }
                break;
            case R.id.action_done:
                if (1002 == mRequestCode) {
                    // A request is sent only when none is in flight and the name field is
                    // non-empty; otherwise Done does nothing.
                    if (mProgressBar.getVisibility() != View.VISIBLE && mEditCreatePlace != null &&
                            !TextUtils.isEmpty(mEditCreatePlace.getText().toString())) {
                        // Disable input while the place is being created
                        setEnabledViews(false);
                        // We're currently creating a place
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Arms the timeout, which hideProgressBar cancels when a reply broadcast
                        // arrives.
                        mProgressBarHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
                        // Push to webservice
                        String placeName = mEditCreatePlace.getText().toString();
                        LatLng loc = getCurrentlySelectedLocation();
                        mClient.createPlace(placeName, loc);
                    }
                } else {
                    // Returns the field text as it stands, so the caller gets either the user's
                    // edit or the last geocoded line.
                    String address = mEditPlaceName.getText().toString();

                    // Set up intent extras
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOCATION_LATLNG, getCurrentlySelectedLocation());
                    intent.putExtra(EXTRA_LOCATION_ADDRESS, address);
                    intent.putExtra(EXTRA_LOCATION_ZOOM, mLocationZoom);

                    setResult(RESULT_OK, intent);

                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // Block back navigation while a place is being created
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Each call starts its own AsyncAddressResolver, and results are not matched to the call that
     * started them, so whichever finishes last fills the field. Lookups are skipped while
     * mVenuePicked is set, and any map touch clears it.
     */
    protected void updateLocation(LatLng newUpdatedLocation) {
        mLatestLocation = newUpdatedLocation;

        if (!mVenuePicked) {
            new LocationUtils.AsyncAddressResolver(this,
                    mAddressResolverListener).execute(mLatestLocation);
        }
    }

    protected void updateZoom(float newUpdatedZoom) {
        mLocationZoom = newUpdatedZoom;
    }

    private LocationUtils.AddressResolverListener mAddressResolverListener =
            new LocationUtils.AddressResolverListener() {

                @Override
                public void onAddressRetrieved(Address address) {
                    if (address != null) {
                        String addressText = "";
                        if (address.getMaxAddressLineIndex() >= 0) {
                            addressText = address.getAddressLine(0);
                            if (!TextUtils.isEmpty(address.getCountryName())) {
                                addressText += ", " + address.getCountryName();
                            }
                        }

                        mLatestAddress = address;
                        mEditPlaceName.setText(addressText);
                    }
                }
            };

    /**
     * MAPS
     */

    public static class LocationPickerMapFragment extends SharedMapFragment {

        public View mMapView;
        public MapWrapper mMapWrapper;

        /**
         * Deferred reverse lookup of the current camera target; it runs only through withValidMap,
         * once the map is available.
         */
        Runnable mThrottler = new Runnable() {
            @Override
            public void run() {
                withValidMap(new OnValidMap() {
                    @Override
                    public void with(GoogleMap map) {
                        getPickerActivity().updateLocation(map.getCameraPosition().target);
                    }
                });
            }
        };

        /**
         * Pending forward-search task, kept so that a newer search or onPause can remove it.
         */
        private Runnable mAddrToLocResolver;

        /**
         * Each camera change records the zoom and target immediately and also hands mThrottler to
         * repost with ADDRESS_RESOLUTION_DELAY.
         */
        private GoogleMap.OnCameraChangeListener mCameraChangedListener =
                new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        getPickerActivity().updateZoom(cameraPosition.zoom);
                        getPickerActivity().updateLocation(cameraPosition.target);
                        repost(mThrottler, ADDRESS_RESOLUTION_DELAY);
                    }
                };

        /**
         * Tapping the map only dismisses the keyboard and does not change the picked point.
         */
        private GoogleMap.OnMapClickListener mOnMapClickListener =
                new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        UIUtils.hideKeyboard(getPickerActivity());
                    }
                };

        /**
         * Wraps the map view in MapWrapper so touches can be intercepted before the map receives
         * them.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mMapView = super.onCreateView(inflater, container, savedInstanceState);
            mMapWrapper = new MapWrapper(getActivity());
            mMapWrapper.addView(mMapView);
            return mMapWrapper;
        }

        /**
         * Removes both pending tasks so no lookup stays queued while the fragment is paused.
         */
        @Override
        public void onPause() {
            super.onPause();
            remove(mThrottler);
            remove(mAddrToLocResolver);
        }

        private LocationPickerActivity getPickerActivity() {
            return (LocationPickerActivity) getActivity();
        }

        /**
         * While the progress bar is visible, every touch is consumed, which freezes the map during
         * place creation. Any other touch clears mVenuePicked so address lookups resume.
         */
        public class MapWrapper extends FrameLayout {
            public MapWrapper(Context context) {
                super(context);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                boolean handled;
                if (getPickerActivity().mProgressBar.getVisibility() == View.VISIBLE) {
                    handled = true;
                } else {
                    getPickerActivity().mVenuePicked = false;
                    handled = super.dispatchTouchEvent(ev);
                }

                return handled;
            }
        }

        /**
         * Runs only once the map is available; MAP_ZOOM_IN_THRESHOLD decides between zoom-and-pan
         * and a plain pan.
         */
        private void move(final LatLng loc) {
            withValidMap(new OnValidMap() {
                @Override
                public void with(final GoogleMap map) {
                    if (map.getCameraPosition().zoom <= MAP_ZOOM_IN_THRESHOLD) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 10));
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLng(loc));
                    }
                }
            });
        }

        /**
         * Forward geocoding: a new search removes the pending throttled lookup and any earlier
         * search, then posts a single task. With no result a toast is shown, and with no map the
         * result is dropped. Otherwise the camera pans there, which fires onCameraChange and
         * reverse-geocodes the new point.
         */
        private void search(final String locOrAddr) {
            // Calls which come in after each other are batched
            remove(mThrottler);
            remove(mAddrToLocResolver);
            mAddrToLocResolver = new Runnable() {
                @Override
                public void run() {
                    new LocationUtils.AsyncLocationResolver(getActivity(), new LocationUtils.LocationResolverListener() {
                        @Override
                        public void onLocationRetrieved(AddressV3 address) {
                            if (null == getMap() || null == address) {
                                if (null == address) {
                                    ToastUtils.showToast(getActivity(), R.string.no_location_found, Toast.LENGTH_SHORT);
                                }
                            } else {
                                getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                                        address.getLatitude(), address.getLongitude())));
                            }
                        }
                    }).execute(locOrAddr);
                }
            };
            post(mAddrToLocResolver, ADDRESS_RESOLUTION_DELAY);
        }

        @Override
        protected void prepareMap(final GoogleMap map, final LatLng loc, final float zoom) {
            map.setOnCameraChangeListener(mCameraChangedListener);
            map.setOnMapClickListener(mOnMapClickListener);

            // No "You are here" needed
            map.setMyLocationEnabled(false);

            // Offset left because the marker is offset as well
            map.setPadding((int) getResources().getDimension(R.dimen.map_left_padding), 0, 0, 0);

            // Without delayed pan and zoom, map does not update
            getPickerActivity().mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Pan and zoom to location
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));
                }
            }, 200);
        }
    }

    /**
     * Attached to the address field: the Done key only hides the keyboard, and the text itself is
     * read when the Done menu item is pressed.
     */
    private final TextView.OnEditorActionListener mEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        UIUtils.hideKeyboard(LocationPickerActivity.this);
                        handled = true;
                    }
                    return handled;
                }
            };

    /**
     * Returns the received broadcast intent as the result, so its extras reach the caller.
     */
    private void handlePlaceCreatedEvent(Intent intent) {
        setEnabledViews(true);
        hideProgressBar();

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Same recovery as the timeout runnable: input is re-enabled, the progress bar is hidden and
     * the timeout removed, then an error toast is shown.
     */
    private void handlePlaceCreateError() {
        setEnabledViews(true);
        hideProgressBar();
        ToastUtils.showToast(this, R.string.create_place_general_error, Toast.LENGTH_SHORT);
    }

    /**
     * Also removes the pending timeout so it cannot fire after a reply has been handled.
     */
    private void hideProgressBar() {
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        if (null != mProgressBarHandler && null != mProgressBarRunnable) {
            mProgressBarHandler.removeCallbacks(mProgressBarRunnable);
        }
    }

    /**
     * Touches only the create-place views, which are set up only when the request code is 1002.
     */
    private void setEnabledViews(boolean isEnabled) {
        mEditCreatePlace.setEnabled(isEnabled);
        mCreatePlaceClear.setEnabled(isEnabled);
    }
}
