/*
 * Shows three note lists (received, sent and to myself) as pages of a ViewPager, with a TabHost
 * whose tabs only act as headers. On creation it asks CurrentUser for an immediate private-notes
 * sync, builds the pager adapter and then adds the tabs. A tab change moves the pager and a page
 * swipe moves the tabs, and each side first compares indexes so that the echo from the other side
 * does nothing. On every resume the adapter replaces its fragments with new instances.
 */
package com.renmenix.findery.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.fragments.privatenotes.ReceivedFragment;
import com.renmenix.findery.fragments.privatenotes.SentFragment;
import com.renmenix.findery.fragments.privatenotes.ToMyselfFragment;
import com.renmenix.findery.ui.Fragments;
import com.renmenix.findery.utils.UIUtils;

import java.util.List;

public class PrivateNotesActivity extends ChildActivity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
	/**
	 * Order must match the fragment order in refill, because tab index, pager position and
	 * getPageTitle all index into this array; its length also sets the offscreen page limit.
	 */
	private static final int[] TITLES = {
		R.string.title_activity_tab_received,
		R.string.title_activity_tab_sent,
		R.string.title_activity_tab_to_myself
	};
	
	private TabHost mTabHost;
	private ViewPager mViewPager;
	
	private SectionsPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_notes);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// With length minus one (here 2) offscreen pages, all three fragments stay attached, so
		// switching tabs never tears one down.
		mViewPager.setOffscreenPageLimit(TITLES.length - 1);
		
		// sync type for private notes
		CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PRIVATE_NOTES_ONLY);
		
		// The adapter is created here, so it already exists when onResume calls refill.
		this.initViewPager();
		this.setupTabs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// refill builds new fragment instances; getItemPosition then reports the old ones as
		// POSITION_NONE, so the pager swaps in the fresh ones on each resume.
		mAdapter.refill();
	}

	private ViewPager initViewPager() {
		mAdapter = new SectionsPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		return mViewPager;
	}
	
	private void setupTabs() {
		mTabHost.setup();
		
		// Each tab's tag is its title text, and its content view comes from createTabContent.
		for (int TITLE : TITLES) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(getString(TITLE));
			View indicator = makeIndicator(TITLE);
			spec.setIndicator(indicator);
			spec.setContent(this);
			mTabHost.addTab(spec);
		}
		
		// The listener is attached after all tabs are added, so adding tabs does not move the
		// pager.
		mTabHost.setOnTabChangedListener(this);
	}
	
	private View makeIndicator(int titleId) {
		View v = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		TextView title = (TextView) UIUtils.findViewById(v, R.id.tab_indicator_title);
		title.setText(titleId);
		return v;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Without this check, setCurrentItem would fire onPageSelected, which would set the tab
		// again.
		if (mViewPager.getCurrentItem() != mTabHost.getCurrentTab()) {
			mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		}
	}
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (mTabHost.getCurrentTab() != position) {
				mTabHost.setCurrentTab(position);
			}
		}
	};

	/**
	 * TabHost needs a content view for each tab; an empty View is enough because the ViewPager
	 * shows the pages.
	 */
	@Override
	public View createTabContent(String tag) {
		/* just an empty view as no content is used at all */
		return new View(this);
	}
	
	private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> mFragments = Lists.newArrayList();
		
		public SectionsPagerAdapter() {
			super(getSupportFragmentManager());
			this.refill();
		}

		@Override
		public int getItemPosition(Object o) {
			// A fragment still in the list keeps its index; any other, such as one dropped by
			// refill, gets POSITION_NONE, so the pager removes it.
			int rv = FragmentStatePagerAdapter.POSITION_NONE;
			int index = mFragments.indexOf(o);
			if (-1 != index) {
				rv = index;
			}
			return rv;
		}
		
		public void refill() {
			mFragments.clear();
			mFragments.add(Fragments.instantiate(PrivateNotesActivity.this, ReceivedFragment.class, new Bundle()));
			mFragments.add(Fragments.instantiate(PrivateNotesActivity.this, SentFragment.class, new Bundle()));
			mFragments.add(Fragments.instantiate(PrivateNotesActivity.this, ToMyselfFragment.class, new Bundle()));
			// This makes the pager call getItemPosition for its current fragments, which is where
			// the old instances are dropped.
			this.notifyDataSetChanged();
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
		
		public void clear() {
			mFragments.clear();
			this.notifyDataSetChanged();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Position stays within TITLES as long as refill adds exactly as many fragments as
			// there are titles (three).
			return getString(TITLES[position]);
		}
	}
}
