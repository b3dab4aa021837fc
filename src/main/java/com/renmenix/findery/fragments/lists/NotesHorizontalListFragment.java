/*
 * Shows notes in a horizontal list fed by a cursor loader, and a tap opens the note's details.
 * When a subclass turns on contextuals, a long press flips the item's ViewSwitcher to a panel with
 * add-to-notemap, favorite and share buttons. The buttons are tagged with the note's API id or
 * link. Opening the panel reads the favorite relationship, which decides whether the favorite
 * button shows and whether it is activated. A one-shot ContentObserver and a single-relationship
 * sync then refresh the button once the data arrives. mSwitcher and mContentObserver track only
 * the most recently opened panel, and scrolling or opening another panel closes the visible ones.
 */
package com.renmenix.findery.fragments.lists;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ViewSwitcher;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.DiscoveryNotesAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.OnContextualListener;
import com.renmenix.findery.utils.ShareUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.UIUtils;

import com.renmenix.findery.ui.widget.AutoSwipeHListView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public abstract class NotesHorizontalListFragment extends AbstractHorizontalListFragment {

    /**
     * Columns requested for each row through getDataProjection; the note cursor helpers and the
     * adapter read rows of this shape.
     */
    private final static String[] PROJECTION =
            FinderyContract.buildIdentifiableProjection(
                    "notes_id",
                    "notes_title",
                    "notes_message",
                    "notes_display_address",
                    "notes_image_url",
                    "note_link",
                    "note_created_at",
                    "note_has_external_media",
                    "note_thumbnail_url",
                    "authors_id",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            );

    /**
     * Switcher of the item whose panel was opened last; the button handlers hide this one when an
     * action is chosen.
     */
    private ViewSwitcher mSwitcher;
    /**
     * Optional callback told each time a panel opens; while null, nobody is notified.
     */
    private OnContextualListener mOnContextualListener;
    /**
     * Set on the list only when hasContextuals() returns true.
     */
    private final AbsHListView.OnScrollListener mScrollListener = new AbsHListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsHListView absHListView, int scrollState) {
            // Every scroll-state change closes the panels of all visible items.
            dismissVisibleContextuals();
        }

        // The cast requires the list to be an AutoSwipeHListView; checkTriggers runs on each
        // scroll callback.
        @Override
        public void onScroll(AbsHListView absHListView, int firstVisible, int visible, int total) {
            ((AutoSwipeHListView) absHListView).checkTriggers();
        }
    };
    /**
     * Handles all three panel buttons by view id. Add-to-notemap and favorite expect a Long API id
     * as the tag, and share expects the String link, as set in onItemLongClick.
     */
    private final View.OnClickListener mOnContextualClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Action code 3 is sent with the note id under "notes_id" and does not depend on
                // the button state.
                case R.id.contextual_add_to_notemap:
                    UIUtils.hideContextualActions(mSwitcher);
                    Bundle addToNotemapBundle = new Bundle();
                    addToNotemapBundle.putLong("notes_id", (Long) view.getTag());
                    SignedInActionUtils.doAction(getActivity(),
                            3,
                            addToNotemapBundle);
                    break;
                // The activated state comes from the favorite status found by
                // resolveRelationships, so an activated button sends 2 and an inactive one sends
                // 1.
                case R.id.contextual_favorite:
                    UIUtils.hideContextualActions(mSwitcher);
                    Bundle favoriteBundle = new Bundle();
                    favoriteBundle.putLong("notes_id", (Long) view.getTag());
                    /* 2 unfavorites, 1 favorites */
                    SignedInActionUtils.doAction(getActivity(),
                            view.isActivated() ? 2 : 1,
                            favoriteBundle);
                    break;
                case R.id.contextual_share:
                    UIUtils.hideContextualActions(mSwitcher);
                    ShareUtils.populateGenericShareIntent(getActivity(), (String) view.getTag());
                    break;
            }
        }
    };
    /**
     * Set on the open panel's container; a long press there closes the panel and detaches this
     * listener until the next panel opens.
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
     * Opens or closes the pressed item's panel. Child 0 is the plain item, and any other displayed
     * child means open. Returning true marks the long press as handled.
     */
    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            mSwitcher = (ViewSwitcher) UIUtils.findViewById(view, R.id.item_note_viewswitcher);
            // The id and link are read before the open or closed check, so they are fetched even
            // when the panel is being closed.
            long apiId =
                    NoteCursor.getInstance().getId((Cursor) adapterView.getItemAtPosition(pos));
            String link =
                    NoteCursor.getInstance().getLink((Cursor) adapterView.getItemAtPosition(pos));
            if (mSwitcher.getDisplayedChild() == 0) {
                /* Dismiss contextual actions already visible */
                dismissVisibleContextuals();
                /* Set according listeners and increment switcher */
                UIUtils.findViewById(view, R.id.contextual_add_to_notemap)
                        .setOnClickListener(mOnContextualClickedListener);
                // Autoboxed to Long, which the click handler's cast expects; the favorite button
                // gets the same id and share gets the link.
                UIUtils.findViewById(view, R.id.contextual_add_to_notemap)
                        .setTag(apiId);
                UIUtils.findViewById(view, R.id.contextual_favorite)
                        .setOnClickListener(mOnContextualClickedListener);
                UIUtils.findViewById(view, R.id.contextual_favorite)
                        .setTag(apiId);
                UIUtils.findViewById(view, R.id.contextual_share)
                        .setOnClickListener(mOnContextualClickedListener);
                UIUtils.findViewById(view, R.id.contextual_share)
                        .setTag(link);
                UIUtils.findViewById(view, R.id.container_context_menu)
                        .setOnLongClickListener(mOnLongClickListener);
                /* Animate */
                mSwitcher.showNext();
                // Unlike the notemaps list, the panel starts showing before the favorite lookups
                // run.
                setContextuals(view, apiId);
                if (mOnContextualListener != null) {
                    mOnContextualListener.onContextualShown(mSwitcher);
                }
            } else {
                /* Small optimization by not having invisible actions clickable */
                mSwitcher.setDisplayedChild(0);
                // Closing clears the three listeners, so the hidden buttons stay inert until the
                // next long press.
                UIUtils.findViewById(view, R.id.contextual_add_to_notemap)
                        .setOnClickListener(null);
                UIUtils.findViewById(view, R.id.contextual_favorite)
                        .setOnClickListener(null);
                UIUtils.findViewById(view, R.id.contextual_share)
                        .setOnClickListener(null);
            }
            return true;
        }

        // Reads the favorite status now, then swaps in a new observer on this note's relationship
        // URI and requests a sync for it. When the sync reports a change, the status is read again
        // and the observer removes itself.
        private void setContextuals(final View view, final long apiId) {
            /* Determine visibility */
            resolveRelationships(view, apiId);
            if (mContentObserver != null) {
                // Only one observer is registered at a time, so an older panel is not refreshed
                // after a newer one opens.
                getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
            }
            /*
               Set observer to reevaluate status once data has synced
             */
            mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                // Delivered on the UI thread through the main-looper Handler. If the fragment has
                // lost its activity nothing runs; otherwise it refreshes once and unregisters.
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (getActivity() != null) {
                        resolveRelationships(view, apiId);
                        getActivity().getContentResolver().unregisterContentObserver(this);
                    }
                }
            };
            // With notifyForDescendants false, only a change reported on this note's exact
            // relationship URI reaches the observer.
            getActivity().getContentResolver().registerContentObserver(
                    UserContract.instance().userNotesRelationshipsUri(apiId),
                    false,
                    mContentObserver
            );
            /* Begin sync for this relationship */
            Bundle bundle = new Bundle();
            // The sync bundle holds a type code and the note's API id for the single-relationship
            // sync.
            bundle.putInt("com.renmenix.findery.extras.API.general.TYPE", 1);
            bundle.putLong("com.renmenix.findery.extras.API.general.API_ID", apiId);
            CurrentUser.requestImmediateSync(
                    CurrentUser.SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY, bundle);
        }

        // Looks up the user's relationship to the note through a new NotesResolver and applies the
        // result to the favorite button of the captured item view.
        private void resolveRelationships(final View view, final long apiId) {
            /* Get up-to-date favorite status */
            NotesResolver resolver = new NotesResolver(
                    getActivity(),
                    UserContract.instance());
            resolver.lookupUserNotesRelationships(apiId, new Function<Cursor, Void>() {
                public Void apply(Cursor c) {
                    boolean isFavorited =
                            UserNotesRelationshipCursor.getInstance().getIsFavorited(c);
                    boolean canFavorite =
                            UserNotesRelationshipCursor.getInstance().getCanFavorite(c);
                    // canFavorite false removes the button from the layout with GONE.
                    UIUtils.findViewById(view, R.id.contextual_favorite)
                            .setVisibility(canFavorite ? View.VISIBLE : View.GONE);
                    // The activated state later picks favorite (1) or unfavorite (2) in the click
                    // handler.
                    UIUtils.findViewById(view, R.id.contextual_favorite)
                            .setActivated(isFavorited);
                    return null;
                }
            });
        }
    };

    @Override
    protected CursorAdapter makeAdapter() {
        // The adapter is created with a null cursor, so it starts empty.
        return new DiscoveryNotesAdapter(getActivity(), null);
    }

    @Override
    protected int getDataLoaderId() {
        // Loader id for this list; the notemaps list uses 2001.
        return 2002;
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected void onItemClick(long id, Cursor cursor) {
        Interactions.startNoteDetails(getActivity(), id);
    }

    /**
     * Subclass hook, false by default; returning true wires the long press and the scroll listener
     * in onActivityCreated.
     */
    protected boolean hasContextuals() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without contextuals the list gets neither listener, so no panel can open.
        if (hasContextuals()) {
            getHListView().setOnScrollListener(mScrollListener);
            getHListView().setOnItemLongClickListener(mItemLongClickListener);
        }
    }

    /**
     * Visits each visible position, inclusive at both ends, and hides any panel found there. Items
     * without item_note_viewswitcher return null and are skipped.
     */
    private void dismissVisibleContextuals() {
        int firstVisiblePos = getHListView().getFirstVisiblePosition();
        int lastVisiblePos = getHListView().getLastVisiblePosition();
        for (int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            /* Perhaps have to worry about disproportional amount of lists
               taking longer to dismiss (too many if clauses) */
            ViewSwitcher switcher = (ViewSwitcher) UIUtils.findViewById(
                    getViewByPosition(pos, getHListView()),
                    R.id.item_note_viewswitcher);
            if (switcher != null) {
                UIUtils.hideContextualActions(switcher);
            }
        }
    }

    /**
     * Visible positions map to children by offset. For example, with first visible 5 and 3
     * children, positions 5..7 are on screen and pos 7 gives child index 2. Any other position
     * gets a detached view built by the adapter.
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
     * A null listener turns off the panel-shown notifications.
     */
    public void setContextualListener(OnContextualListener listener) {
        mOnContextualListener = listener;
    }

    /**
     * Watches the relationship of the most recently opened panel; it is swapped in setContextuals
     * and released in onDetach.
     */
    private ContentObserver mContentObserver;

    @Override
    public void onDetach() {
        // Unregisters any observer still waiting so it cannot call back after the fragment loses
        // its activity.
        if (getActivity() != null && mContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDetach();
    }

    @Override
    protected boolean getDrawSelectorOnTop() {
        // The selector from getSelectorResId is drawn over the item content.
        return true;
    }

    @Override
    protected int getSelectorResId() {
        return R.drawable.selector_rounded_rect_list_item;
    }
}
