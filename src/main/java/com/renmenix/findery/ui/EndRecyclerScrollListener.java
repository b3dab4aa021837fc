/*
 * Watches scrolling on a linear list. It reports the first visible position through the
 * overridable currentPosition, and fires onEnd when the list moves into the at-end state.
 */
package com.renmenix.findery.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onEnd once each time the last item comes into view, and reports the first visible
 * position on every scroll.
 */
public abstract class EndRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager mLayoutManager;
    /**
     * Remembers whether the previous scroll ended at the last item, so onEnd fires once per
     * arrival; scrolling away resets it.
     */
    private boolean mAtEnd = false;

    public EndRecyclerScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        currentPosition(mLayoutManager.findFirstVisibleItemPosition());

        int count = mLayoutManager.getItemCount();
        // An empty list never counts as at the end; with 10 items, the end means the last visible
        // position is 9.
        boolean atEnd = count > 0 && mLayoutManager.findLastVisibleItemPosition() == count - 1;
        if (atEnd && !mAtEnd) {
            onEnd();
        }
        mAtEnd = atEnd;
    }

    public abstract void onEnd();

    public void currentPosition(int pos) {
    }
}
