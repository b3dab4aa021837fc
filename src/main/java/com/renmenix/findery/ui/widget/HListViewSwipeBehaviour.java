/*
 * Swipe handler for AutoSwipeHListView: a left swipe scrolls the last visible item to the left
 * edge and rechecks end-of-list triggers; a right swipe aligns the first visible item to that
 * edge.
 */
package com.renmenix.findery.ui.widget;

public class HListViewSwipeBehaviour implements SwipeGestureListener.ISwipeBehaviour {
  private AutoSwipeHListView mView;

  public HListViewSwipeBehaviour(AutoSwipeHListView view) {
    mView = view;
  }

  public void onLeft() {
    mView.smoothScrollToPositionFromLeft(mView.getLastVisiblePosition(), 0);
    mView.checkTriggers();
  }

  public void onRight() {
    mView.smoothScrollToPositionFromLeft(mView.getFirstVisiblePosition(), 0);
  }
}
