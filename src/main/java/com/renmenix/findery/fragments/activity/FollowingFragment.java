/*
 * Sets up the shared user-news screen for the following feed by supplying its sync type, category
 * and loader id, and records the fragment start for tracking.
 */
package com.renmenix.findery.fragments.activity;

import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;

/**
 * News from the people and notemaps the user follows.
 */
public class FollowingFragment extends UserNewsFragment {

   @Override
   public void onStart() {
      super.onStart();
      Tracking.fragmentStart(this);
   }

   @Override
   protected int getSyncType() {
      return CurrentUser.SYNC_TYPE_FOLLOWING_NEWS_ONLY;
   }

   @Override
   protected int getCategory() {
      return 3;
   }

   @Override
   protected int getLoaderId() {
      return 2014;
   }
}
