/*
 * Sets up the shared user-news screen for news about the user by supplying its sync type, category
 * and loader id, and records the fragment start.
 */
package com.renmenix.findery.fragments.activity;

import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;

/**
 * News about the user.
 */
public class YouFragment extends UserNewsFragment {

   @Override
   public void onStart() {
      super.onStart();
      Tracking.fragmentStart(this);
   }

   @Override
   protected int getSyncType() {
      return CurrentUser.SYNC_TYPE_YOU_NEWS_ONLY;
   }

   @Override
   protected int getCategory() {
      return 2;
   }

   @Override
   protected int getLoaderId() {
      return 2013;
   }
}
