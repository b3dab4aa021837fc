/*
 * Binds a cursor of comments on one note to list rows. Each row shows the author's username
 * followed by the comment body, plus the avatar, the formatted creation date and a
 * favorite/unfavorite button pair. newView builds each row and its click listeners once, and
 * bindView fills in content and stores ids in view tags that those listeners read back. When a
 * user is signed in, the favorite state is looked up through CommentsResolver. A ContentObserver
 * kept per ViewHolder refreshes the buttons whenever that comment's relationship URI changes, and
 * removeObservers unregisters every stored observer.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.CommentCursor;
import com.renmenix.findery.content.resolvers.CommentsResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.ui.cursor.UserCommentsRelationshipCursor;
import com.renmenix.findery.utils.SignedInActionUtils;
import com.renmenix.findery.utils.SpannableUtils;
import com.renmenix.findery.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Adapter for Comments associated to a Note
 */
public class CommentsAdapter extends CursorAdapter {
    /**
     * Pattern used with SimpleDateFormat: full month name, two-digit day of month and four-digit
     * year.
     */
    private static String DATE_FORMAT = "MMMM dd, yyyy";

    /**
     * Kept for the signed-in actions fired by the favorite buttons and for the content resolver
     * used in removeObservers.
     */
    private final FragmentActivity mActivity;

    private final AdapterViewHelper mHelper;
    private final CommentCursor mCommentCursor;
    private final AuthorCursor mAuthorCursor;

    /**
     * Note id written into every favorite or unfavorite bundle, alongside the comment id taken
     * from the clicked button.
     */
    private final long mNoteApiId;

    private final CommentsResolver mCommentsResolver;

    private final UserCommentsRelationshipCursor mCommentsRelationshipCursor;

    /**
     * One observer per ViewHolder, not per comment. A recycled row therefore replaces its old
     * registration instead of adding another. Keys compare by identity, because ViewHolder does
     * not override equals or hashCode.
     */
    private final Map<ViewHolder, ContentObserver> mObservers;

