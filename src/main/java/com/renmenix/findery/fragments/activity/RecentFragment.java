/*
 * Shows recent news from the transient contract with pull-to-refresh, paging with the id returned
 * when the fragment first asks the API client for recent news. A refresh registers a local
 * broadcast receiver and asks the client for recent news again. When the refresh-completed event
 * arrives, the receiver stops the spinner and unregisters itself.
 */
package com.renmenix.findery.fragments.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.service.ApiServiceClient;

import java.util.UUID;

public class RecentFragment extends NewsFragment {

   private UUID mNextId;

   /**
    * Registered only while a refresh is running; onDestroyView also removes it, because it touches
    * mRefreshLayout.
    */
   private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

         if (intent.getAction().equalsIgnoreCase("com.renmenix.findery.event.RECENT_NEWS_REFRESH_COMPLETED")) {
            mRefreshLayout.setRefreshing(false);
            unregister();
         }
      }
   };

   private final SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
         // Registered before the request so the completion broadcast finds a receiver. The id this
         // call returns is not stored, so paging keeps the one from onCreate.
         register();

         ApiServiceClient client = new ApiServiceClient(getActivity());
         client.recentNews();
      }
   };

   @Override
   public void onStart() {
      super.onStart();
      Tracking.fragmentStart(this);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      initListView();
      initRefreshLayout();
   }

   @Override
   public void onDestroyView() {
      // Unregisters before the base class tears down the view, since the receiver uses the refresh
      // layout.
      unregister();
      super.onDestroyView();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      ApiServiceClient client = new ApiServiceClient(getActivity());
      // Runs after the base onCreate and before onActivityCreated reads getNextId for the
      // PagingScrollListener.
      mNextId = client.recentNews();
   }

   @Override
   protected int getCategory() {
      return 1;
   }

   @Override
   protected int getSyncType() { return CurrentUser.SYNC_TYPE_UNKNOWN; }

   protected void initListView() {
      // Removes list dividers entirely; it is called from onViewCreated, after the base
      // onCreateView has set mListView.
      mListView.setDivider(null);
      mListView.setDividerHeight(0);
   }

   private void initRefreshLayout() {
      mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
   }

   private void register() {
      LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("com.renmenix.findery.event.RECENT_NEWS_REFRESH_COMPLETED"));
   }

   private void unregister() {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
   }

   @Override
   protected int getLoaderId() {
      // Differs from 2013 and 2014, so loads here never clear the base class's continuation flag.
      return 2015;
   }

   @Override
   protected FinderyContract getContract() {
      return TransientContract.instance();
   }

   @Override
   protected boolean paginated() {
      return true;
   }

   @Override
   protected UUID getNextId() {
      return mNextId;
   }

   @Override
   protected boolean refreshable() {
      return true;
   }
}
