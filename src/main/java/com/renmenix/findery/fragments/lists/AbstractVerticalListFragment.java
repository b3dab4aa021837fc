/*
 * Base for vertical cursor-backed lists with a text header and an optional empty view. onCreate
 * makes the adapter and fixes the loader id. onCreateView builds the header and the list.
 * onActivityCreated starts the single loader whose cursors feed the adapter, and item clicks are
 * forwarded with the row id and the cursor at that position.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.UIUtils;

public abstract class AbstractVerticalListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected CursorAdapter mAdapter;
    private int mLoaderId;
    private ListView mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = makeAdapter();
        // Read once; onCreateLoader answers only for this id.
        mLoaderId = getLoaderId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        ViewGroup titleContainer = UIUtils.findViewById(view, R.id.container_title);
        // Uses the same header layout as the horizontal list, so it shares label_list_title and
        // label_view_list.
        titleContainer.addView(createHeaderView(inflater, titleContainer));

        ViewGroup emptyViewContainer = UIUtils.findViewById(view, R.id.list_empty_view_container);
        // The default is null, which leaves the container empty while it still serves as the
        // list's empty view.
        View emptyView = getEmptyView();
        if (emptyView != null) {
            emptyViewContainer.addView(emptyView);
        }

        mView = UIUtils.findViewById(view, R.id.list_basic_vertical);
        mView.setDividerHeight(getDividerHeight());
        mView.setLayoutParams(getListLayoutParams());
        mView.setOnItemClickListener(mItemClickListener);
        mView.setEmptyView(emptyViewContainer);
        mView.setAdapter(mAdapter);

        return view;
    }

    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.common_list_basic_horizontal_header, container, false);
        // Visibility of the view-list action depends on the adapter count at this moment. Loads
        // here do not recompute it, so subclasses call updateHeaderString() to refresh it.
        updateHeaderString(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (mLoaderId == id) {
            loader = new CursorLoader(getActivity(), getContentUri(), getProjection(), null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the previous rows stay on screen.
        if (data != null) {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter so it stops using the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            AbstractVerticalListFragment.this.onItemClick(id, (Cursor) listView.getItemAtPosition(position));
        }
    };

    protected int getLayoutResId() {
        return R.layout.fragment_list_basic_vertical;
    }

    protected View getEmptyView() {
        return null;
    }

    protected ListView getListView() {
        return mView;
    }

    protected LinearLayout.LayoutParams getListLayoutParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected int getDividerHeight() {
        return (int) getResources().getDimension(R.dimen.discover_general_divider_width);
    }

    protected void updateHeaderString() {
        updateHeaderString(getView());
    }

    protected void updateHeaderString(View view) {
        if (view != null) {
            final TextView headerString = UIUtils.findViewById(view, R.id.label_list_title);

            // Null or empty header text hides the title; otherwise the title is shown, and the
            // view-list action, if present, appears only when the adapter has rows.
            if (!TextUtils.isEmpty(getHeaderString())) {
                headerString.setVisibility(View.VISIBLE);
                headerString.setText(getHeaderString());

                View actionsContainer = UIUtils.findViewById(view, R.id.label_view_list);

                if (actionsContainer != null && mAdapter != null) {
                    actionsContainer.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
                }
            } else {
                headerString.setVisibility(View.GONE);
            }
        }
    }

    protected abstract CursorAdapter makeAdapter();

    protected abstract void onItemClick(long id, Cursor data);

    protected abstract int getLoaderId();

    /**
     * Called on every header refresh; returning null or empty hides the title.
     */
    protected abstract String getHeaderString();

    protected abstract Uri getContentUri();

    protected abstract String[] getProjection();
}
