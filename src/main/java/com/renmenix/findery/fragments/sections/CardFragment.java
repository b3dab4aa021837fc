/*
 * Abstract fragment that shows a short card of rows from a CursorLoader, with a count header, a
 * footer and a contextual menu on each row. Subclasses supply the query, row binding, titles and
 * click handling through the abstract hooks. onCreate reads the author API id and next id from the
 * arguments, onCreateView inflates the header, the row container and a detached footer, and
 * onActivityCreated starts the loader. onLoadFinished then builds or rebinds one ViewSwitcher per
 * row and keeps the footer as the last child. A long press flips a row to its contextual actions,
 * registers a one-shot ContentObserver and requests a relationship sync.
 */
package com.renmenix.findery.fragments.sections;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.utils.ShareUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.UIUtils;

import java.util.UUID;

import timber.log.Timber;

public abstract class CardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Total number of items of this kind, given from outside through setCount. It is formatted
     * into the title and decides whether the footer shows, and it stays 0 until set.
     */
    private int mCount = 0;

    private TextView mTitleView;
    private TextView mFooter;

    private LinearLayout mContainer;

    /**
     * Kept from onCreateView so onLoadFinished can inflate row and item views later.
     */
    private LayoutInflater mInflater;

    /**
     * Read from the arguments in onCreate; subclasses use it to build their data URI.
     */
    protected long mAuthorApiId;
    protected UUID mNextId;

    /**
     * Puts the author API id and the next id into a fresh arguments Bundle on the given fragment
     * and returns that same instance, so each subclass factory can pass its own object. The keys
     * must match the ones onCreate reads.
     */
    protected static CardFragment newInstance(CardFragment fragment,
                                              long authorApiId, UUID nextId) {
        Bundle bundle = new Bundle();
        bundle.putLong("com.renmenix.findery.activities.extras.API_ID", authorApiId);
        bundle.putSerializable("com.renmenix.findery.activities.extras.NEXT_ID", nextId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, both fields keep their defaults (0 and null); a missing key is only
        // logged.
        if (bundle != null) {
            if (bundle.containsKey("com.renmenix.findery.activities.extras.API_ID")) {
                mAuthorApiId = bundle.getLong("com.renmenix.findery.activities.extras.API_ID");
            } else {
                Timber.e("No author id");
            }
            if (bundle.containsKey("com.renmenix.findery.activities.extras.NEXT_ID")) {
                mNextId = (UUID) bundle.getSerializable("com.renmenix.findery.activities.extras.NEXT_ID");
            } else {
                Timber.e("No next id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = mInflater.inflate(R.layout.card_fragment, container, false);

        mTitleView = (TextView) rootView.findViewById(R.id.card_fragment_header);

        mContainer = (LinearLayout) rootView.findViewById(R.id.card_fragment_container);
        // The footer is inflated without being attached, so onLoadFinished can add it after the
        // rows, where it stays the last child.
        mFooter = (TextView) mInflater.inflate(R.layout.card_fragment_footer, mContainer, false);

        mFooter.setText(getFooterTextId());
        mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFooterClick();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Because the loader id comes from the subclass, the LoaderManager reuses an existing
        // loader with that id instead of creating a new one; this fragment receives the callbacks.
        getLoaderManager().initLoader(getDataLoaderId(), null, this);
    }

    /**
     *
     * @param count overall count of items of the same type (notes, notemaps etc)
     */
    public void setCount(int count) {
        mCount = count;
        // The rows may have loaded before the count: refresh the title and footer they showed.
        if (mTitleView != null) {
            mTitleView.setText(Html.fromHtml(getActivity().getString(getTitleId(), mCount)));
            // childCount - 1 leaves out the footer. For example, a count of 5 with 3 rows shows
            // the footer, and a count of 3 with 3 rows hides it.
            mFooter.setVisibility(mCount > mContainer.getChildCount() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The row limit goes in as a LIMIT query parameter on the content URI; with the default
        // getLimit of 3 the URI carries LIMIT=3. The loader passes no selection.
        Uri uri = getDataContentUri().buildUpon()
                .appendQueryParameter("LIMIT", String.valueOf(getLimit()))
                .build();
        return new CursorLoader(
                getActivity(), uri, getDataProjection(), null, null, getSortOrder());
    }

    /**
     * {@inheritDoc}
     *
     * NOTE: optimization for reloading list happens by reusing all necessary view hierarchy on not
     * empty cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A null cursor is treated like an empty one: header and container are hidden and every
        // child, footer included, is removed.
        boolean isEmpty = cursor == null || cursor.getCount() == 0;

        mTitleView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        if (isEmpty) {
            mContainer.removeAllViews();
        } else {
            // Reuse existing views when the container holds one view per item plus the footer
            boolean update = mContainer.getChildCount() == cursor.getCount() + 1;
            // When the row count changed, the whole container, footer included, is rebuilt below.
            // For example, 3 rows plus the footer give 4 children, so a 3-row cursor rebinds in
            // place and a 2-row cursor rebuilds.
            if (!update) {
                mContainer.removeAllViews();
            }
            // The title string is formatted with mCount; a later setCount formats it again.
            mTitleView.setText(Html.fromHtml(getActivity().getString(getTitleId(), mCount)));
            int index = 0;
            // Rows are read in cursor order, and index tracks the matching container child when
            // views are reused.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final long apiId = getItemId(cursor);
                final String link = getItemLink(cursor);

                // When reusing, the child at index is this row's existing ViewSwitcher; otherwise
                // a new one is inflated without being attached.
                final ViewSwitcher switcher =
                        (ViewSwitcher) (update ? mContainer.getChildAt(index) : mInflater
                                .inflate(R.layout.card_fragment_item, mContainer, false));
                // The same listener goes on both the item view and the contextual container, so a
                // long press on either side toggles the row.
                final View.OnLongClickListener onLongClickListener =
                        getItemLongClickListener(switcher, apiId, link);

                // The item view is the switcher's child 0, which the long-press handler checks as
                // the normal face.
                final View itemView =
                        update ? switcher.getChildAt(0) : mInflater
                                .inflate(getItemLayoutId(), switcher, false);

                bindItemView(itemView, cursor);

                // Listeners are set again on every load, so a reused view always carries the
                // current row's apiId and link.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClick(apiId);
                    }
                });
                itemView.setOnLongClickListener(onLongClickListener);
                if (!update) {
                    switcher.addView(itemView, 0);

                    // Initially set to non-contextual
                    UIUtils.hideContextualActions(switcher);
                }

                View container = switcher.findViewById(R.id.container_context_menu);
                container.setOnLongClickListener(onLongClickListener);
                // Only if not optimized
                if (!update) {
                    mContainer.addView(switcher);
                }

                // Prepare internal contextual menu callbacks
                View addToNotemapView =
                        UIUtils.findViewById(container, R.id.contextual_add_to_notemap);
                addToNotemapView.setOnClickListener(mOnContextualClickedListener);
                // Tags carry the row's apiId (as a Long) or its link, so the shared contextual
                // listener knows which row a tap belongs to; they are reset on each load for
                // reused views.
                addToNotemapView.setTag(Long.valueOf(apiId));

                View favoriteView = UIUtils.findViewById(container, R.id.contextual_favorite);
                favoriteView.setOnClickListener(mOnContextualClickedListener);
                favoriteView.setTag(Long.valueOf(apiId));

                View shareView = UIUtils.findViewById(container, R.id.contextual_share);
                shareView.setOnClickListener(mOnContextualClickedListener);
                shareView.setTag(link);

                index++;
                cursor.moveToNext();
            }

            // Only if not optimized
            if (!update) {
                // Added after all rows so the footer is the last child, which the child-count
                // checks depend on.
                mContainer.addView(mFooter);
            }

            // Show only if there are more items than rows (the footer is the last child)
            mFooter.setVisibility(mCount > mContainer.getChildCount() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops all rows and the footer when the loader's data goes away; the next load rebuilds
        // them.
        mContainer.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        // Unregisters any observer left from a long press so it can no longer call
        // resolveRelationships on views that are gone.
        if (mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds the long-press handler for one row. It records the row's switcher as the current one,
     * then opens its contextual actions (after closing those of other rows) or returns it to the
     * item view. Returning true consumes the long press.
     */
    private View.OnLongClickListener getItemLongClickListener(final ViewSwitcher switcher,
                                                              final long apiId, final String link) {
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mSwitcher = switcher;
                if (mSwitcher.getDisplayedChild() == 0) {
                    // Resets every row first, so other rows leave contextual mode before this one
                    // opens.
                    dismissVisibleContextuals();

                    // Switch main and contextual actions
                    mSwitcher.showNext();

                    // Prepare contextual actions state
                    setContextuals(switcher, apiId);
                } else {
                    mSwitcher.setDisplayedChild(0);
                }
                return true;
            }
        };
        return listener;
    }

    /**
     * Walks the container's children and resets each ViewSwitcher; the type check skips the
     * footer.
     */
    private void dismissVisibleContextuals() {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View v = mContainer.getChildAt(i);
            if (v instanceof ViewSwitcher) {
                ViewSwitcher switcher = (ViewSwitcher) v;
                UIUtils.hideContextualActions(switcher);
            }
        }
    }

    /**
     * Shared by the contextual buttons of every row. The row is identified by the tapped view's
     * tag set in onLoadFinished, and mSwitcher is the row last long-pressed.
     */
    private final View.OnClickListener mOnContextualClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any end-point action hides contextual view
            UIUtils.hideContextualActions(mSwitcher);

            switch (v.getId()) {
                case R.id.contextual_favorite:
                    Bundle signedInBundle = new Bundle();
                    signedInBundle.putLong("notes_id", (Long) v.getTag());
                    // The action code sent depends on the favorite view's activated state: 2 when
                    // activated, 1 otherwise.
                    int action = v.isActivated() ? 2 : 1;
                    SignedInActionUtils.doAction(getActivity(), action, signedInBundle);
                    break;

                case R.id.contextual_add_to_notemap:
                    addToNotemap(v);
                    break;

                case R.id.contextual_share:
                    ShareUtils.populateGenericShareIntent(getActivity(), (String) v.getTag());
                    break;
            }
        }
    };

    /**
     * Protected so subclasses can change the add-to-notemap step; this version sends action 3 with
     * the apiId read from the view's tag.
     */
    protected void addToNotemap(View v) {
        Bundle signedInBundle = new Bundle();
        signedInBundle.putLong("notes_id", (Long) v.getTag());
        SignedInActionUtils.doAction(getActivity(), 3, signedInBundle);
    }

    /**
     * Switcher of the row last long-pressed; the contextual click listener hides this one.
     */
    private ViewSwitcher mSwitcher;

    /**
     * Only one observer is held at a time: setContextuals unregisters the previous one before
     * creating another, and onDestroyView unregisters and clears it.
     */
    private ContentObserver mContentObserver;

    /**
     * Fills a row's contextual actions right away from local data, then watches the subclass's
     * observer URI for that apiId and asks for a single-relationship sync, so the actions are
     * filled again when the watched URI reports a change.
     */
    private void setContextuals(final View container, final long apiId) {
        // Attempt to resolve immediately
        resolveRelationships(container, apiId);

        // Add content observer to update contextual data
        if (mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        // The observer's Handler runs on the main looper, so resolveRelationships touches views on
        // the UI thread. The observer unregisters itself after the first change it handles, which
        // makes it one-shot.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The change can arrive after the fragment has detached; the observer then does
                // nothing.
                if (getActivity() != null) {
                    resolveRelationships(container, apiId);
                    getActivity().getContentResolver().unregisterContentObserver(this);
                }
            }
        };
        // Passing false for descendants means only notifications on exactly this URI trigger the
        // observer.
        getActivity().getContentResolver()
                .registerContentObserver(getContentObserverUri(apiId), false, mContentObserver);

        // Initiate service update
        Bundle serviceBundle = new Bundle();
        // The sync request carries the subclass's API type and the row's apiId.
        serviceBundle.putInt("com.renmenix.findery.extras.API.general.TYPE", getApiType());
        serviceBundle.putLong("com.renmenix.findery.extras.API.general.API_ID", apiId);
        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, serviceBundle);
    }

    /**
     * Default number of rows requested; subclasses may override it.
     */
    protected int getLimit() {
        return 3;
    }

    /**
     * A null sort order leaves ordering to the content provider's default.
     */
    protected String getSortOrder() {
        return null;
    }

    /* Leaf methods for overriding to specify required query & binding data */

    protected abstract int getApiType();
    protected abstract Uri getContentObserverUri(final long apiId);
    /**
     * Must update the contextual views inside container for apiId; it is called once on a long
     * press and again from the content observer.
     */
    protected abstract void resolveRelationships(final View container, final long apiId);

    protected abstract Uri getDataContentUri();
    protected abstract int getDataLoaderId();
    protected abstract String[] getDataProjection();

    /**
     * Called with the cursor positioned on the current row.
     */
    protected abstract long getItemId(Cursor cursor);
    protected abstract String getItemLink(Cursor cursor);
    protected abstract int getItemLayoutId();
    /**
     * Called for every row on each load, reused views included, so it must set every field it
     * shows.
     */
    protected abstract void bindItemView(final View view, final Cursor cursor);

    public abstract int getTitleId();
    protected abstract int getFooterTextId();
    protected abstract int getSyncTypeNext();

    /**
     * Called when the footer is clicked.
     */
    protected abstract void onFooterClick();

    /**
     * Called when the item with the given Api id is clicked.
     *
     * @param apiId
     */
    protected abstract void onItemClick(long apiId);
}
