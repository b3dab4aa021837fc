/*
 * Base for horizontal cursor-backed lists with a title header, an empty-state placeholder and an
 * optional end-of-list callback. onCreate fixes the loader ids, and onCreateView builds the
 * header, placeholder and list. onActivityCreated starts the data loader, plus a header loader
 * when one is defined. Loaded rows feed the adapter and can hide the whole fragment when there are
 * none, while the header cursor's first value sets the count shown in the title. The placeholder
 * first shows a finding message, which is replaced by the empty message once a load returns no
 * rows.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.widget.AutoSwipeHListView;
import com.renmenix.findery.utils.UIUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public abstract class AbstractHorizontalListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

   private static final String TAG = AbstractHorizontalListFragment.class.getSimpleName();

   /**
    * Built in onCreate by makeAdapter, so it exists before onCreateView attaches it to the list.
    */
   protected CursorAdapter mAdapter;
   private AutoSwipeHListView mView;
   /**
    * Both ids are read once in onCreate and then used to tell loads apart; a header id of zero or
    * less disables the header loader.
    */
   private int mDataLoaderId;
   private int mHeaderLoaderId;

   /**
    * Must be set before onCreateView, since the end-of-list trigger is installed only there and
    * only when this is non-null.
    */
   private IStatusChangeListener mStatusChangeListener;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mAdapter = makeAdapter();
      mDataLoaderId = getDataLoaderId();
      mHeaderLoaderId = getHeaderLoaderId();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(getLayoutResId(), container, false);

      // The layout from getLayoutResId must contain container_title, list_empty_view_container and
      // list_basic_horizontal.
      ViewGroup titleContainer = UIUtils.findViewById(view, R.id.container_title);
      titleContainer.addView(createHeaderView(inflater, titleContainer));

      ViewGroup emptyViewContainer = UIUtils.findViewById(view, R.id.list_empty_view_container);
      // Null when the finding message id is 0; the container is still used as the list's empty
      // view.
      View emptyView = getPlaceHolderView();

      if (emptyView != null) {
         emptyViewContainer.addView(emptyView);
      }

      mView = UIUtils.findViewById(view, R.id.list_basic_horizontal);
      mView.setDividerWidth(getDividerWidth());
      mView.setDrawSelectorOnTop(getDrawSelectorOnTop());
      // A selector id of 0 or less keeps the list's default selector.
      if (getSelectorResId() > 0) {
         mView.setSelector(getSelectorResId());
      }
      mView.setLayoutParams(getListLayoutParams());
      mView.setOnItemClickListener(mItemClickListener);
      mView.setEmptyView(emptyViewContainer);
      mView.setAdapter(mAdapter);

      if (mStatusChangeListener != null) {
         mView.setPositionTrigger(new AutoSwipeHListView.IPositionTrigger() {
            public void endOfList() {
               mStatusChangeListener.endOfList(AbstractHorizontalListFragment.this);
            }
         });
      }
      return view;
   }

   protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
      View view = inflater.inflate(R.layout.common_list_basic_horizontal_header, container, false);
      updateHeader(view, 0);
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      LoaderManager loaderManager = getLoaderManager();
      loaderManager.initLoader(mDataLoaderId, null, this);

      // The default header id is -1, so subclasses without a header never start a second loader.
      if (mHeaderLoaderId > 0) {
         loaderManager.initLoader(mHeaderLoaderId, null, this);
      }
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      Loader<Cursor> loader = null;
      // Returns null for ids other than the two captured in onCreate.
      if (mDataLoaderId == id) {
         loader = new CursorLoader(getActivity(), getDataContentUri(), getDataProjection(), null, null, null);
      } else if (mHeaderLoaderId == id) {
         loader = new CursorLoader(getActivity(), getHeaderContentUri(), getHeaderProjection(), null, null, null);
      }
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // A null cursor from either loader switches the placeholder to the empty message and leaves
      // the adapter and the header unchanged.
      if (data != null) {
         if (loader.getId() == mDataLoaderId) {
            // Zero rows replace the finding text with the empty message; updatePlaceHolder returns
            // early when no view exists yet.
            if (data.getCount() <= 0) {
               updatePlaceHolder();
            }

            // Only subclasses returning true from hideIfEmpty show or hide this fragment,
            // depending on whether any rows arrived.
            if (hideIfEmpty()) {
               showListFragment(data.getCount() > 0);
            }

            mAdapter.swapCursor(data);
         } else if (loader.getId() == mHeaderLoaderId) {
            // The value in the first column of the header cursor's first row becomes the title
            // count.
            updateHeader(data);
         }
      } else {
         updatePlaceHolder();
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
      // Runs for either loader and always clears the data adapter, even when only the header
      // loader is reset.
      mAdapter.swapCursor(null);
   }

   private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Passes the row id and the adapter's item at that position cast to Cursor, which relies
         // on the adapter being a CursorAdapter positioned at that row.
         AbstractHorizontalListFragment.this.onItemClick(id, (Cursor) parent.getItemAtPosition(position));
      }
   };

   public void setStatusChangeListener(IStatusChangeListener statusChangeListener) {
      mStatusChangeListener = statusChangeListener;
   }

   protected int getLayoutResId() {
      return R.layout.fragment_list_basic_horizontal;
   }

   protected boolean getDrawSelectorOnTop() {
      return false;
   }

   protected int getSelectorResId() {
      return 0;
   }

   /**
    * Returns null when getFindingMessageResId is 0; by default that happens when the empty message
    * id is 0 too.
    */
   protected View getPlaceHolderView() {
      View view = null;
      if (getFindingMessageResId() != 0) {
         view = getActivity().getLayoutInflater().inflate(R.layout.part_empty_hlist, null);
         TextView emtpyView = UIUtils.findViewById(view, R.id.label_part_empty_hlist_text);
         emtpyView.setText(getFindingMessageResId());
      }
      return view;
   }

   protected void updatePlaceHolder() {
      if(getView() == null) {
         return;
      }

      // Updates only a placeholder that contains label_part_empty_hlist_text; a custom placeholder
      // without that id is left alone.
      if(UIUtils.findViewById(getView(), R.id.label_part_empty_hlist_text) != null) {
         TextView emptyText = UIUtils.findViewById(getView(), R.id.label_part_empty_hlist_text);
         // An empty message id of 0 leaves the finding text in place.
         if (getEmptyMessageResId() != 0) {
            emptyText.setText(getEmptyMessageResId());
         }
      }
   }

   protected HListView getHListView() {
      return mView;
   }

   protected LinearLayout.LayoutParams getListLayoutParams() {
      return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
   }

   protected int getDividerWidth() {
      return (int) getResources().getDimension(R.dimen.discover_general_divider_width);
   }

   protected void updateHeader(Cursor data) {
      updateHeader(getView(), data);
   }

   /**
    * Does nothing without a view. Otherwise a null or empty cursor gives a count of 0; for
    * example, a header cursor whose first value is 7 shows formatHeaderText(7) and reveals the
    * view-list action.
    */
   protected void updateHeader(View view, Cursor data) {
      int resultCount = 0;
      if (view != null) {
         if (data != null && data.moveToFirst()) {
            resultCount = data.getInt(0);
         }
         updateHeader(view, resultCount);
      }
   }

   /**
    * The view must contain label_list_title; label_view_list is optional and is shown only for a
    * positive count.
    */
   protected void updateHeader(View view, int resultCount) {
      TextView titleView = UIUtils.findViewById(view, R.id.label_list_title);
      titleView.setText(formatHeaderText(resultCount));

      View actionsContainer = UIUtils.findViewById(view, R.id.label_view_list);
      if (actionsContainer != null) {
         actionsContainer.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
      }
   }

   private void showListFragment(boolean show) {
      FragmentManager fragmentManager = getFragmentManager();
      // Without a manager the fragment is not attached, so there is nothing to show or hide.
      if (fragmentManager == null) {
         return;
      }
      if (show) {
         // The transaction may be committed after state is saved, so the show or hide can be lost
         // on restore.
         fragmentManager.beginTransaction().show(this).commitAllowingStateLoss();
      } else {
         fragmentManager.beginTransaction().hide(this).commitAllowingStateLoss();
      }
   }

   /**
    * Sets the header count directly on the current view, without going through the header loader.
    */
   public void setHeaderCount(int count) {
      updateHeader(getView(), count);
   }

   protected boolean hideIfEmpty() {
      return false;
   }

   protected int getHeaderLoaderId() {
      return -1;
   }

   protected Uri getHeaderContentUri() {
      return null;
   }

   protected String[] getHeaderProjection() { return null; }

   protected int getFindingMessageResId() {//show getEmptyMessageResId() as placeholder at first if not set.
      return getEmptyMessageResId();
   }

   protected abstract CursorAdapter makeAdapter();

   protected abstract void onItemClick(long id, Cursor data);

   protected abstract int getDataLoaderId();

   protected abstract Uri getDataContentUri();

   protected abstract String[] getDataProjection();

   protected abstract int getEmptyMessageResId();

   /**
    * Receives 0 until a header load or setHeaderCount supplies a count.
    */
   protected abstract String formatHeaderText(int resultCount);

   public interface IStatusChangeListener {

      /**
       * Called when the list reaches its end; it is installed only if a listener was set before
       * the view was created.
       */
      public void endOfList(AbstractHorizontalListFragment fragment);

   }
}
