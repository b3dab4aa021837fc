/*
 * Horizontal list that scrolls on swipe through an attached touch listener and tells an optional
 * IPositionTrigger when the last item comes into view; scroll events and left swipes both run
 * checkTriggers.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public class AutoSwipeHListView extends HListView {
  public static interface IPositionTrigger {
    public void endOfList();
  }

  private boolean mAtEnd;
  private IPositionTrigger mTrigger;

  public AutoSwipeHListView(Context context) {
    super(context);
    init();
  }

  public AutoSwipeHListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public AutoSwipeHListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setOnTouchListener(SwipeGestureListener
        .makeAttachedTouchListener(getContext(), new HListViewSwipeBehaviour(this)));

    setOnScrollListener(new AbsHListView.OnScrollListener() {
      public void onScrollStateChanged(AbsHListView view, int scrollState) {
        checkTriggers();
      }

      public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        checkTriggers();
      }
    });
  }

  public void setPositionTrigger(IPositionTrigger trigger) {
    mTrigger = trigger;
  }

  /**
   * Edge-triggered: endOfList fires only when the state moves from not-at-end to at-end, so
   * repeated scroll callbacks while the end stays visible do not fire it again; scrolling away
   * resets the state.
   */
  public void checkTriggers() {
    int lastVisIndex = getLastVisiblePosition() - getFirstVisiblePosition();
    int totalItems = getCount();

    boolean oldAtEnd = mAtEnd;

    mAtEnd = false;

    // For 10 items with positions 7 to 9 visible, lastVisIndex is 2 and the last position 9 equals
    // 10 - 1, so the list counts as at its end.
    if (lastVisIndex < totalItems && totalItems - 1 == getLastVisiblePosition()) mAtEnd = true;

    if (mTrigger != null) {
      if (!oldAtEnd && mAtEnd) mTrigger.endOfList();
    }

  }
}
