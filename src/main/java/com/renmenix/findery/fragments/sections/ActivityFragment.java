/*
 * Shows a three-tab page in which a TabHost supplies only the tab indicators and a ViewPager holds
 * the real fragments, with each side pushing its new index to the other. The first two pages
 * depend on sign-in state, held in mSignedIn. That state is rechecked in onResume and whenever the
 * current user changes, and a change rebuilds the adapter's pages. On each page selection the
 * shown page is registered if it is IRegisterable, and every other IRegisterable page is
 * unregistered.
 */
package com.renmenix.findery.fragments.sections;

import static com.renmenix.findery.utils.UIUtils.findViewById;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.authentication.CurrentUser.IListener;
import com.renmenix.findery.fragments.IRegisterable;
import com.renmenix.findery.fragments.SignInFragment;
import com.renmenix.findery.fragments.activity.FollowingFragment;
import com.renmenix.findery.fragments.activity.RecentFragment;
import com.renmenix.findery.fragments.activity.YouFragment;
import com.renmenix.findery.ui.Fragments;
import com.renmenix.findery.utils.UIUtils;

import java.util.List;

/**
 * Displays an Activity page with sub tabs.
 *
 */
public class ActivityFragment extends Fragment implements TabContentFactory, OnTabChangeListener {
    /**
     * Index 2 is the recent tab, the only page that is the same whether or not the user is signed
     * in.
     */
    private static final int DEFAULT_TAB_INDEX = 2;
    
    /**
     * TITLES, SUBSECTIONS and the adapter's page order share the same indexes, so all three must
     * stay in the same order.
     */
    private static final int[] TITLES = {
        R.string.title_activity_tab_you,
        R.string.title_activity_tab_following,
        R.string.title_activity_tab_recent,
    };
    
    private static final String[] SUBSECTIONS = {
        "activity_you",
        "activity_following",
        "activity_recent"
    };
    
    private ViewPager mViewPager;
    private SectionsPagerAdapter mAdapter;
    private TabHost mTabHost;
    /**
     * Starts false, so the adapter built in onCreateView first holds the signed-out pages, and
     * maybeChangeState rebuilds them only when the value flips.
     */
    private boolean mSignedIn;
    
    private OnPageChangeListener mOnPageChangeListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is built here because initViewPager, which runs later in onCreateView,
        // attaches it to the pager.
        mOnPageChangeListener = new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				UIUtils.hideKeyboard(getActivity());
                // The check stops a loop, since setCurrentTab fires onTabChanged, which moves the
                // pager only when its index differs.
                if (mTabHost.getCurrentTab() != position) {
                    mTabHost.setCurrentTab(position);
                }
												
