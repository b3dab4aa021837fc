package com.renmenix.findery.fragments.activity;

import com.renmenix.findery.analytics.Tracking;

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
      return 4;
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
