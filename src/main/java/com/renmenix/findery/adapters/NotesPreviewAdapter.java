/*
 * Supplies the pages of a pager of note previews, one per row of the adapter's cursor. Each page
 * holds a ViewSwitcher that a long press flips from child 0 to the contextual buttons (add to
 * notemap, favorite, share) and back. bindView fills the text, image and date and stores the note
 * id and link in the buttons' tags. The long-press handler and the shared click listener read
 * those tags to act on the right note. The field mViewSwitcher records the page that was
 * long-pressed last, and the click listener hides the contextual actions on that page.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.utils.ShareUtils;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.UIUtils;

import java.text.SimpleDateFormat;

public class NotesPreviewAdapter extends CursorPagerAdapter {

    /**
     * Day, abbreviated month name followed by a literal dot, then a four-digit year, for example
     * "05 Mar. 2014". The month name depends on the default locale.
     */
    private static final String DATE_FORMAT = "dd MMM. yyyy";
    /**
     * May be null. The long-press handler checks it before notifying.
     */
    private final OnNotePreviewSwitched mOnNotePreviewSwitched;
    /**
     * Null until the first long press. The handler then overwrites it with that page's switcher,
     * so every contextual click hides the actions on the page that was long-pressed most recently.
     */
    private ViewSwitcher mViewSwitcher;

    public interface OnNotePreviewSwitched {
        void onNotePreviewSwitched(ViewSwitcher switcher);
    }

    /**
     * One listener is shared by every page and dispatches on the clicked button's id. Each branch
     * first hides the contextual actions on mViewSwitcher and then acts on the tag that
     * setContextuals put on that button: a String link for share, a boxed Long note id for the
     * other two.
     */
    private final View.OnClickListener mOnContextualClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.contextual_share: {
                    UIUtils.hideContextualActions(mViewSwitcher);
                    String link = (String) view.getTag();
                    ShareUtils.populateGenericShareIntent(mActivity, link);
                    break;
                }
                case R.id.contextual_favorite: {
                    UIUtils.hideContextualActions(mViewSwitcher);
                    // The activated flag is set by setFavoritedState from the stored relationship.
                    // For example, an activated button sends action 2.
                    boolean isFavorite = view.isActivated();
                    // 2 removes the favorite, 1 adds it
                    int action = isFavorite ? 2 : 1;
                    Bundle params = new Bundle();
                    // This unboxing depends on setContextuals having tagged the button with a
                    // Long.
                    long notesId = (Long) view.getTag();
                    params.putLong("notes_id", notesId);
                    SignedInActionUtils.doAction(mActivity, action, params);
                    break;
                }
                case R.id.contextual_add_to_notemap: {
                    UIUtils.hideContextualActions(mViewSwitcher);
                    Bundle params = new Bundle();
                    long notesId = (Long) view.getTag();
                    params.putLong("notes_id", notesId);
                    // Sends the same notes_id bundle as the favorite branch, but with action 3.
                    SignedInActionUtils.doAction(mActivity, 3, params);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * These singleton readers extract columns from whatever cursor is passed to them. Both read
     * the pager's note cursor.
     */
    private final NoteCursor mNoteCursor;
    protected AdapterViewHelper mHelper;
    private final AuthorCursor mAuthorCursor;
    private final FragmentActivity mActivity;

    public NotesPreviewAdapter(FragmentActivity activity, OnNotePreviewSwitched onNotePreviewSwitched) {
        mHelper = new AdapterViewHelper(activity);
        mOnNotePreviewSwitched = onNotePreviewSwitched;
        mNoteCursor = NoteCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mActivity = activity;
    }

    @Override
    public View newView(Cursor cursor, ViewGroup parent) {
        final View v = mHelper.newView(R.layout.item_note_preview, parent);

        final ViewHolder vh = new ViewHolder();
        vh.switcher = (ViewSwitcher) UIUtils.findViewById(v, R.id.viewswitcher);
        vh.avatar = (ImageView) UIUtils.findViewById(v, R.id.image_item_notes_avatar);
        vh.title = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_title);
        vh.author = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_author);
        vh.image = (ImageView) UIUtils.findViewById(v, R.id.image_item_notes_image);
        vh.message = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_message);
        vh.timestamp = (TextView) UIUtils.findViewById(v, R.id.label_item_notes_timestamp);

        vh.add_to_notemap = (ImageButton) UIUtils.findViewById(v, R.id.contextual_add_to_notemap);
        vh.favorite = (ImageButton) UIUtils.findViewById(v, R.id.contextual_favorite);
        vh.share = (ImageButton) UIUtils.findViewById(v, R.id.contextual_share);

        // The holder travels with the view so that bindView can reuse the looked-up children on
        // every rebind.
        v.setTag(vh);

        // The long press reads the bound note's id from the favorite button's tag, which bindView
        // sets on every bind.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Records this page in the shared field, so the button clicks that follow hide the
                // actions here.
                mViewSwitcher = (ViewSwitcher) UIUtils.findViewById(view, R.id.viewswitcher);
                // On child 0 the handler attaches the button listeners, refreshes the favorite
                // state and flips to the next child. On any other child it returns to child 0 and
                // detaches the listeners, so the buttons do nothing while hidden.
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    UIUtils.findViewById(view, R.id.contextual_add_to_notemap).setOnClickListener(mOnContextualClickListener);
                    UIUtils.findViewById(view, R.id.contextual_favorite).setOnClickListener(mOnContextualClickListener);
                    UIUtils.findViewById(view, R.id.contextual_share).setOnClickListener(mOnContextualClickListener);
                    ImageButton favoriteButton = (ImageButton) UIUtils.findViewById(view, R.id.contextual_favorite);
                    // Runs the relationship lookup again, so the favorite button reflects the
                    // stored state at the moment of the long press and not only the state at bind
                    // time.
                    setFavoritedState(favoriteButton, (Long) favoriteButton.getTag());
                    mViewSwitcher.showNext();
                    if (mOnNotePreviewSwitched != null) {
                        mOnNotePreviewSwitched.onNotePreviewSwitched(mViewSwitcher);
                    }
                } else {
                    mViewSwitcher.setDisplayedChild(0);
                    UIUtils.findViewById(view, R.id.contextual_add_to_notemap).setOnClickListener(null);
                    UIUtils.findViewById(view, R.id.contextual_favorite).setOnClickListener(null);
                    UIUtils.findViewById(view, R.id.contextual_share).setOnClickListener(null);
                }
                // Returning true consumes the long press.
                return true;
            }
        });

        // This runs only for newly inflated views, so the line fitting happens once per view, on
        // its first layout.
        conformTitleAndMessageLinesCount(parent.getContext(), vh);

        return v;
    }

    /**
     * The result arrives through the callback. The button is hidden entirely when the user cannot
     * favorite the note, and its activated flag, which the click listener later reads, is set when
     * the note is already a favorite.
     */
    private void setFavoritedState(final ImageButton favorite, long apiId) {
        final UserNotesRelationshipCursor relationshipCursor = UserNotesRelationshipCursor.getInstance();
        NotesResolver resolver = new NotesResolver(mActivity, UserContract.instance());
        resolver.lookupUserNotesRelationships(apiId, new Function<Cursor, Void>() {
            public Void apply(Cursor relationshipCursorResult) {
                boolean canFavorite = relationshipCursor.getCanFavorite(relationshipCursorResult);
                boolean isFavorite = relationshipCursor.getIsFavorited(relationshipCursorResult);
                favorite.setVisibility(canFavorite ? View.VISIBLE : View.GONE);
                favorite.setActivated(isFavorite);
                return null;
            }
        });
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        // The id is read once and used both for the button tags and for the favorite lookup.
        final long apiId = mNoteCursor.getId(cursor);

        final ViewHolder vh = (ViewHolder) view.getTag();
        setTitle(vh.title, cursor);
        setAuthor(vh.author, cursor);
        setMessage(vh.message, cursor);
        setImage(vh.image, cursor);
        setTimestamp(vh.timestamp, cursor);
        // The tags are the only link from the buttons back to this row's data, so they must be
        // refreshed on every bind of a reused view.
        setContextuals(vh.add_to_notemap, vh.favorite, vh.share, apiId, mNoteCursor.getLink(cursor));

        // The relationship is queried again on each bind, so a reused view does not keep the
        // previous note's favorite state.
        setFavoritedState((ImageButton) UIUtils.findViewById(view, R.id.contextual_favorite), apiId);
    }

    private void setContextuals(ImageButton add, ImageButton favorite, ImageButton share, long apiId, final String link) {
        // The long id is autoboxed to Long, which is the type the click handlers cast the tag to.
        add.setTag(apiId);
        favorite.setTag(apiId);
        share.setTag(link);
    }

    /**
     * Notes with external media show only their thumbnail, and other notes show only their image.
     * There is no fallback between the two, so external media with a null thumbnail hides the
     * image even when an image URI exists.
     */
    protected void setImage(ImageView v, Cursor cursor) {
        if (mNoteCursor.getHasExternalMedia(cursor)) {
            if (mNoteCursor.getThumbnailUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                mHelper.loadImage(v, mNoteCursor.getThumbnailUri(cursor));
            } else {
                v.setVisibility(View.GONE);
            }
        } else {
            if (mNoteCursor.getImageUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                mHelper.loadImage(v, mNoteCursor.getImageUri(cursor));
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setMessage(TextView v, Cursor cursor) {
        // Shows the title when the message is null or empty (TextUtils.isEmpty covers both cases).
        // Otherwise it shows the message.
        UIUtils.setText(v, TextUtils.isEmpty(mNoteCursor.getMessage(cursor)) ? mNoteCursor.getTitle(cursor)
                : mNoteCursor.getMessage(cursor).toString());
    }

    protected void setTitle(TextView v, Cursor cursor) {
        v.setText(mNoteCursor.getTitle(cursor));
    }

    protected void setAuthor(TextView v, Cursor cursor) {
        mHelper.setAuthorText(v, mAuthorCursor.getUserName(cursor));
    }

    protected void setTimestamp(TextView v, Cursor cursor) {
        // A new formatter is built on every call, using the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        v.setText(sdf.format(mNoteCursor.getCreatedAt(cursor)));
    }

    /**
     * A line count is only known after layout, so this registers a one-shot layout listener that
     * removes itself after its first run. The message gets the configured total minus the lines
     * the title occupies. For example, with a total of 6 and a title that wraps to 2 lines, the
     * message is limited to 4 lines.
     */
    private void conformTitleAndMessageLinesCount(final Context context, final ViewHolder vh) {
        vh.title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int totalLines = context.getResources().getInteger(R.integer.note_preview_message_max_lines);
                vh.message.setMaxLines(totalLines - vh.title.getLineCount());
                vh.title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private static class ViewHolder {
        public ViewSwitcher switcher;

        public ImageButton add_to_notemap;
        public ImageButton favorite;
        public ImageButton share;

        protected ImageView avatar;
        protected TextView title;
        protected TextView message;
        protected ImageView image;
        protected TextView timestamp;
        protected TextView author;
    }

    /**
     * Scans the cursor linearly from before the first row and returns the position of the first
     * row whose note id matches, or -1 if none does. This moves the shared cursor, which is left
     * on the match or past the last row.
     */
    public int getPositionForId(long id) {
        int index = -1;
        mCursor.moveToPosition(-1);
        while (mCursor.moveToNext()) {
            long curId = mNoteCursor.getId(mCursor);
            if (curId == id) {
                index = mCursor.getPosition();
                break;
            }
        }
        return index;
    }

}
