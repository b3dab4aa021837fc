/*
 * Shows the user's address, region and weather in a panel that switches between a location
 * container and a welcome/status container. On activity creation it asks LocationService to
 * connect, listens for location, address and weather broadcasts, and arms a ten-second timer that
 * shows a check-settings message if no update arrives first. Each update fills its text views and
 * calls hidePlaceHolder. That call cancels the timer and either shows the location container at
 * once or, while the welcome preference is set, keeps the welcome text up and schedules a
 * five-second hider. Both timers are cancelled on pause and when the view is destroyed.
 */
package com.renmenix.findery.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.utils.Localization;
import com.renmenix.findery.utils.UIUtils;

import timber.log.Timber;

public class LocationInfoFragment extends Fragment {

    /**
     * Milliseconds for postDelayed: the welcome text stays five seconds after the first update.
     */
    private static final int WELCOME_MSG_DISPLAY_DURATION = 5000;

    /**
     * Milliseconds; the log divides by 1000 to report 10 seconds.
     */
    private static final int LOCATION_ERROR_MSG_DISPLAY_DELAY = 10000;

    private View mLocationContainer;

    private View mWelcomeContainer;

    private TextView mWelcomeMsgTextView;

    private Handler mHandler = new Handler();

    /**
     * Clears the preference so later views skip the welcome, then reveals the location container.
     */
    private Runnable mWelcomeMsgHider = new Runnable() {
        @Override
        public void run() {
            Preferences.setShowWelcomeMsg(getActivity(), false);
            mLocationContainer.setVisibility(View.VISIBLE);
            mWelcomeContainer.setVisibility(View.GONE);
        }
    };

    /**
     * Fires only if no update reached hidePlaceHolder within the delay; it reuses the welcome
     * container to show the settings hint.
     */
    private Runnable mLocationErrorDisplayer = new Runnable() {
        @Override
        public void run() {
            Timber.w("Location info was not received within " + (LOCATION_ERROR_MSG_DISPLAY_DELAY / 1000) + " seconds");

            Preferences.setShowWelcomeMsg(getActivity(), false);

            mLocationContainer.setVisibility(View.GONE);
            mWelcomeContainer.setVisibility(View.VISIBLE);
            mWelcomeMsgTextView.setText(R.string.discovery_check_location_settings);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            // Do not update when view is offscreen
            if (getView() == null) {
                Timber.d("View is null");
                return;
            }

            Timber.d("action: " + act);

            if ("com.renmenix.findery.event.location.CONNECTED".equals(act)) {
                updateLocation((LatLng) intent.getParcelableExtra("com.renmenix.findery.extra.general.LOCATION"));
            } else if ("com.renmenix.findery.event.location.ADDRESS".equals(act)
                    && !intent.hasExtra("com.renmenix.findery.extra.location.ADDRESS_REQUEST_ID")) {
                // Address events carrying a request id extra are not handled here; only those
                // without it update the panel.
                updateLocation((Address) intent.getParcelableExtra("com.renmenix.findery.extra.location.ADDRESS_ADDRESS"));
            } else if ("com.renmenix.findery.event.weather.UPDATED".equals(act)) {
                // A missing temperature extra reads as 0.
                updateWeather(intent.getDoubleExtra("com.renmenix.findery.event.weather.TEMPERATURE", 0),
                        intent.getStringExtra("com.renmenix.findery.event.weather.UNITS"),
                        intent.getStringExtra("com.renmenix.findery.event.weather.ICON"));
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_location_info, container, false);

        mLocationContainer = view.findViewById(R.id.container_location);
        mWelcomeContainer = view.findViewById(R.id.container_welcome_message);

        mWelcomeMsgTextView = (TextView) UIUtils.findViewById(view, R.id.label_location_welcome);

        // The initial text depends on whether the welcome is still pending from an earlier view.
        if (Preferences.getShowWelcomeMsg(getActivity())) {
            mWelcomeMsgTextView.setText(R.string.discovery_welcome_message);
        } else {
            mWelcomeMsgTextView.setText(R.string.discovery_searching_for_location);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sendLocationUpdate();
        register();
        // The timer stays pending until hidePlaceHolder, onPause or onDestroyView cancels it.
        mHandler.postDelayed(mLocationErrorDisplayer, LOCATION_ERROR_MSG_DISPLAY_DELAY);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onActivityCreated so the receiver is gone once the view
        // is.
        unregister();
        super.onDestroyView();
        mHandler.removeCallbacks(mWelcomeMsgHider);
        mHandler.removeCallbacks(mLocationErrorDisplayer);
    }

    private void register() {
        IntentFilter filt = new IntentFilter();
        filt.addAction("com.renmenix.findery.event.location.CONNECTED");
        filt.addAction("com.renmenix.findery.event.location.ADDRESS");
        filt.addAction("com.renmenix.findery.event.weather.UPDATED");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filt);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void sendLocationUpdate() {
        Intent i = new Intent(getActivity(), LocationService.class);
        i.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        getActivity().startService(i);
    }

    private void updateLocation(LatLng l) {
        Timber.d("updated location: " + l);

        // A bare LatLng has no address, so this placeholder shows until an ADDRESS event replaces
        // it.
        setAddressText(getString(R.string.no_address_found));

        hidePlaceHolder();
    }

    private void updateLocation(Address address) {
        Timber.d("updated address:" + address);

        setAddressText(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
        // A null locality becomes an empty string; the country name is passed as is.
        setRegionText(getString(R.string.format_location_region,
                (address.getLocality() != null ? address.getLocality() : ""), address.getCountryName()));

        hidePlaceHolder();
    }

    private void updateWeather(double temperature, String units, String icon) {
        // getView is non-null here because the receiver returns early when it is null.
        TextView view = (TextView) getView().findViewById(R.id.label_location_temperature);
        view.setText(Localization.formatTemperature(getActivity(), temperature, units));
        // The icon resource goes in the right-hand drawable slot beside the temperature.
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, UIUtils.lookupWeatherIcon(icon), 0);
        hidePlaceHolder();
    }

    private void setAddressText(String text) {
        TextView v = (TextView) getView().findViewById(R.id.label_location_address);
        v.setText(text);
    }

    private void setRegionText(String text) {
        TextView v = (TextView) getView().findViewById(R.id.label_location_region);
        v.setText(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the hider had not yet run, the welcome preference stays set and the welcome appears
        // again next time.
        mHandler.removeCallbacks(mWelcomeMsgHider);
        mHandler.removeCallbacks(mLocationErrorDisplayer);
    }

    private void hidePlaceHolder() {
        // In case there was a lingering error-displayer
        mHandler.removeCallbacks(mLocationErrorDisplayer);

        // The containers are assigned only in onCreateView, so this guards against calls without a
        // built view.
        if (mLocationContainer != null && mWelcomeContainer != null) {
            if (Preferences.getShowWelcomeMsg(getActivity())) {
                // Removing before posting restarts the five-second window on each update; for
                // example, updates at 0 s and 3 s hide the welcome at 8 s, not 5 s.
                mHandler.removeCallbacks(mWelcomeMsgHider);
                mHandler.postDelayed(mWelcomeMsgHider, WELCOME_MSG_DISPLAY_DURATION);
                mWelcomeMsgTextView.setText(R.string.discovery_welcome_message);
            } else {
                mLocationContainer.setVisibility(View.VISIBLE);
                mWelcomeContainer.setVisibility(View.GONE);
                mWelcomeMsgTextView.setText(R.string.discovery_searching_for_location);
            }
        }
    }
}
