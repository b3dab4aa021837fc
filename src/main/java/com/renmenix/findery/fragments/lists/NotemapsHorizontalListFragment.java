/*
 * Shows notemaps in a horizontal list fed by a cursor loader, and a tap opens that notemap's
 * details. When a subclass turns on contextuals, a long press flips the item's ViewSwitcher to a
 * panel with follow and share buttons. Each button is tagged with the notemap's API id or link.
 * Opening a panel reads the follow state and the author from the content provider. It also
 * registers a one-shot ContentObserver on that relationship's URI and requests a
 * single-relationship sync, so the buttons are refreshed after the sync. mSwitcher and
 * mContentObserver track only the panel opened last, and scrolling or opening another panel closes
 * the visible ones.
 */
package com.renmenix.findery.fragments.lists;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.DiscoverNotemapsAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.content.resolvers.NotemapsResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.OnContextualListener;
import com.renmenix.findery.ui.cursor.UserNotemapsRelationshipCursor;
import com.renmenix.findery.utils.ShareUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.UIUtils;

import com.renmenix.findery.ui.widget.AutoSwipeHListView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public abstract class NotemapsHorizontalListFragment extends AbstractHorizontalListFragment {

    /**
     * Columns requested for each row through getDataProjection; getApiId reads "notemaps_id" by
     * name, so that column must stay in this list.
     */
    private final static String[] PROJECTION =
            FinderyContract.buildIdentifiableProjection(
                    "notemaps_id",
                    "notemaps_name",
                    "notemaps_description",
                    "notemaps_link",
                    "authors_id",
                    "authors_name",
                    "authors_username",
                    "notemaps_notecount",
                    "notemaps_image_url"
            );

    /**
     * Watches the relationship of the item whose panel was opened last; it is replaced on each new
     * panel and unregistered in onDetach.
     */
    private ContentObserver mContentObserver;
    /**
     * Switcher of the item whose panel was opened last. The buttons get their listeners only in
     * onItemLongClick, which sets this first, so the click handlers always have a switcher to
     * hide.
     */
    private ViewSwitcher mSwitcher;
    /**
     * Optional callback told when a panel opens; while null, nobody is notified.
     */
    private OnContextualListener mOnContextualListener;
    /**
     * Installed on the list only when hasContextuals() returns true.
     */
    private final AbsHListView.OnScrollListener mScrollListener = new AbsHListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsHListView absHListView, int scrollState) {
            // Any change of scroll state closes the panels of all visible items.
            dismissVisibleContextuals();
        }

        // The cast requires the list to be an AutoSwipeHListView; checkTriggers runs on every
        // scroll callback.
        @Override
        public void onScroll(AbsHListView absHListView, int firstVisible, int visible, int total) {
            ((AutoSwipeHListView) absHListView).checkTriggers();
        }

    };
    /**
     * Shared by both panel buttons. Each button's tag, set on long press, carries its argument: a
     * String link for share and a Long API id for follow.
     */
    private final View.OnClickListener mOnContextualClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_share:
                    UIUtils.hideContextualActions(mSwitcher);
                    ShareUtils.populateGenericShareIntent(getActivity(), (String) view.getTag());
                    break;
                // The activated state was set by resolveRelationships from the stored follow
                // status, so an activated button sends the unfollow code.
                case R.id.action_follow:
                    UIUtils.hideContextualActions(mSwitcher);
                    Bundle followBundle = new Bundle();
                    followBundle.putLong("notemaps_id", (Long) view.getTag());
                    /* 5 unfollows, 4 follows */
                    SignedInActionUtils.doAction(getActivity(),
                            view.isActivated() ? 5 : 4,
                            followBundle);
                    break;
            }
        }
    };
    /**
     * Attached to the panel container. A long press on an open panel closes it and removes this
     * listener, which is attached again the next time a panel opens.
     */
    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            /* Dismiss if already visible */
            UIUtils.hideContextualActions(mSwitcher);
            view.setOnLongClickListener(null);
            return true;
        }
    };
    /**
     * Toggles the pressed item's panel. Displayed child 0 is the plain item, and any other child
     * counts as open. Returning true marks the long press as handled.
     */
    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            mSwitcher = (ViewSwitcher) UIUtils.findViewById(view,
                    R.id.item_notemaps_viewswitcher);
            if (mSwitcher.getDisplayedChild() == 0) {
                // For a cursor-backed adapter, getItemAtPosition returns the Cursor moved to pos,
                // so the id and link come from the pressed row.
                long apiId =
                        NotemapCursor.getInstance().getId(
                                (Cursor) adapterView.getItemAtPosition(pos));
                String link =
                        NotemapCursor.getInstance().getLink(
                                (Cursor) adapterView.getItemAtPosition(pos));
                /* Dismiss contextual actions already visible */
                dismissVisibleContextuals();
                /* Set according listeners and increment switcher */
                UIUtils.findViewById(view, R.id.action_follow)
                        .setOnClickListener(mOnContextualClickedListener);
                // The id is boxed to a Long here, which matches the (Long) cast in the click
                // handler; share is tagged with the String link below.
                UIUtils.findViewById(view, R.id.action_follow)
                        .setTag(apiId);
                UIUtils.findViewById(view, R.id.action_share)
                        .setOnClickListener(mOnContextualClickedListener);
                UIUtils.findViewById(view, R.id.action_share)
                        .setTag(link);
                UIUtils.findViewById(view, R.id.container_context_menu)
                        .setOnLongClickListener(mOnLongClickListener);
                // Starts the status lookups and the sync before showNext reveals the panel.
                setContextuals(view, apiId);
                mSwitcher.showNext();
                if (mOnContextualListener != null) {
                    mOnContextualListener.onContextualShown(mSwitcher);
                }
            } else {
                /* Small optimization by not having invisible actions clickable */
                mSwitcher.setDisplayedChild(0);
                // Closing clears the button listeners, so hidden buttons do nothing until the next
                // long press wires them again.
                UIUtils.findViewById(view, R.id.action_follow).setOnClickListener(null);
                UIUtils.findViewById(view, R.id.action_share).setOnClickListener(null);
            }
            return true;
        }

        // Reads the current status at once, then watches the relationship URI and requests a sync
        // for it. When the sync reports a change, the observer reads the status again and then
        // unregisters itself.
        private void setContextuals(final View view, final long apiId) {
            /* Determine visibility */
            resolveRelationships(view, apiId);
            if (mContentObserver != null) {
                // Removing the previous observer means only the most recently opened panel gets
                // refreshed after its sync.
                getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            }
            /*
               Set observer to reevaluate status once data has synced
             */
            mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                // Runs on the UI thread because the observer's Handler uses the main looper. After
                // detach getActivity() is null and nothing happens; otherwise the observer
                // refreshes once and then unregisters.
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (getActivity() != null) {
                        resolveRelationships(view, apiId);
                        getActivity().getContentResolver().unregisterContentObserver(this);
                    }
                }
            };
            // notifyForDescendants is false, so only a change reported on this exact relationship
            // URI triggers the observer.
            getActivity().getContentResolver().registerContentObserver(
                    UserContract.instance().userNotemapsRelationshipUri(apiId),
                    false,
                    mContentObserver
            );
            /* Begin sync for this relationship */
            Bundle bundle = new Bundle();
            // The sync bundle carries a type code and the notemap's API id under the extras keys
            // that the single-relationship sync is given.
            bundle.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
            bundle.putLong("com.renmenix.findery.extras.API.general.API_ID", apiId);
            CurrentUser.requestImmediateSync(
                    CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, bundle);
        }

        // Runs two lookups for apiId through a new NotemapsResolver. Each result goes to a
        // Function that updates the follow button inside the captured item view.
        private void resolveRelationships(final View view, final long apiId) {
            /* Get up-to-date follow status */
            NotemapsResolver resolver = new NotemapsResolver(
                    getActivity(),
                    UserContract.instance());
            resolver.lookupUserNotemapsRelationships(apiId, new Function<Cursor, Void>() {
                public Void apply(Cursor c) {
                    boolean isFollowing =
                            UserNotemapsRelationshipCursor.getInstance().getIsFollowing(c);
                    // This activated state later picks follow (4) or unfollow (5) in the click
                    // handler.
                    UIUtils.findViewById(view, R.id.action_follow).setActivated(isFollowing);
                    return null;
                }
            });
            /* Show if not current user */
            resolver.lookupNotemapAuthor(apiId, new Function<Cursor, Void>() {

                @Override
                public Void apply(Cursor c) {
                    // When the notemap's author id belongs to the current user, the follow button
                    // is GONE; otherwise it is VISIBLE.
                    boolean isOwner = CurrentUser.isCurrent(AuthorCursor.getInstance().getId(c));
                    UIUtils.changeVisibility(view, R.id.action_follow, isOwner ? View.GONE : View.VISIBLE);
                    return null;
                }
            });
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Long-press panels and scroll dismissal are wired only when a subclass overrides
        // hasContextuals to return true.
        if (hasContextuals()) {
            getHListView().setOnScrollListener(mScrollListener);
            getHListView().setOnItemLongClickListener(mItemLongClickListener);
        }
    }

    @Override
    protected CursorAdapter makeAdapter() {
        // The adapter starts with a null cursor and has no rows until one is supplied.
        return new DiscoverNotemapsAdapter(getActivity(), null);
    }

    @Override
    protected int getDataLoaderId() {
        // Loader id for this list; the notes list in this package uses 2002.
        return 2001;
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onItemClick(long id, Cursor cursor) {
        Interactions.startNotemapDetails(getActivity(), id);
    }

    /**
     * Reads the notemaps_id column of the cursor's current row, looked up by name rather than by a
     * fixed index.
     */
    protected long getApiId(Cursor cursor) {
        return cursor.getLong(
                cursor.getColumnIndex("notemaps_id"));
    }

    @Override
    protected LinearLayout.LayoutParams getListLayoutParams() {
        // Full width; the height is the horizontal_list_layout_height dimension, which
        // getDimension returns in pixels and the cast truncates to int.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.horizontal_list_layout_height));
    }

    /**
     * Subclass hook, false by default; returning true turns on the long-press panels in
     * onActivityCreated.
     */
    protected boolean hasContextuals() {
        return false;
    }

    /**
     * Hides the panel of every item from the first to the last visible position. For example, with
     * first 3 and last 6, positions 3, 4, 5 and 6 are checked, and an item without a switcher is
     * skipped.
     */
    private void dismissVisibleContextuals() {
        int firstVisiblePos = getHListView().getFirstVisiblePosition();
        int lastVisiblePos = getHListView().getLastVisiblePosition();
        for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            /* Perhaps have to worry about disproportional amount of lists
               taking longer to dismiss (too many if clauses) */
            ViewSwitcher switcher = (ViewSwitcher) UIUtils.findViewById(
                    getViewByPosition(pos, getHListView()),
                    R.id.item_notemaps_viewswitcher);
            if (switcher != null) {
                UIUtils.hideContextualActions(switcher);
            }
        }
    }

    /**
     * Maps a position to a view. For example, with first visible 10 and 4 children, positions
     * 10..13 are on screen, so pos 12 returns child 2. Other positions get a new view from
     * adapter.getView with no convertView, and that view is not attached to the list.
     */
    private View getViewByPosition(int pos, HListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Passing null stops the notifications.
     */
    public void setContextualListener(OnContextualListener listener) {
        mOnContextualListener = listener;
    }

    @Override
    public void onDetach() {
        // Removes any pending observer so it cannot fire once the fragment has no activity.
        if (getActivity() != null && mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDetach();
    }

    @Override
    protected boolean getDrawSelectorOnTop() {
        // The selector from getSelectorResId is drawn above the item content.
        return true;
    }

    @Override
    protected int getSelectorResId() {
        return R.drawable.selector_rounded_rect_list_item;
    }

}
