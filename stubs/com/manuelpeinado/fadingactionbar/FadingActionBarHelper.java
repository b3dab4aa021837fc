// Stands in for FadingActionBar's helper: header above content in a scroll view, action bar background fading in with the scroll.
package com.manuelpeinado.fadingactionbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renmenix.findery.R;

public class FadingActionBarHelper {
    private int mBackgroundResId;
    private int mContentResId;
    private View mHeader;
    private ScrollView mScrollView;

    public FadingActionBarHelper actionBarBackground(int drawableResId) {
        mBackgroundResId = drawableResId;
        return this;
    }

    public FadingActionBarHelper headerView(View header) {
        mHeader = header;
        return this;
    }

    public FadingActionBarHelper contentLayout(int layoutResId) {
        mContentResId = layoutResId;
        return this;
    }

    /** Header, an empty top-margin frame, then the content in its container (drawn over the header where they overlap). */
    public View createView(Activity activity) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // The header scrolls with the content here, with no half-speed parallax as in the library.
        column.addView(mHeader);
        FrameLayout margin = new FrameLayout(activity);
        margin.setId(R.id.fab__content_top_margin);
        column.addView(margin, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fab__container);
        activity.getLayoutInflater().inflate(mContentResId, container);
        column.addView(container);
        mScrollView = new ScrollView(activity);
        mScrollView.addView(column);
        return mScrollView;
    }

    /**
     * Unlike the library, this needs createView to have run first, since it listens to the scroll
     * view made there.
     */
    public void initActionBar(Activity activity) {
        Drawable background = activity.getResources().getDrawable(mBackgroundResId).mutate();
        background.setAlpha(0);
        activity.getActionBar().setBackgroundDrawable(background);
        mScrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> background.setAlpha(
                Math.min(255, 255 * y / Math.max(1, mHeader.getHeight() - activity.getActionBar().getHeight()))));
    }
}
