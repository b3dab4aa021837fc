/*
 * Runs the app's main screen: a navigation drawer plus a four-tab pager whose last two tabs depend
 * on whether a user is signed in. On create it may start onboarding and the walkthrough, each
 * once, based on stored boolean preferences. It then registers a local broadcast receiver for
 * location failures, starts the location service, sends an app-open tracking event, may prompt the
 * user to enable location providers, and builds the tabs. A CurrentUser listener, attached only
 * between onResume and onPause, keeps the signed-in flag current, and each change of that flag
 * rebuilds the adapter's fragment list.
 */
package com.renmenix.findery.activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.fragments.NavigationDrawerFragment;
import com.renmenix.findery.fragments.SignInFragment;
import com.renmenix.findery.fragments.activity.FollowingFragment;
import com.renmenix.findery.fragments.activity.RecentFragment;
import com.renmenix.findery.fragments.activity.YouFragment;
import com.renmenix.findery.fragments.sections.HomeFragment;
import com.renmenix.findery.service.LocationService;
import com.renmenix.findery.ui.Fragments;
import com.renmenix.findery.ui.Interactions;

import java.util.List;

import timber.log.Timber;

/**
 * The main activity.
 */
public class MainActivity extends ConnectionAwareActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    public static final String PLAY_STORE_FINDERY_URL = "market://details?id=com.renmenix.findery";



    /**
     * Tab indices used by getPageTitle and the "You" notification jump; they match the order in
     * which refill adds fragments, so reordering refill means updating these too.
     */
    private static final int SECTION_DISCOVER = 0;
    private static final int SECTION_RECENT = 1;
    private static final int SECTION_FOLLOWING = 2;
    private static final int SECTION_YOU = 3;

    /**
     * Bundle key used only while signed out, because onSaveInstanceState writes only this value in
     * that case.
     */
    private static final String CURRENT_POSITION_KEY = "CURRENT_POSITION";

    //Tag used for logging.
    private static final String TAG = "findery/activities/MainActivity";


    /**
     * Used to track if the dialog is already shown
     */
    private static boolean mVisited = false;

    private PagerSlidingTabStrip mTabs;
    private ViewPager mMainPager;
    private TabPagerAdapter mPagerAdapter;
    private Menu mMenu;

    /**
     * Request code to use when launching the resolution activity
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mNavigationDrawer;

    /**
     * Starts false, so the adapter built in onCreate holds the signed-out tabs; onResume then
     * calls maybeChangeState, which refills the tabs if a user is signed in.
     */
    private boolean mSignedIn = false;
    /**
     * Kept current by the page listener, and saved and restored only while signed out.
     */
    private int mCurrentPosition = 0;

    /**
     * Receiver for broadcast intents from the {@link com.renmenix.findery.service.LocationService}
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String act = intent.getAction();
            Timber.d("action: " + act);

            // Location failed, try to fix.
            if("com.renmenix.findery.event.location.FAILED".equals(act)) {
                // The result code defaults to 0 when the extra is absent, and the resolution may
                // be null; handleLocationFailed then falls back to the Play services dialog
                // because the result has no resolution.
                handleLocationFailed(
                        intent.getIntExtra(
                                "com.renmenix.findery.extra.general.RESULTCODE",
                                0),
                        (PendingIntent)intent.getParcelableExtra("com.renmenix.findery.extra.location.FAILED_RESOLUTION")
                );
            }

            // Location unavailable, can't do anything.
            else if("com.renmenix.findery.event.location.UNAVAILABLE".equals(act)) {
                handleLocationUnavailable(
                        intent.getIntExtra(
                                "com.renmenix.findery.extra.general.RESULTCODE",
                                0));
            }
        }
    };

    /**
     * Registered on the tab strip rather than the pager, because the strip installs itself as the
     * pager's listener and forwards page events to this one.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
        }
    };

    private CurrentUser.IListener mUserListener = new CurrentUser.IListener() {
        @Override
        public void userChangeStarted(Account oldUser) {
        }

        @Override
        public void userChanged(Account newUser) {
            // A null account means signed out, so only a transition between signed-in and
            // signed-out rebuilds the tabs.
            maybeChangeState(newUser != null);
        }

        @Override
        public void userProfileUpdated(Account user) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setUpDrawer();

        // Show onboarding on the first launch while signed out.
        if (!CurrentUser.signedIn() &&
                Preferences.getBooleanPreference(
                        this,
                        "preferences.findery.discovery.first_time_launched",
                        true)) {

            // Set first time run to false.
            Preferences.setBooleanPreference(
                    this,
                    "preferences.findery.discovery.first_time_launched",
                    false);

            // Start up onboarding.
            final Intent intent = new Intent(this, LaunchActivity.class);
            // The preference is cleared before launching, so the onboarding opens at most once,
            // even if this activity is recreated.
            startActivity(intent);
        }

        // This check does not depend on sign-in state and defaults to true, so on a first
        // signed-out launch both onboarding and walkthrough are started.
        if (Preferences.getBooleanPreference(
                this,
                "preferences.findery.discovery.walkthrough_launched",
                true)) {

            // Mark the walkthrough as launched.
            Preferences.setBooleanPreference(
                    this,
                    "preferences.findery.discovery.walkthrough_launched",
                    false);

            // Start up walkthrough.
            final Intent intent = new Intent(this, WalkthroughActivity.class);
            startActivity(intent);
        }

        // register for updates from the location service
        register();

        // start up the location service
        startLocationService();

        // start up tracking and send the app-open event
        startActivityTracking();

        // Runs after the location service is started; the dialog only asks the user to change
        // settings and does not wait on the service.
        maybeShowLocationPrompt();

        // Set up the tab layout.
        initTabLayout();

        // A notification for the "You" feed opens its tab.
        if (ActivityConstants.SUBSECTION_ACTIVITY_YOU.equals(
                getIntent().getStringExtra(ActivityConstants.EXTRA_SUB_SECTION))) {
            // At this point the pager still holds the signed-out tabs, so index 3 is a
            // SignInFragment until onResume refills the adapter for a signed-in user.
            mMainPager.setCurrentItem(SECTION_YOU);
        }

        // In a new instance mSignedIn is still false here, so the position is restored whenever
        // state was saved. If the state was saved while signed in, the key is absent and getInt
        // returns 0, which opens the Discover tab.
        if (!mSignedIn && savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY);
            mMainPager.setCurrentItem(mCurrentPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only while resumed means user changes made while paused are missed by the
        // listener, so the next line re-checks the current state.
        CurrentUser.listen(mUserListener);

        maybeChangeState(CurrentUser.signedIn());
    }

    @Override
    public void onPause() {
        super.onPause();
        CurrentUser.forget(mUserListener);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only when signed in does the default state saving run; when signed out, super is skipped
        // and only the tab position goes into the bundle.
        if (mSignedIn) {
            super.onSaveInstanceState(outState);
        } else {
            // When signed out only the current tab position is saved.
            outState.putInt(CURRENT_POSITION_KEY, mCurrentPosition);
        }
    }

    private void setUpDrawer() {
        mNavigationDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mNavigationDrawer);
    }


    private void maybeChangeState(final boolean signedIn) {
        // Refilling only on a real transition keeps the existing fragments across ordinary
        // resumes.
        if (mSignedIn != signedIn) {
            mSignedIn = signedIn;
            // Replaces all four fragments with new instances, so any per-tab state in the old
            // fragments is lost.
            mPagerAdapter.refill();
        }
    }

    private void initTabLayout() {
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.main_tabs);
        mMainPager = (ViewPager) findViewById(R.id.main_pager);

        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mMainPager.setAdapter(mPagerAdapter);
        // A limit of 4 exceeds the three other pages, so all tabs stay alive rather than being
        // destroyed when scrolled away.
        mMainPager.setOffscreenPageLimit(4);
        mTabs.setViewPager(mMainPager);
        mTabs.setOnPageChangeListener(mOnPageChangeListener);
    }

    private void maybeShowLocationPrompt () {
        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);

        // The flag is static, so the prompt appears at most once per process, even across new
        // instances of this activity. It is set only after the dialog is actually shown.
        if (!mVisited) {
            // is network or GPS location not enabled?
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.dialog_title);
                alertDialog.setMessage(R.string.dialog_message);

                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        MainActivity.this.startActivity(intent);
                    }
                });

                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue normally...
                    }
                });

                // Showing a dialog on a finishing activity would attach it to a window that is
                // going away.
                if (!isFinishing()) {
                    alertDialog.show();
                    mVisited = true;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with register() in onCreate, so the receiver also gets location events while the
        // activity is paused or stopped.
        unregister();
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results with this request code are forwarded only while signed out, because only then do
        // positions 2 and 3 hold SignInFragment instances. The cast depends on mSignedIn agreeing
        // with CurrentUser.signedIn().
        if (requestCode == 32769 &&
                !CurrentUser.signedIn()) {

            final int pos = mMainPager.getCurrentItem();
            if (pos == 2 || pos == 3) {
                final SignInFragment signInFragment =
                        (SignInFragment)mPagerAdapter.getItem(pos);
                signInFragment.onActivityResult(
                        requestCode,
                        resultCode,
                        data);
            }
        }
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * After refill this list always holds exactly four fragments, in the order given by the
         * SECTION_ constants.
         */
        private List<Fragment> mFragments = Lists.newArrayList();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // Reads the outer activity's mSignedIn, so the adapter must be built after that field
            // has its current value.
            refill();
        }

        /**
         * Keeps a page in place only if its fragment is still in the list; otherwise it returns
         * POSITION_NONE so the pager destroys the page and asks getItem again. After refill every
         * old fragment is gone, so all four pages report POSITION_NONE and are rebuilt.
         */
        @Override
        public int getItemPosition(final Object obj) {
            int rv = POSITION_NONE;
            final int index = mFragments.indexOf(obj);
            if (-1 != index) {
                rv = index;
            }
            return rv;
        }

        public void refill() {
            mFragments.clear();
            mFragments.add(Fragments.instantiate(
                    MainActivity.this,
                    HomeFragment.class,
                    new Bundle()));
            mFragments.add(Fragments.instantiate(
                    MainActivity.this,
                    RecentFragment.class,
                    new Bundle()));
            if (mSignedIn) {
                mFragments.add(Fragments.instantiate(
                        MainActivity.this,
                        FollowingFragment.class,
                        new Bundle()));
                mFragments.add(Fragments.instantiate(
                        MainActivity.this,
                        YouFragment.class,
                        new Bundle()));
            } else {
                mFragments.add(Fragments.instantiate(
                        MainActivity.this,
                        SignInFragment.class,
                        new Bundle()));
                mFragments.add(Fragments.instantiate(
                        MainActivity.this,
                        SignInFragment.class,
                        new Bundle()));
            }
            // Triggers the pager to call getItemPosition for each live page and swap in the new
            // fragments.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void clear() {
            mFragments.clear();
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * Returns null for any position outside 0 to 3.
         */
        @Override
        public String getPageTitle(int position) {
            String rv = null;
            switch (position) {
                case SECTION_DISCOVER:
                    rv = getString(R.string.title_section_discovery);
                    break;

                case SECTION_RECENT:
                    rv = getString(R.string.title_activity_tab_recent);
                    break;

                case SECTION_FOLLOWING:
                    rv = getString(R.string.title_activity_tab_following);
                    break;

                case SECTION_YOU:
                    rv = getString(R.string.title_activity_tab_you);
                    break;
            }
            return rv;
        }
    }

    /**
     * Registers the activity for local action events.
     */
    private void register() {
        // register for location events
        IntentFilter filt = new IntentFilter();
        // These action strings must match the ones tested in mReceiver; an action left out here is
        // never delivered to it.
        filt.addAction("com.renmenix.findery.event.location.FAILED");
        filt.addAction("com.renmenix.findery.event.location.UNAVAILABLE");

        // Register it with the local broadcast manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);
    }

    /**
     * Unregisters the activity from local action events.
     */
    private void unregister() {
        // unregister location updates
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Starts location tracking.
     */
    private void startLocationService() {
        // The LOCATION.CONNECT action tells LocationService to start connecting; failures come
        // back through the local broadcasts registered in register().
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction("com.renmenix.findery.action.LOCATION.CONNECT");
        startService(intent);
    }

    /**
     * Handles a location connection failure on google play services.
     *
     * @param code the error code
     */
    private void handleLocationUnavailable(int code) {
        // Request code 0 is used here, unlike the resolution request code used in
        // handleLocationFailed.
        Interactions.showGooglePlayDialog(
                this,
                TAG,
                code,
                0);
    }

    /**
     * Handles a normal location connection failure.  Will
     * attempt to show some kind of prompt to fix it, otherwise will show
     * the Google play services dialog.
     *
     * @param code the Google play services error code
     * @param resolution the resolution to handle connection failure
     */
    private void handleLocationFailed(int code, PendingIntent resolution) {
        // Rebuilds a ConnectionResult from the broadcast's error code and resolution so the Play
        // services resolution API can be used on it.
        ConnectionResult r = new ConnectionResult(code, resolution);

        // Handles failure resolution by starting the resolution intent.
        boolean resolved = false;
        if(r.hasResolution()) {
            try {
                // Starts the resolution.
                r.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
                // Set only after the resolution activity has started; if sending the intent
                // throws, the Play services dialog below is shown instead.
                resolved = true;

            } catch (IntentSender.SendIntentException e) {
                Timber.d("failed to start resolution");
            }
        }

        // Handles the rest of the failures by showing the Google Play
        // error dialog.
        if(!resolved) {
            Interactions.showGooglePlayDialog(
                    this,
                    TAG,
                    code,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }
    }

    /**
     * Starts application activity tracking.
     */
    private void startActivityTracking() {
        // Tracking must be initialised before the first event is sent.
        Tracking.init(getApplicationContext());

        // Send the app-open event.
        Tracking.simpleEvent("app-open");
    }

    @Override
    public void onNavigationDrawerItemSelected(final int position) {
        // Drawer position 0 opens help and 1 opens settings; any other position does nothing.
        switch (position) {
            case 0:
                Interactions.startHelp(this);
                break;
            case 1:
                Interactions.startSettings(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                Interactions.startSearchActivity(this);
                break;
            case R.id.action_add_friends:
                Interactions.startAddFriendsActivity(this);
                break;
            default:
                // Unhandled items go to the superclass, and its return value is passed on.
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    public void closeDrawer() {
        // The drawer is only set in setUpDrawer during onCreate, so callers before that point do
        // nothing.
        if (null != mNavigationDrawer) {
            mNavigationDrawer.closeDrawers();
        }
    }

}
