/*
 * Scroll listener that calls onEnd whenever a scroll report finds the last item on screen, then
 * forwards both callbacks to an optional wrapped listener. onEnd can fire many times in a row,
 * since every onScroll report that still shows the end triggers it.
 */
package com.renmenix.findery.ui;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

public abstract class EndScrollListener implements AbsListView.OnScrollListener {
    private OnScrollListener mExternalListener;

    public EndScrollListener(OnScrollListener extScrollListener) {
        mExternalListener = extScrollListener;
    }
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mExternalListener != null)
            mExternalListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // E.g. first 10, visible 5, total 15 reaches the end; an empty list with total 0 never
        // does.
        if (((firstVisibleItem + visibleItemCount) == totalItemCount) &&
            (totalItemCount > 0)) {
            onEnd();
        }

        if (mExternalListener != null)
            mExternalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	protected abstract void onEnd();
	
}
