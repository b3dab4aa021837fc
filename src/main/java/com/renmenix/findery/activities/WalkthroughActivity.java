package com.renmenix.findery.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.renmenix.findery.R;
import com.renmenix.findery.fragments.WalkthroughFragment;

/**
 * The four walkthrough pages; the last page's "get started" closes it.
 */
public class WalkthroughActivity extends ChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        ((ViewPager) findViewById(R.id.walkthrough_pager)).setAdapter(
                new FragmentPagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        return WalkthroughFragment.newInstance(position);
                    }

                    @Override
                    public int getCount() {
                        return 4;
                    }
                });
    }
}