    public CommentsAdapter(FragmentActivity activity, Cursor c, long noteApiId) {
        super(activity, c);

        mActivity = activity;
        mHelper = new AdapterViewHelper(activity);
        mCommentCursor = CommentCursor.getInstance();
        mAuthorCursor = AuthorCursor.getInstance();
        mNoteApiId = noteApiId;
        mCommentsResolver = new CommentsResolver(activity, UserContract.instance());
        mCommentsRelationshipCursor = UserCommentsRelationshipCursor.getInstance();

        mObservers = Maps.newHashMap();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The helper may return null, in which case no holder or listeners are attached and the
        // null is returned as is.
        View itemView = mHelper.newView(R.layout.item_comment, viewGroup);

        if (itemView != null) {
            ViewHolder vh = new ViewHolder();

            vh.image = (ImageView) UIUtils.findViewById(itemView, R.id.comment_avatar);
            vh.comment = (TextView) UIUtils.findViewById(itemView, R.id.comment_text);
            vh.timeStamp = (TextView) UIUtils.findViewById(itemView, R.id.comment_timestamp);
            vh.favButton = (ImageView) UIUtils.findViewById(itemView, R.id.comment_button_favorite);
            // The listener is created once per row but reads the comment id from the button's tag
            // on each click, so it follows whatever comment bindView last put there. The cast
            // requires that tag to be a Long.
            vh.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle pending = new Bundle();
                    pending.putLong("notes_id", mNoteApiId);
                    pending.putLong("comments_id", (long) view.getTag());

                    // Action code 8 goes to SignedInActionUtils together with the note and comment
                    // ids; the unfavorite button sends 9 with the same bundle keys.
                    SignedInActionUtils.doAction(mActivity, 8, pending);
                }
            });
            vh.unfavButton = (ImageView) UIUtils.findViewById(itemView, R.id.comment_button_unfavorite);
            vh.unfavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle pending = new Bundle();
                    pending.putLong("notes_id", mNoteApiId);
                    pending.putLong("comments_id", (long) view.getTag());

                    SignedInActionUtils.doAction(mActivity, 9, pending);
                }
            });

            // One shared listener serves every row; the author is known only through the tag set
            // in bindView.
            vh.image.setOnClickListener(mOnAvatarClickListener);
            // bindView reads the holder back from this tag, so it relies on the view coming from
            // newView.
            itemView.setTag(vh);
        }

        return itemView;
    }

    /**
     * Called by {@link #getView(int, View, ViewGroup)}.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The view must have been created by newView, otherwise the tag is not a ViewHolder.
        final ViewHolder vh = (ViewHolder) view.getTag();

        /**
         * comment
         */
        setCommentText(context, vh, cursor);

        /* avatar */
        mHelper.loadAvatarImage(vh.image, mCommentCursor.getAvatarUri(cursor), R.dimen.avatar_size);

        /* time stamp */
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        vh.timeStamp.setText(sdf.format(mCommentCursor.getCreatedAt(cursor)));


        /**
         * tags
         */
        final Optional<Long> authorApiId = mCommentCursor.getAuthorId(cursor);
        final long commentApiId = mCommentCursor.getId(cursor);

        vh.image.setTag(authorApiId);
        vh.favButton.setTag(commentApiId);
        vh.unfavButton.setTag(commentApiId);

        // The buttons are reset and refreshed before the observer is re-registered, so a recycled
        // row never keeps the previous comment's state.
        updateFavoriteButtons(vh, commentApiId);

        observeForChanges(commentApiId, vh, context);
    }

    /**
     * Opens the author's profile only when the comment carries an author id; an absent Optional
     * makes the click do nothing.
     */
    private View.OnClickListener mOnAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Optional<Long> authorId = (Optional<Long>) view.getTag();
            if (authorId.isPresent()) {
                Interactions.startProfileActivity(view.getContext(), authorId.get());
            }
        }
    };

    /**
     * A recycled holder first drops its old observer, so changes to the previous comment no longer
     * touch this row.
     */
    private void observeForChanges(final long commentApiId, final ViewHolder vh, Context context) {
        if (mObservers.containsKey(vh)) {
            context.getContentResolver().unregisterContentObserver(mObservers.get(vh));
            mObservers.remove(vh);
        }

        // The handler on the main looper makes onChange run on the UI thread, where the button
        // views can be changed.
        mObservers.put(vh, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                updateFavoriteButtons(vh, commentApiId);
                notifyDataSetChanged();
            }
        });

        // With notifyForDescendants set to false, only changes to this exact comment URI trigger
        // the observer.
        context.getContentResolver().registerContentObserver(
                TransientContract.instance().userCommentsRelationshipsUri(commentApiId),
                false, mObservers.get(vh));
    }

    /**
     * Defaults to showing favorite and hiding unfavorite, which is the final state for signed-out
     * users. Signed-in users get the real state from the resolver callback.
     */
    private void updateFavoriteButtons(final ViewHolder vh, final long apiId) {
        vh.favButton.setVisibility(View.VISIBLE);
        vh.unfavButton.setVisibility(View.GONE);

        if (CurrentUser.signedIn()) {
            mCommentsResolver.lookupUserCommentsRelationships(
                    apiId,
                    new Function<Cursor, Void>() {
                        @Override
                        public Void apply(Cursor input) {
                            // A favorited comment shows only the unfavorite button, and vice
                            // versa; exactly one of the pair is visible.
                            boolean isLiked = mCommentsRelationshipCursor.getIsFavorited(input);
                            vh.favButton.setVisibility(!isLiked ? View.VISIBLE : View.GONE);
                            vh.unfavButton.setVisibility(isLiked ? View.VISIBLE : View.GONE);
                            return null;
                        }
                    });
        }
    }

    /**
     * Builds "username body". For example, author "sam" with body "hi" gives "sam hi". When an
     * author id exists, "sam" (indexes 0 to 3) is bold and clickable; otherwise it stays plain
     * text.
     */
    private void setCommentText(Context context, ViewHolder vh, Cursor cursor) {
        /* comment text */

        String username = mCommentCursor.getAuthorUsername(cursor);

        SpannableString commentUsername = new SpannableString(username);

        Optional<Long> authorApiId = mCommentCursor.getAuthorId(cursor);
        if (authorApiId.isPresent()) {
            // The span takes type code 901, the author id and the row text's current color.
            TypedClickableSpan clickableSpan = new TypedClickableSpan(
                    context,
                    901,
                    authorApiId.get(),
                    vh.comment.getCurrentTextColor());

            commentUsername.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentUsername.setSpan(clickableSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The builder copies the username's spans, so bold and click styling survive the append.
        SpannableStringBuilder commentText = new SpannableStringBuilder(commentUsername);

        // The raw comment text is passed through SpannableUtils before being joined after a single
        // space.
        CharSequence commentBody = SpannableUtils.makeClickableUserSpannables(context, mCommentCursor.getCommentText(cursor));
        commentText
                .append(" ")
                .append(commentBody);

        UIUtils.setSpannable(vh.comment, commentText);
    }

    /**
     * Unregisters every non-null observer through the activity's resolver. The map entries
     * themselves are left in place.
     */
    public void removeObservers() {
        if (mObservers != null && !mObservers.isEmpty()) {
            for (Map.Entry<ViewHolder, ContentObserver> entry : mObservers.entrySet()) {
                if (entry.getValue() != null) {
                    mActivity.getContentResolver().unregisterContentObserver(entry.getValue());
                }
            }
        }
    }

    /**
     * Caches the row's views so bindView avoids repeated lookups; it also serves as the key in
     * mObservers.
     */
    private static class ViewHolder {
        TextView comment;
        TextView timeStamp;

        ImageView image;
        ImageView favButton;
        ImageView unfavButton;
    }

}
