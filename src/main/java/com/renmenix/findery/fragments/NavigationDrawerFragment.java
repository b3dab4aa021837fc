/*
 * Runs the app's navigation drawer: a list of sections, a profile header with the current user's
 * name and avatar, and sign-in and sign-up buttons for signed-out users. onCreate registers a
 * current-user listener and calls initLoader, which looks up the current author id and then starts
 * or restarts a cursor loader on that author's row; onLoadFinished puts the name and avatar into
 * the header. setUp wraps the DrawerLayout or SlidingPaneLayout it is given and attaches a toggle
 * to the action bar, and the drawer calls below do nothing until it has run. Item clicks go
 * through selectItem, which closes the drawer and passes the position to the host activity's
 * NavigationDrawerCallbacks.
 */
package com.renmenix.findery.fragments;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.adapters.DrawerAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.resolvers.CurrentUserResolver;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Initialization;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.drawer.ActionBarDrawerToggle;
import com.renmenix.findery.ui.drawer.ActionBarDrawerToggleSource;
import com.renmenix.findery.ui.drawer.DrawerLayoutWrapper;
import com.renmenix.findery.ui.drawer.SlidingPaneLayoutWrapper;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

public class NavigationDrawerFragment extends Fragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Positions in the section list; HELP is also the selection used until saved state restores
     * another one.
     */
    public static final int DRAWER_POSITION_HELP = 0;

    public static final int DRAWER_POSITION_SETTINGS = 1;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Author columns read by the loader built in onCreateLoader for the current user's row.
     */
    private static final String[] PROJECTION_DETAILS =
            FinderyContract.buildProjection(
                    "authors_id",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            );

    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Wraps either a DrawerLayout or a SlidingPaneLayout behind one interface; it is null until
     * setUp runs, and stays null if setUp got neither type, so every drawer call checks it first.
     */
    private ActionBarDrawerToggleSource mDrawerLayout;

    private ListView mDrawerListView;

    /**
     * This fragment's container in the activity, the view the wrapper opens, closes and queries.
     */
    private View mFragmentContainerView;

    private ActionBarDrawerToggle mDrawerToggle;

    private int mCurrentSelectedPosition = DRAWER_POSITION_HELP;

    private ApiServiceClient mClient;

    private CurrentUserResolver mResolver;

    /**
     * Filled by the current-user lookup in initLoader; null until then, which is why the profile
     * click checks it and onCreateLoader must not run earlier.
     */
    private Long mAuthorApiId;

    /**
     * Holds the loader only to tell a first start (initLoader) from a later one (restartLoader).
     */
    private Loader mCursorLoader;

    /**
     * Listener registered in onCreate and removed in onDestroy, so it may fire while no view
     * exists; updateGeneralView tolerates a null view, and updateUserName and updateAvatarImage
     * are only called when getView() is not null.
     */
    private final CurrentUser.IListener mCurrentUserListener =
            new CurrentUser.IListener() {
        // Looks up the user again and restarts the loader, then switches between the signed-in and
        // signed-out sections; on sign-out it also blanks the name and avatar, because
        // onLoadFinished ignores results while nobody is signed in.
        public void userChanged(Account newAccount) {
            initLoader();
            updateGeneralView();
            if (newAccount == null && getView() != null) {
                updateUserName(getView(), "");
                updateAvatarImage(getView(), null);
            }
        }

        public void userProfileUpdated(Account account) { }

        public void userChangeStarted(Account account) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation; otherwise restores the position that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition =
                    savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        setHasOptionsMenu(true);
        mResolver = new CurrentUserResolver(getActivity(), UserContract.instance());
        mClient = new ApiServiceClient(getActivity());
        CurrentUser.listen(mCurrentUserListener);
        initLoader();
    }

    /**
     * The callback sets mAuthorApiId before it starts the loader because onCreateLoader unboxes
     * that id; loader id 2012 is the same one checked in onCreateLoader and onLoadFinished.
     */
    private void initLoader() {
        mResolver.lookupCurrentUser(new Function<ContentValues, Void>() {
            @Override
            public Void apply(ContentValues vals) {
                mAuthorApiId = vals.getAsLong("authors_id");
                if (mCursorLoader == null) {
                    mCursorLoader = getLoaderManager().initLoader(
                            2012, null, NavigationDrawerFragment.this);
                } else {
                    getLoaderManager().restartLoader(2012, null, NavigationDrawerFragment.this);
                }
                return null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so user changes no longer reach a destroyed
        // fragment.
        CurrentUser.forget(mCurrentUserListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        view.setOnClickListener(this);
        // Must run before updateGeneralView, which uses the mDrawerListView set here.
        initSectionList(view);
        updateGeneralView(view);
        Initialization.connectAsClickListener(view, this,
                R.id.container_drawer_profile,
                R.id.button_drawer_share_findery,
                R.id.button_drawer_signin,
                R.id.button_drawer_signup);
        return view;
    }

    private void updateGeneralView() {
        updateGeneralView(getView());
    }

    /**
     * Signed in shows the profile header and share button; signed out shows only the sign-in and
     * sign-up container, whose buttons are stacked vertically when the nav_drawer_stack_buttons
     * resource is true and sit side by side otherwise.
     */
    private void updateGeneralView(final View view) {
        if (view != null) {
            boolean signed_in = CurrentUser.signedIn();
            Initialization.show(view, signed_in,
                                R.id.container_drawer_profile, R.id.button_drawer_share_findery);
            Initialization.show(view, !signed_in,
                                R.id.container_drawer_user_actions);
            LinearLayout container = (LinearLayout)
                    view.findViewById(R.id.container_drawer_user_actions);
            int orientation = getResources().getBoolean(R.bool.nav_drawer_stack_buttons)
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            container.setOrientation(orientation);
        }
        // Runs even when view is null, so it needs initSectionList to have set mDrawerListView
        // already.
        mDrawerListView.setAdapter(DrawerAdapter.make(getActivity()));
    }

    private void initSectionList(View view) {
        mDrawerListView = (ListView) UIUtils.findViewById(view, R.id.list_drawer_sections);
        mDrawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(DrawerAdapter.make(getActivity()));
        // Re-checks the restored or default position on the new list.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    public boolean isDrawerOpen() {
        // False before setUp or when no drawer type was recognized.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void setUp(int fragmentId, View drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        /*
         * Whatever will be drawing the drawer may be of more than one supported type.
         * So we wrap each supported type in its own wrapper.
         */
        if (drawerLayout != null) {
            if (drawerLayout instanceof DrawerLayout) {
                mDrawerLayout = new DrawerLayoutWrapper((DrawerLayout) drawerLayout);
                ((DrawerLayout) drawerLayout).setDrawerShadow(
                        R.drawable.drawer_shadow, Gravity.START);
            }
            if (drawerLayout instanceof SlidingPaneLayout) {
                mDrawerLayout = new SlidingPaneLayoutWrapper((SlidingPaneLayout) drawerLayout);
            }
        }

        // Runs whether or not a drawer was recognized, so the host activity needs an action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_navigation_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has left its activity, when
                // getActivity() would be null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Opening asks for a user-only sync so the header can refresh; invalidating the
                // menu calls onCreateOptionsMenu again, which shows the global actions while the
                // drawer is open.
                CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_USER_ONLY);
                getActivity().invalidateOptionsMenu();
                UIUtils.hideKeyboard(getActivity());
            }
        };

        // With no drawer, the up affordance and the toggle's drawer icon are both turned off, and
        // onOptionsItemSelected skips the toggle.
        if (mDrawerLayout == null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            // Posted to the drawer's queue so the indicator is synced after the current layout
            // pass rather than during setUp.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    /**
     * Records, checks, closes and then notifies; each step checks for null, so it can be called
     * before the view exists, before setUp, or while detached.
     */
    public void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host implements the callbacks; a host that does
            // not fails at attach time with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach selectItem still updates state but no longer notifies the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs setUp to have run, since mDrawerToggle is only created there.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button to open or close the drawer; when there is no drawer
        // every item goes to the superclass.
        if (mDrawerLayout != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The profile opens only after the lookup has supplied an author id; signing in or up
            // leaves the drawer open, while profile and share close it.
            case R.id.container_drawer_profile:
                if (mAuthorApiId != null) {
                    Interactions.startProfileActivity(getActivity(), mAuthorApiId);
                    closeDrawer();
                }
                break;
            case R.id.button_drawer_share_findery:
                Interactions.startShareFindery(getActivity());
                closeDrawer();
                break;
            case R.id.button_drawer_signup:
                Interactions.startSignUp(getActivity());
                break;
            case R.id.button_drawer_signin:
                Interactions.startSignIn(getActivity());
                break;
        }
    }

    /**
     * Called with an empty string on sign-out, so the label shows the format with an empty name.
     */
    private void updateUserName(View v, String s) {
        String userName =
                getString(R.string.format_username, s);
        ((TextView) UIUtils.findViewById(v, R.id.label_drawer_username))
            .setText(userName);
    }

    /**
     * A null uri is passed on sign-out to clear the avatar.
     */
    private void updateAvatarImage(View v, Uri uri) {
        ImageUtils.loadAvatarImage(
            ((ImageView) UIUtils.findViewById(v, R.id.image_drawer_avatar)),
            uri,
            R.dimen.nav_drawer_avatar_size,
            R.dimen.nav_drawer_avatar_border_width,
            false
        );
    }

    private void closeDrawer() {
        // Only a MainActivity host can close the drawer from here; with other hosts it stays open.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.closeDrawer();
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unboxing throws if mAuthorApiId is null, so this loader must only start from
        // initLoader's callback; any id other than 2012 returns null.
        long aid = mAuthorApiId;
        CursorLoader result = null;
        switch (id) {
            case 2012:
                Uri uri = UserContract.instance().authorUri(aid);
                result = new CursorLoader(getActivity(), uri, PROJECTION_DETAILS, null, null, null);
                break;
        }
        return result;
    }

    private void updateUserDetails(Cursor cursor) {
        // An empty cursor leaves the current name and avatar unchanged.
        if (cursor.moveToFirst()) {
            AuthorCursor ac = AuthorCursor.getInstance();
            updateUserName(getView(), ac.getUserName(cursor));
            updateAvatarImage(getView(), ac.getAvatarUri(cursor));
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 2012:
                // Results for a user who has since signed out are dropped, so the header stays
                // cleared.
                if (CurrentUser.signedIn()) {
                    updateUserDetails(data);
                }
                break;
        }
    }

    /**
     * Does not clear the header; it only rebuilds the signed-in or signed-out sections.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        updateGeneralView();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
