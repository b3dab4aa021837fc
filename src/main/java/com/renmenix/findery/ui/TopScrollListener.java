package com.renmenix.findery.ui;

import android.widget.AbsListView;

/**
 * Calls onTop when the first visible position equals the view's top pixel offset.
 */
public abstract class TopScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == view.getTop())
            onTop();
    }

    protected abstract void onTop();
}