				// register the displayed fragment, unregister the others
				for (int i = 0; i < mAdapter.getCount(); i++) {
					
					// getItem returns the stored instances, so register and unregister reach the
					// same fragments the adapter shows.
					if (mAdapter.getItem(i) instanceof IRegisterable) {
						
						if (i != position) {
							((IRegisterable)mAdapter.getItem(i)).unregister();
						} else {
							((IRegisterable)mAdapter.getItem(i)).register();
						}
					} 
				}
				
			}
        	
        };
    }
    
    /**
     * Only userChanged acts: a null account counts as signed out.
     */
    private IListener mUserListener = new IListener() {
        @Override
        public void userChanged(Account user) {
            maybeChangeState(user != null);
        }

        @Override
        public void userProfileUpdated(Account user) {
        }

        @Override
        public void userChangeStarted(Account user) {
        }
    };
    
    @Override
    public void onResume() {
        super.onResume();
        CurrentUser.listen(mUserListener);
        // The listener is removed in onPause, so a sign-in or sign-out that happens while paused
        // is picked up here.
        maybeChangeState(CurrentUser.signedIn());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        CurrentUser.forget(mUserListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activity, container, false);
        mTabHost = (TabHost) findViewById(v, android.R.id.tabhost);
        mViewPager = (ViewPager) findViewById(v, R.id.viewpager);
        initViewPager();
        setupTabs();
        return	v;
    }
    
    private ViewPager initViewPager() {
        mAdapter = new SectionsPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        return mViewPager;
    }
    
    private void setupTabs() {
        // setup() is required before addTab on a TabHost that is found in an inflated layout
        // rather than in a TabActivity.
        mTabHost.setup();
        for (int titleResId : TITLES) {
            mTabHost.addTab(mTabHost.newTabSpec(getString(titleResId))
                    .setIndicator(makeIndicator(titleResId))
                    .setContent(this));
        }
        mTabHost.setOnTabChangedListener(this);
        // This runs after the tab listener is set, so onTabChanged also moves the pager to the
        // starting page.
        mTabHost.setCurrentTab(getStartingTabIndex());
    }
    
    /**
     * With no arguments or no key, this returns 2; otherwise it returns the name's position, for
     * example "activity_following" gives 1.
     */
    private int getStartingTabIndex() {
        int rv = DEFAULT_TAB_INDEX;
        Bundle args = getArguments();
        if (null != args) {
            if (args.containsKey("com.renmenix.findery.activities.extras.SUB_SECTION")) {
                rv = findIndexOfSubSection(args.getString("com.renmenix.findery.activities.extras.SUB_SECTION"));
            }
        }
        return rv;
    }
    
    private int findIndexOfSubSection(String name) {
        int rv = -1;
        // The loop stops at the first match, and a name with no match, including null, leaves -1.
        for (int i = 0; i < SUBSECTIONS.length && -1 == rv; i++) {
            if (SUBSECTIONS[i].equals(name)) {
                rv = i;
            }
        }
        return rv;
    }

    private View makeIndicator(int titleResId) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.tab_indicator, null);
        TextView title = (TextView) findViewById(v, R.id.tab_indicator_title);
        title.setText(titleResId);
        return v;
    }
    
    /**
     * This rebuilds the pages only on a real change, so repeated calls from onResume don't
     * recreate fragments.
     */
    private void maybeChangeState(boolean signedIn) {
        if (mSignedIn != signedIn) {
            mSignedIn = signedIn;
            mAdapter.refill();            
        }
    }
    
    /**
     * Fragments are built ahead in mFragments rather than in getItem, and the child fragment
     * manager keeps them nested under this fragment.
     */
    private class SectionsPagerAdapter extends  FragmentStatePagerAdapter {
        private List<Fragment> mFragments = Lists.newArrayList();
        
        public SectionsPagerAdapter() {
            super(getChildFragmentManager());
            refill();
        }
        
        @Override
        public int getItemPosition(Object object) {
            // After refill, old instances are no longer in the list and report POSITION_NONE, so
            // notifyDataSetChanged makes the pager drop and recreate every page.
            int rv = POSITION_NONE;
            int i = mFragments.indexOf(object);
            if (-1 != i) {
                rv = i;
            }
            return rv;
        }
        
        /**
         * Always yields three pages: positions 0 and 1 are the You and Following pages when signed
         * in and sign-in pages otherwise, and 2 is always Recent. It reads the outer mSignedIn,
         * including from the constructor.
         */
        public void refill() {
            mFragments.clear();
            if (mSignedIn) {
                mFragments.add(Fragments.instantiate(getActivity(), YouFragment.class, new Bundle()));
                mFragments.add(Fragments.instantiate(getActivity(), FollowingFragment.class, new Bundle()));
            } else {
                // Each sign-in page gets its own drawable through the key set in makeArgs.
                mFragments.add(Fragments.instantiate(getActivity(), SignInFragment.class, makeArgs(R.drawable.signedout_activity_you)));
                mFragments.add(Fragments.instantiate(getActivity(), SignInFragment.class, makeArgs(R.drawable.signedout_activity_following)));
            }
            mFragments.add(Fragments.instantiate(getActivity(), RecentFragment.class, new Bundle()));
            notifyDataSetChanged();
        }
        
        private Bundle makeArgs(int drawableResId) {
            Bundle rv = new Bundle();
            rv.putInt("com.renmenix.findery.args.SignInFragment.DRAWABLE", drawableResId);
            return rv;
        }
        
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
        
        @Override
        public int getCount() {
            return mFragments.size();
        }
        
        /**
         * Leaves the pager with zero pages until refill runs again.
         */
        public void clear() {
            mFragments.clear();
            notifyDataSetChanged();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes TITLES directly, so position must be 0 to 2, matching the three pages refill
            // adds.
            return getString(TITLES[position]);
        }
    }
    
    @Override
    public View createTabContent(String tag) {
        // Each tab gets an empty placeholder, because the ViewPager shows the actual content.
        return new View(getActivity());
    }

    @Override
    public void onTabChanged(String tabId) {
        // Mirrors the check in onPageSelected, so a tab change driven by the pager does not set
        // the pager again.
        if (mViewPager.getCurrentItem() != mTabHost.getCurrentTab()) {
            mViewPager.setCurrentItem(mTabHost.getCurrentTab());
        }
    }    
}
