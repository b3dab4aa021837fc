package com.renmenix.findery.ui;

import android.widget.AbsListView;

/**
 * Calls onTop when the first item of the list is visible.
 */
public abstract class TopScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0)
            onTop();
    }

    protected abstract void onTop();
}
