/*
 * Abstract support fragment that keeps a title string resource id passed in by each subclass
 * constructor.
 */
package com.renmenix.findery.fragments.sections;

import android.support.v4.app.Fragment;

public abstract class SectionFragment extends Fragment {

    private int mTitleResId;

    public SectionFragment(int titleResId) {
        mTitleResId = titleResId;
    }

}
