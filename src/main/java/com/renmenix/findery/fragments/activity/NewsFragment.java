/*
 * Shows a news feed in a list backed by a CursorLoader whose URI comes from the subclass's
 * contract and category. onCreate builds the adapter and may request an immediate sync.
 * onCreateView wires the list and the swipe-refresh layout. onActivityCreated starts the loader
 * and attaches a scroll listener: it either pages using a next id, or asks for a continuation sync
 * when the list reaches its end. The mSyncingContinuation flag is shared by the end listener and
 * the loader callbacks, and it keeps a continuation request from repeating until new data arrives.
 */
package com.renmenix.findery.fragments.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NewsAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.ui.EndScrollListener;
import com.renmenix.findery.ui.PagingScrollListener;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

public abstract class NewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

   /**
    * Passed as the projection of every loader this class creates, with no selection or sort order.
    */
   private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
         "news_id",
         "news_created_at",
         "news_type",
         "news_note_id",
         "news_user_id",
         "news_followee_id",
         "news_notemap_id",
         "news_place_id",
         "news_comment_id"
   );

   /**
    * Created in onCreate, before any view exists, and shared by the list, the scroll listener and
    * both loader callbacks.
    */
   private NewsAdapter mAdapter;

   /**
    * Assigned in onCreateView, so onActivityCreated and subclass view hooks can rely on it being
    * set.
    */
   protected ListView mListView;
   protected SwipeRefreshLayout mRefreshLayout;
   /**
    * Set when a continuation sync is requested at the list end, and cleared by a load or reset of
    * loader 2013 or 2014; while it is true, further end-of-list events request nothing.
    */
   private boolean mSyncingContinuation = false;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Starts or reconnects to the loader with this fragment's id; onCreateLoader answers only
      // for that id.
      getLoaderManager().initLoader(getLoaderId(), null, this);

      // Paginated subclasses page using getNextId, which RecentFragment fills in onCreate, so the
      // value already exists by now; others get an end-of-list listener. Both are given
      // mScrollListener.
      if (paginated())
         mListView.setOnScrollListener(new PagingScrollListener(getActivity(), getNextId(), mScrollListener));
      else
         mListView.setOnScrollListener(new EndScrollListener(mScrollListener) {
            @Override
            protected void onEnd() {

               // request the continuation sync only once until the loader delivers new data
               if (getSyncType() == 4 && !mSyncingContinuation) {
                  CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_FOLLOWING_NEWS_CONTINUATION);
                  mSyncingContinuation = true;

               } else if (getSyncType() == 5 && !mSyncingContinuation) {
                  CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_YOU_NEWS_CONTINUATION);
                  mSyncingContinuation = true;
               }
            }
         });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The adapter starts with no cursor, so rows appear only once the loader swaps one in.
      mAdapter = new NewsAdapter(getActivity(), null, getContract());

      // Sync types other than 4 and 5 request nothing when the fragment is created.
      if (getSyncType() == 5 || getSyncType() == 4) {
         CurrentUser.requestImmediateSync(getSyncType());
      }

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      mAdapter.unregisterObservers();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_news, container, false);

      mListView = UIUtils.findViewById(view, R.id.news_list);
      mListView.setAdapter(mAdapter);

      mRefreshLayout = UIUtils.findViewById(view, R.id.news_refresh);
      mRefreshLayout.setColorSchemeResources(
            R.color.refresh_color_1,
            R.color.refresh_color_2,
            R.color.refresh_color_3,
            R.color.refresh_color_4
      );
      // Starts enabled only for refreshable subclasses; onScroll later narrows this to when the
      // list sits at its top.
      mRefreshLayout.setEnabled(refreshable());

      return view;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Returns null for any other id; the query URI is the contract's news URI for the subclass's
      // category.
      return (id == getLoaderId())
            ? new CursorLoader(getActivity(), getContract().newsCategoryUri(getCategory()), PROJECTION, null, null, null)
            : null;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      if (loader.getId() == getLoaderId()) {
         // A load or reset of loader 2013 or 2014 counts as the answer to a pending continuation
         // sync, so the end listener may request again; other ids leave the flag as it is.
         if (loader.getId() == 2013
               || loader.getId() == 2014)
            mSyncingContinuation = false;

         mAdapter.swapCursor(cursor);
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      if (loader.getId() == getLoaderId()) {
         if (loader.getId() == 2013
               || loader.getId() == 2014)
            mSyncingContinuation = false;

         // Drops the cursor so the adapter stops using data the loader is releasing.
         mAdapter.swapCursor(null);
      }
   }

   private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
         // Any scroll state change, including the start of a drag, hides the contextual actions of
         // the adapter's current view switcher.
         ViewSwitcher viewSwitcher = mAdapter.getViewSwitcher();
         UIUtils.hideContextualActions(viewSwitcher);
      }

      @SuppressWarnings("ConstantConditions")
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // Runs only once both views exist and the list has a child. Pull to refresh is allowed
         // only for refreshable subclasses whose first visible row's top is at or below the list's
         // top edge; for example, a top of -12 px after scrolling disables it.
         if (mRefreshLayout != null && mListView != null && mListView.getChildAt(0) != null)
            mRefreshLayout.setEnabled(refreshable() && mListView.getChildAt(0).getTop() >= 0);
      }
   };

   /**
    * Defaults are not paginated, not refreshable and no next id; RecentFragment overrides all
    * three.
    */
   protected boolean paginated() {
      return false;
   }

   protected boolean refreshable() {
      return false;
   }

   /**
    * Compared with 4 and 5 in onCreate and in the end listener; other values start no sync from
    * this class.
    */
   protected abstract int getSyncType();

   protected UUID getNextId() { return null; }

   protected abstract int getCategory();

   /**
    * Must match the id passed to initLoader, because onCreateLoader and both callbacks ignore any
    * other id.
    */
   protected abstract int getLoaderId();

   protected abstract FinderyContract getContract();
}
