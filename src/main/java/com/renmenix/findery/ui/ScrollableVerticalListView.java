/*
 * ListView that, when nested inside other scrolling views, keeps its ancestors from taking over
 * drags while it has content to scroll. Touch down, or a move while not yet blocked, asks every
 * ancestor to stop intercepting; touch up releases them. A list whose items all fit on screen
 * leaves ancestors alone.
 */
package com.renmenix.findery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

public class ScrollableVerticalListView extends ListView {

    private boolean mParentsBlocked = false;

    public ScrollableVerticalListView(Context context) {
        super(context);
    }

    public ScrollableVerticalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableVerticalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!notScrollable()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN ||
                (ev.getAction() == MotionEvent.ACTION_MOVE &&
                 !mParentsBlocked)) {
                blockParents(true);
            }

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                blockParents(false);
            }
        }

        // The intercept decision is left to the ListView itself.
        return super.onInterceptTouchEvent(ev);
    }

    private boolean notScrollable() {
        // E.g. 10 items with positions 0 through 9 visible counts as not scrollable; if only 0
        // through 7 are visible it is scrollable.
        return (getLastVisiblePosition() + 1) == getCount() &&
               (getFirstVisiblePosition() == 0);
    }

    private void blockParents(boolean block) {
        mParentsBlocked = block;

        ViewParent parent = getParent();
        do {
            parent.requestDisallowInterceptTouchEvent(block);
            parent = parent.getParent();
        } while (parent != null);
    }
}
