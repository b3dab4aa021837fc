/*
 * Binds the rows of a news cursor to list item views, choosing the code for each row by the type
 * number that NewsItemCursor reports for it. The constructor maps each type number to a delegate
 * object. getItemViewType, newView and bindView all look up that delegate, which supplies the
 * layout, builds the view holder kept as the view's tag, names the view type used for recycling,
 * and fills the views. Most delegates fetch further rows (authors, notes, notemaps, comments,
 * places) through NewsResolver callbacks. They then build the actor line by inserting bold,
 * clickable spans into a format string. The delegate for type 2 registers a content observer per
 * view holder, and the owner releases these through unregisterObservers.
 */
package com.renmenix.findery.adapters;

import static com.renmenix.findery.utils.UIUtils.findViewById;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.CommentCursor;
import com.renmenix.findery.content.cursors.NewsItemCursor;
import com.renmenix.findery.content.cursors.NewsNoteCursor;
import com.renmenix.findery.content.cursors.NewsNotemapCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.resolvers.NewsResolver;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TypedClickableSpan;
import com.renmenix.findery.utils.UIUtils;

import java.util.Map;

/**
 * A CursorAdapter, so getItem returns the shared cursor moved to the row's position; every
 * delegate reads columns through singleton cursor helpers at that position.
 */
public class NewsAdapter extends CursorAdapter {
    /**
     * Returns the mViewSwitcher field as it stands; nothing in this class assigns it.
     */
    public ViewSwitcher getViewSwitcher() {
        return mViewSwitcher;
    }

    /**
     * Views of the welcome row, found once per inflated view and reused on every bind.
     */
    private static class WelcomeViewHolder {
        View actor_container;
        ImageView actor_avatar;
        ImageView actor_emblem;
        TextView actor_message;
    }

    /**
     * Fills the welcome row from the signed-in user's profile; it ignores the news cursor's
     * columns entirely.
     */
    private class WelcomeDelegate extends NewsItemDelegate<WelcomeViewHolder> {
        /**
         * Avatar clicks open the profile whose id was stored in the container's tag during
         * populate, so the tag must be set before the user can tap.
         */
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container_item_welcome_avatar:
                        Interactions.startProfileActivity(mActivity, (Long)v.getTag());
                        break;
                }
            }
        };

        protected WelcomeDelegate() {
            super(R.layout.item_news_welcome);
        }

        /**
         * Called once per inflated view; the listener is attached here rather than in populate so
         * recycled views don't re-register it.
         */
        @Override
        public WelcomeViewHolder makeViewHolder(View v) {
            WelcomeViewHolder rv = new WelcomeViewHolder();
            rv.actor_container = findViewById(v, R.id.container_item_welcome_avatar);
            rv.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            rv.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            rv.actor_message = (TextView)findViewById(v, R.id.label_item_welcome_actor);
            rv.actor_container.setOnClickListener(mClickListener);

            return rv;
        }

        /**
         * The row cursor is not read; the welcome message is always about CurrentUser.apiId().
         */
        @Override
        public void populate(final WelcomeViewHolder vh, final Context ctx, Cursor cr) {
            populate(vh, ctx, CurrentUser.apiId());
        }

        /**
         * Looks up the author row for apiId; the callback tags the container, loads the avatar,
         * shows the heart emblem and inserts the bold clickable name into the welcome format
         * string.
         */
        private void populate(final WelcomeViewHolder vh, final Context ctx, final long apiId) {
            mResolver.lookupAuthor(apiId, new Function<Cursor, Void>() {
                @Override public Void apply(Cursor cr) {
                    AuthorCursor a = AuthorCursor.getInstance();

                    // The tag is the value the click listener casts to Long, so it is set from the
                    // boxed apiId.
                    vh.actor_container.setTag(apiId);
                    loadAvatarImage(vh.actor_avatar, a.getAvatarUri(cr));
                    setEmblem(vh.actor_emblem, R.drawable.ic_heart_profile);
                    // makeSpannable truncates the name to the adapter's name limit and colours the
                    // clickable span with the label's current text colour.
                    SpannableString name = makeSpannable(a.getUserName(cr), apiId, 901, vh.actor_message.getCurrentTextColor());
                    UIUtils.setSpannable(vh.actor_message, UIUtils.insertSpannables(ctx, R.string.format_news_welcome, name));
                    return null;
                }
            });
        }

        /**
         * All welcome rows share one recycling pool, TYPE_VIEW_WELCOME.
         */
        @Override
        public int viewType() {
            return TYPE_VIEW_WELCOME;
        }
    }

    /*
     * Note Map news item
     */

    private static class NotemapViewHolder {
        /**
         * The card root; its tag holds the notemap id that the click listener passes to notemap
         * details.
         */
        View card;
        ImageView actor_avatar;
        ImageView actor_emblem;
        TextView actor_message;
        TextView timestamp;

        TextView count;
        TextView title;
        ImageView cover;
    }

    /**
     *   Base class for Note Map news items.  The actor line depends on
     *   the concrete news item type.
     */
    private abstract class NotemapDelegate extends NewsItemDelegate<NotemapViewHolder> {

        /**
         * Two targets share this listener: the card opens notemap details and the avatar opens a
         * profile, each reading a Long id from its own view's tag.
         */
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container_item_news_notemap:
                        Interactions.startNotemapDetails(mActivity, (Long)v.getTag());
                        break;
                    case R.id.image_part_avatar_emblem_avatar:
                        Interactions.startProfileActivity(mActivity, (Long)v.getTag());
                        break;
                }
            }
        };

        /**
         * This method needs to be implemented by the delegate depending on the news item type.
         * @param vh view holder
         * @param ctx context
         * @param authorId author id
         * @param authorName author name
         * @param uri avatar url
         * @param noteId note id
         */
        protected abstract void populateActor(NotemapViewHolder vh, Context ctx, long authorId, String authorName, Uri uri, long noteId);

        protected NotemapDelegate() {
            super(R.layout.item_news_notemap);
        }

        /**
         * Both clickable views are wired here once; their tags are replaced on each bind.
         */
        @Override
        public NotemapViewHolder makeViewHolder(View v) {
            NotemapViewHolder rv = new NotemapViewHolder();
            rv.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            rv.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            rv.actor_message = (TextView)findViewById(v, R.id.label_item_notemaps_actor);
            rv.timestamp = (TextView)findViewById(v, R.id.label_item_notemaps_timestamp);
            rv.title = (TextView)findViewById(v, R.id.label_item_notemaps_title);
            rv.count = (TextView)findViewById(v, R.id.label_item_notemaps_count);
            rv.cover = (ImageView)findViewById(v, R.id.image_item_cover);
            rv.card = findViewById(v, R.id.container_item_news_notemap);

            // The avatar view, not a surrounding container, is the click target for notemap rows,
            // so the author id goes into actor_avatar's tag.
            rv.actor_avatar.setOnClickListener(mClickListener);
            rv.card.setOnClickListener(mClickListener);

            return rv;
        }

        /**
         * Reads the notemap id and note id from the news row and sets the timestamp directly;
         * everything else comes from the notemap lookup.
         */
        @Override
        public void populate(NotemapViewHolder vh, Context ctx, Cursor cr) {
            NewsItemCursor it = NewsItemCursor.getInstance();

            // The note id is carried through so NoteAddedNotemapDelegate can look up the note
            // title; CreatedNotemapDelegate ignores it.
            populateNotemapCard(vh, ctx, it.getNotemapId(cr), it.getNoteId(cr));
            UIUtils.setTimestamp(ctx, vh.timestamp, it.getCreatedAt(cr));
        }

        @Override
        public int viewType() {
            return TYPE_VIEW_NOTEMAP;
        }

        /**
         * Tags the card first, then asks the resolver for the notemap; the callback's cursor holds
         * both notemap and author columns.
         */
        private void populateNotemapCard(final NotemapViewHolder vh, final Context ctx, long notemapApiId, final long noteId) {
            vh.card.setTag(notemapApiId);

            mResolver.lookupNotemap(notemapApiId, new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    NewsNotemapCursor nm = NewsNotemapCursor.getInstance();
                    AuthorCursor authorCursor = AuthorCursor.getInstance();

                    // Title, note count and cover come from NewsNotemapCursor columns; the author
                    // id, name and avatar come from AuthorCursor columns of the same cursor row.
                    UIUtils.setText(vh.title, nm.getTitle(cr));
                    mViewHelper.setNoteCount(ctx, vh.count, nm.getNoteCount(cr));
                    mViewHelper.loadNotemapCoverImage(vh.cover, nm.getImageUri(cr));
                    // Hands the author fields to the subclass, which decides the emblem and
                    // message wording.
                    populateActor(vh, ctx, authorCursor.getId(cr), authorCursor.getUserName(cr), authorCursor.getAvatarUri(cr), noteId);

                    return null;
                }
            });
        }
    }

    /**
     * Actor line for a newly created notemap: author avatar, left-note emblem and the clickable
     * author name in the created-notemap format.
     */
    private class CreatedNotemapDelegate extends NotemapDelegate {

        /**
         * Works synchronously with the values already taken from the notemap cursor; no further
         * lookup is needed.
         */
        @Override
        protected void populateActor(NotemapViewHolder vh, Context ctx, final long authorId, String name, Uri uri, long noteId) {
            vh.actor_avatar.setTag(authorId);
            setEmblem(vh.actor_emblem, R.drawable.ic_left_note);

            loadAvatarImage(vh.actor_avatar, uri);
            SpannableString nameSpan = makeSpannable(name, authorId, 901, vh.actor_message.getCurrentTextColor());
            CharSequence message = UIUtils.insertSpannables(ctx, R.string.format_news_someone_created_notemap, nameSpan);

            UIUtils.setSpannable(vh.actor_message, message);
        }
    }

    /**
     * Actor line for a note added to a notemap; it needs the note's title, so it performs one more
     * lookup before touching the views.
     */
    private class NoteAddedNotemapDelegate extends NotemapDelegate {

        /**
         * All view updates happen inside the note-title callback, so the avatar, emblem and
         * message change together once the title is available.
         */
        @Override
        protected void populateActor(final NotemapViewHolder vh, final Context ctx, final long authorId, final String name, final Uri uri, final long noteId) {
            mResolver.lookupNoteTitle(noteId, new Function<String, Void>() {
                @Override
                public Void apply(String title) {
                    vh.actor_avatar.setTag(authorId);
                    setEmblem(vh.actor_emblem, R.drawable.ic_add);

                    loadAvatarImage(vh.actor_avatar, uri);
                    SpannableString nameSpan = makeSpannable(name, authorId, 901, vh.actor_message.getCurrentTextColor());
                    // The note title uses the longer news_item_title_max_length limit instead of
                    // the name limit, through the five-argument makeSpannable.
                    SpannableString notemapSpan = makeSpannable(title, noteId, 902, vh.actor_message.getCurrentTextColor(),
                            mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                    CharSequence message = UIUtils.insertSpannables(ctx, R.string.format_news_someone_added_note_notemap, nameSpan, notemapSpan);

                    UIUtils.setSpannable(vh.actor_message, message);
                    return null;
                }
            });
        }
    }

    /*
     * Follow
     */
    private static class FollowViewHolder {
        /**
         * Wraps the follower's avatar and emblem; its tag holds the follower id for opening the
         * profile.
         */
        View actor_container;
        ImageView actor_avatar;
        ImageView actor_emblem;
        ImageView followedAvatar;
        TextView actor_message;
        Button follow;
    }

    /**
     * Base for the three follow rows; subclasses choose which ids are follower and followee and
     * how the looked-up people are shown.
     */
    private abstract class FollowDelegate extends NewsItemDelegate<FollowViewHolder> {

        /**
         * The two avatars open profiles. The follow button sends a follow request for the id in
         * its tag, which populate sets to the follower id.
         */
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container_item_follow_avatar:
                    case R.id.image_item_news_follow_followed_avatar:
                        Interactions.startProfileActivity(mActivity, (Long)v.getTag());

                        break;
                    case R.id.action_item_news_follow:
                        mClient.follow((Long)v.getTag());
                        break;
                }
            }
        };

        /**
         * Initialised from the outer mActivity while the delegate is constructed, so mActivity
         * must already be assigned when the adapter creates this delegate.
         */
        ApiServiceClient mClient = new ApiServiceClient(mActivity);

        public FollowDelegate() {
            super(R.layout.item_news_follow);
        }

        @Override
        public FollowViewHolder makeViewHolder(View v) {
            FollowViewHolder rv = new FollowViewHolder();
            rv.actor_container = findViewById(v, R.id.container_item_follow_avatar);
            rv.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            rv.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            rv.followedAvatar = (ImageView)findViewById(v, R.id.image_item_news_follow_followed_avatar);
            rv.actor_message = (TextView)findViewById(v, R.id.label_item_news_follow_message);
            rv.follow = (Button)findViewById(v, R.id.action_item_news_follow);

            rv.actor_container.setOnClickListener(mClickListener);
            rv.followedAvatar.setOnClickListener(mClickListener);
            rv.follow.setOnClickListener(mClickListener);
            return rv;
        }

        /**
         * Splits the row into follower and followee ids through the subclass hooks, then runs the
         * shared binding path.
         */
        @Override
        public void populate(FollowViewHolder vh, Context ctx, Cursor cr) {
            populate(vh, ctx, getFollowerApiId(cr), getFolloweeApiId(cr));
        }

        @Override
        public int viewType() {
            return TYPE_VIEW_FOLLOW;
        }

        /**
         * Subclasses may ignore the cursor and return CurrentUser.apiId() when the signed-in user
         * is one side of the follow.
         */
        protected abstract long getFollowerApiId(Cursor cr);

        protected abstract long getFolloweeApiId(Cursor cr);

        /**
         * Receives one cursor per person, each positioned on that person's author row as supplied
         * by lookupPeople.
         */
        protected abstract void populate(FollowViewHolder vh, Context ctx, Cursor follower, Cursor followee);

        /**
         * Resets visibility before anything else, so a recycled view from another follow subtype
         * shows the right avatar and button. The three tags are also set before the asynchronous
         * people lookup.
         */
        protected void populate(final FollowViewHolder vh, final Context ctx, long followerApiId, long followeeApiId) {
            adjustVisibility(vh);

            vh.actor_container.setTag(followerApiId);
            vh.followedAvatar.setTag(followeeApiId);
            vh.follow.setTag(followerApiId);

            // lookupPeople resolves both ids and calls back with two cursors, which go to the
            // subclass's four-argument populate.
            mResolver.lookupPeople(followerApiId, followeeApiId, new NewsResolver.IWithPeople() {
                @Override public void with(Cursor follower, Cursor followee) {
                    populate(vh, ctx, follower, followee);
                }
            });
        }

        /**
         * An id of zero or below makes that name plain text; a positive id makes it a bold
         * clickable span. Callers pass -1 for the side that is the current user, so "you" is not a
         * link.
         */
        protected void setFollowMessage(TextView v, Context ctx, String follower, String followed, long followerApiId, long followedApiId) {
            CharSequence followerSpan;
            // Example: YouFollowedSomeone passes follower id -1 and the "You" string, so
            // followerSpan is the plain string and only the followed name becomes clickable.
            if(followerApiId > 0) {
                followerSpan = makeSpannable(follower, followerApiId, 901, v.getCurrentTextColor());
            }
            else {
                followerSpan = follower;
            }
            CharSequence followedSpan;
            if(followedApiId > 0) {
                followedSpan = makeSpannable(followed, followedApiId, 901, v.getCurrentTextColor());
            }
            else {
                followedSpan = followed;
            }

            CharSequence message = UIUtils.insertSpannables(ctx, R.string.format_news_follow, followerSpan, followedSpan);
            UIUtils.setSpannable(v, message);
        }

        /**
         * Default layout shows the followed avatar and hides the follow button;
         * SomeoneFollowedYouDelegate overrides it.
         */
        protected void adjustVisibility(FollowViewHolder vh) {
            vh.followedAvatar.setVisibility(View.VISIBLE);
            vh.follow.setVisibility(View.GONE);
        }
    }

    /**
     * The current user is the follower and the row's user id is the person followed.
     */
    private class YouFollowedSomeoneDelegate extends FollowDelegate {
        @Override
        protected long getFollowerApiId(Cursor cr) {
            // The cursor is not read; the follower is always the signed-in user.
            return CurrentUser.apiId();
        }

        @Override
        protected long getFolloweeApiId(Cursor cr) {
            return NewsItemCursor.getInstance().getUserId(cr);
        }

        @Override
        protected void populate(FollowViewHolder vh, Context ctx, Cursor follower, Cursor followee) {
            AuthorCursor a = AuthorCursor.getInstance();

            loadAvatarImage(vh.actor_avatar, a.getAvatarUri(follower));
            setEmblem(vh.actor_emblem, R.drawable.ic_followed);

            loadAvatarImage(vh.followedAvatar, a.getAvatarUri(followee));
            // Passes -1 as the follower id so "You" stays unlinked, while the followee's name
            // links to the id from its author row.
            setFollowMessage(vh.actor_message, ctx, ctx.getString(R.string.you_caps), a.getUserName(followee), -1, a.getId(followee));
        }
    }

    /**
     * A friend (the row's user id) followed someone (the row's followee id); both names become
     * links.
     */
    private class FriendFollowedSomeoneDelegate extends FollowDelegate {
        @Override
        protected long getFollowerApiId(Cursor cr) {
            return NewsItemCursor.getInstance().getUserId(cr);
        }

        @Override
        protected long getFolloweeApiId(Cursor cr) {
            return NewsItemCursor.getInstance().getFolloweeId(cr);
        }

        @Override
        protected void populate(FollowViewHolder vh, Context ctx, Cursor follower, Cursor followee) {
            AuthorCursor a = AuthorCursor.getInstance();

            loadAvatarImage(vh.actor_avatar, a.getAvatarUri(follower));
            setEmblem(vh.actor_emblem, R.drawable.ic_followed);

            loadAvatarImage(vh.followedAvatar, a.getAvatarUri(followee));
            // Both ids are taken from the looked-up author rows, so a non-positive id in either
            // row leaves that name as plain text.
            setFollowMessage(vh.actor_message, ctx, a.getUserName(follower), a.getUserName(followee), a.getId(follower), a.getId(followee));
        }
    }

    /**
     * Someone followed the current user; the row shows a follow-back button whose visibility
     * tracks whether the user already follows them.
     */
    private class SomeoneFollowedYouDelegate extends FollowDelegate {
        /**
         * One observer per view holder. Because holders are recycled, re-binding a holder replaces
         * its observer instead of adding another; the map must be emptied through
         * unregisterObservers.
         */
        protected Map<FollowViewHolder, ContentObserver> mObserverList = Maps.newHashMap();

        @Override
        protected long getFollowerApiId(Cursor cr) {
            return NewsItemCursor.getInstance().getUserId(cr);
        }

        @Override
        protected long getFolloweeApiId(Cursor cr) {
            return CurrentUser.apiId();
        }

        @Override
        protected void populate(FollowViewHolder vh, Context ctx, Cursor follower, Cursor followee) {
            AuthorCursor a = AuthorCursor.getInstance();

            loadAvatarImage(vh.actor_avatar, a.getAvatarUri(follower));
            setEmblem(vh.actor_emblem, R.drawable.ic_followed);

            // Passes -1 for the "you" side so only the follower's name is clickable.
            setFollowMessage(vh.actor_message, ctx, a.getUserName(follower), ctx.getString(R.string.you_lower), a.getId(follower), -1);

            // Starts a lookup that hides the follow button when the follow already exists.
            populateFollowingActions(vh, a.getId(follower));

            observeForChanges(vh, a.getId(follower));
        }

        /**
         * INVISIBLE rather than GONE keeps the followed-avatar slot's space in the layout while
         * showing the button.
         */
        @Override
        protected void adjustVisibility(FollowViewHolder vh) {
            vh.followedAvatar.setVisibility(View.INVISIBLE);
            vh.follow.setVisibility(View.VISIBLE);
        }

        /**
         * The callback sets GONE when isFollowing is true and VISIBLE otherwise, so both outcomes
         * overwrite whatever the recycled view showed.
         */
        protected void populateFollowingActions(final FollowViewHolder vh, long followerApiId) {
            mResolver.lookupFollowing(followerApiId, new Function<Boolean, Void>() {
                @Override
                public Void apply(Boolean isFollowing) {
                    vh.follow.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
                    return null;
                }
            });
        }

        /**
         * Drops this holder's previous observer before registering a new one, so a holder never
         * listens to two users' relationship URIs at once.
         */
        protected void observeForChanges(final FollowViewHolder vh, final long followerApiId) {
            if(mObserverList.containsKey(vh)) {
                mActivity.getContentResolver().unregisterContentObserver(mObserverList.get(vh));
                mObserverList.remove(vh);
            }

            // The handler is bound to the main looper, so onChange runs on the UI thread where the
            // button visibility and notifyDataSetChanged may be touched.
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    // Self-changes are skipped; any other change re-runs the following lookup and
                    // asks the list to re-bind its rows.
                    if(!selfChange) {
                        populateFollowingActions(vh, followerApiId);
                        notifyDataSetChanged();
                    }
                }
            };

            mObserverList.put(vh, observer);

            // false means only the exact relationship URI for this follower is watched, not URIs
            // beneath it.
            mActivity.getContentResolver().registerContentObserver(mContract.userAuthorsRelationshipsUri(followerApiId), false, observer);
        }

        /**
         * Unregisters every observer still held and clears the map; the adapter's public
         * unregisterObservers calls this.
         */
        protected void unregisterObservers() {
            for (ContentObserver observer : mObserverList.values()) {
                mActivity.getContentResolver().unregisterContentObserver(observer);
            }
            mObserverList.clear();
        }
    }

    /*
     * Comment
     */

    private abstract class CommentDelegate extends NewsItemDelegate<CommentViewHolder> {

        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.label_item_comments_message:
                        // The tag may be null when the comment's note id was never set, so both
                        // branches check before starting an activity.
                        Long noteId = (Long)v.getTag();
                        if(noteId != null) {
                            Interactions.startNoteDetails(mActivity, noteId);
                        }
                        break;
                    case R.id.container_item_comments_avatar:
                        Long authorId = (Long)v.getTag();
                        // The actor tag is null when a comment author has no id (see
                        // ActorFromCommentComment), so tapping such a row does nothing.
                        if(authorId != null) {
                            Interactions.startProfileActivity(mActivity, authorId);
                        }
                        break;
                }
            }
        };

        /**
         * Both values come from the constructor and are fixed per delegate; the map in the adapter
         * creates several comment delegates that differ only in them.
         */
        private final int mEmblemResId;
        private final int mMessageFormatResId;

        protected int messageFormatResId() {
            return mMessageFormatResId;
        }

        /**
         * Each instance binds one wording and emblem; the layout is always item_news_comment.
         */
        protected CommentDelegate(int messageFormatResId, int emblemResId) {
            super(R.layout.item_news_comment);
            mEmblemResId = emblemResId;
            mMessageFormatResId = messageFormatResId;
        }

        @Override
        public CommentViewHolder makeViewHolder(View v) {
            CommentViewHolder rv = new CommentViewHolder();
            rv.actor_container = findViewById(v, R.id.container_item_comments_avatar);
            rv.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            rv.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            rv.actor_message = (TextView)findViewById(v, R.id.label_item_comments_actor);
            rv.message = (TextView)findViewById(v, R.id.label_item_comments_message);
            rv.timestamp = (TextView)findViewById(v, R.id.label_item_comments_timestamp);

            rv.actor_container.setOnClickListener(mClickListener);
            rv.message.setOnClickListener(mClickListener);

            return rv;
        }

        /**
         * Sets the emblem synchronously. It then starts two independent lookups, one for the actor
         * line and one for the comment card, which may finish in either order.
         */
        @Override
        public void populate(CommentViewHolder vh, Context ctx, Cursor cr) {
            setEmblem(vh.actor_emblem, mEmblemResId);

            NewsItemCursor it = NewsItemCursor.getInstance();

            // The actor id is boxed because the comment path may later substitute null for a
            // missing author id.
            populateActor(vh, ctx, Long.valueOf(getActorApiId(cr)), it.getNoteId(cr));
            populateCard(vh, ctx, getCardBodyApiId(cr), it.getNoteId(cr));
            UIUtils.setTimestamp(ctx, vh.timestamp, it.getCreatedAt(cr));
        }

        @Override
        public int viewType() {
            return TYPE_VIEW_COMMENT;
        }

        /**
         * By default the card's text comes from the row's comment id.
         */
        protected long getCardBodyApiId(Cursor cr) {
            return NewsItemCursor.getInstance().getCommentId(cr);
        }

        /**
         * Subclasses turn the actor id into a name and avatar before calling the six-argument
         * populateActor.
         */
        protected abstract void populateActor(CommentViewHolder vh, Context ctx, Long authorId, long noteId);

        /**
         * Chooses which news row column identifies the actor: the comment id or the user id.
         */
        protected abstract long getActorApiId(Cursor cr);

        /**
         * Tags the message with the note id so tapping it opens the note. It then fills the
         * message from the looked-up comment text through the comment description format.
         */
        protected void populateCard(final CommentViewHolder vh, final Context ctx, long commentId, long noteId) {
            vh.message.setTag(noteId);
            mResolver.lookupCommentText(commentId, new Function<Spanned, Void>() {
                @Override
                public Void apply(Spanned text) {
                    UIUtils.setText(vh.message, ctx.getString(R.string.format_news_comment_desc, text));
                    return null;
                }
            });
        }

        /**
         * Shared last step: tags the actor container, then looks up the note title and builds the
         * message from the name span and note-title span in this delegate's format.
         */
        protected void populateActor(final CommentViewHolder vh, final Context ctx, final Long apiId, final String name, final Uri avatarUri, final long noteApiId) {
            vh.actor_container.setTag(apiId);
            mResolver.lookupNoteTitle(noteApiId, new Function<String, Void>() {
                @Override
                public Void apply(String title) {
                    loadAvatarImage(vh.actor_avatar, avatarUri);
                    // A null apiId yields a bold-free, non-clickable name, because makeSpannable
                    // adds spans only for non-null ids.
                    SpannableString nameSpan = makeSpannable(name, apiId, 901, vh.actor_message.getCurrentTextColor());
                    SpannableString noteSpan = makeSpannable(title, noteApiId, 902, vh.actor_message.getCurrentTextColor(),
                            mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                    CharSequence message = UIUtils.insertSpannables(ctx, mMessageFormatResId, nameSpan, noteSpan);
                    UIUtils.setSpannable(vh.actor_message, message);
                    return null;
                }
            });

        }

    }

    /**
     * The news row's comment id stands for the actor; the real author is resolved from the
     * comment.
     */
    private class ActorFromCommentComment extends CommentDelegate {

        protected ActorFromCommentComment(int messageFormatResId, int emblemResId) {
            super(messageFormatResId, emblemResId);
        }

        @Override
        protected long getActorApiId(Cursor cr) {
            // Returns the comment id, not a user id, so populateActor must resolve it to an author
            // through lookupCommentAuthor.
            return NewsItemCursor.getInstance().getCommentId(cr);
        }

        @Override
        protected void populateActor(final CommentViewHolder vh, final Context ctx, final Long actorApiId, final long noteApiId) {
            // Tags the container with the comment id first; the six-argument populateActor
            // replaces it with the author id, or with null, once the comment author is known.
            vh.actor_container.setTag(actorApiId);

            mResolver.lookupCommentAuthor(actorApiId, new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    CommentCursor c = CommentCursor.getInstance();
                    Optional<Long> authorId = c.getAuthorId(cr);

                    // An absent author id becomes null, which keeps the name unlinked and leaves
                    // the container tag null.
                    populateActor(vh, ctx, authorId.isPresent() ? authorId.get(): null, c.getAuthorUsername(cr), c.getAvatarUri(cr), noteApiId);

                    return null;
                }
            });
        }
    }

    /**
     * Mention rows keep the comment lookup but show only the actor's name; no note title is
     * inserted.
     */
    private class MentionedInComment extends ActorFromCommentComment {
        protected MentionedInComment() {
            super(R.string.format_news_someone_mention_comment, R.drawable.ic_chat_profile);
        }

        /**
         * Overrides the shared step without the note-title lookup, because the mention format
         * takes a single span.
         */
        @Override
        protected void populateActor(CommentViewHolder vh, Context ctx, Long apiId, String name, Uri avatarUri, long noteApiId) {
            vh.actor_container.setTag(apiId);
            loadAvatarImage(vh.actor_avatar, avatarUri);
            SpannableString nameSpan = makeSpannable(name, apiId, 901, vh.actor_message.getCurrentTextColor());
            CharSequence message = UIUtils.insertSpannables(ctx, messageFormatResId(), nameSpan);
            UIUtils.setSpannable(vh.actor_message, message);
        }
    }

    /**
     * The news row's user id is the actor; the name and avatar come from the author lookup.
     */
    private class ActorFromUserComment extends CommentDelegate {
        protected ActorFromUserComment(int messageFormatResId, int emblemResId) {
            super(messageFormatResId, emblemResId);
        }

        @Override
        protected long getActorApiId(Cursor cr) {
            // A user id, so it can be passed straight to lookupAuthor.
            return NewsItemCursor.getInstance().getUserId(cr);
        }

        @Override
        protected void populateActor(final CommentViewHolder vh, final Context ctx, final Long actorApiId, final long noteApiId) {
            mResolver.lookupAuthor(actorApiId, new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    AuthorCursor a = AuthorCursor.getInstance();

                    populateActor(vh, ctx, actorApiId, a.getUserName(cr), a.getAvatarUri(cr), noteApiId);
                    return null;
                }
            });
        }
    }

    /**
     * Views of a comment row; message is the tappable card text that carries the note id.
     */
    private static class CommentViewHolder {
        View actor_container;
        ImageView actor_avatar;
        ImageView actor_emblem;
        TextView actor_message;
        TextView timestamp;
        TextView message;
    }

    /*
     * Note
     */
    private static class NoteViewHolder {
        View actor_container;
        ImageView actor_avatar;
        ImageView actor_emblem;
        TextView actor_message;

        /**
         * The note author header; adjustVisibility shows or hides it per delegate.
         */
        View header_container;
        ImageView avatar;
        TextView title;
        TextView author;
        ImageView image;

        /**
         * message holds the note body, or the title when the body is empty; note is the card root
         * tagged with the note id.
         */
        TextView timestamp;
        TextView message;
        View note;

    }

    /**
     * Base binding for note rows. It fills the note card from a note lookup and the actor line
     * from an author lookup; subclasses change where the actor comes from and how the card looks.
     */
    private class NoteDelegate extends NewsItemDelegate<NoteViewHolder> {

        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.container_item_news_note:
                        Interactions.startNoteDetails(mActivity, (Long)v.getTag());
                        break;
                    case R.id.container_item_notes_avatar:
                        Interactions.startProfileActivity(mActivity, (Long)v.getTag());
                        break;
                }
            }
        };

        /**
         * An emblem id of 0 hides the emblem, which is what the one-argument constructor passes.
         */
        private int mEmblemResId;
        private int mMessageFormatResId;
        /**
         * Singleton reader for the news row columns, shared by the id hooks below.
         */
        protected NewsItemCursor mNewsItem =NewsItemCursor.getInstance();
        /**
         * Overwritten on every populate, so it holds the note id of the row bound most recently,
         * not of any particular view.
         */
        private long mNoteApiId;
        /**
         * The two visibilities are applied on every bind by adjustVisibility, because recycled
         * views of TYPE_VIEW_NOTE may come from a delegate with other settings.
         */
        private final int mActorVisibility;
        private final int mAuthorVisibility;

        public NoteDelegate(int formatResId, int emblemResId, int actorVisibility, int authorVisibility) {
            super(R.layout.item_news_note);
            mEmblemResId = emblemResId;
            mMessageFormatResId = formatResId;

            mActorVisibility = actorVisibility;
            mAuthorVisibility = authorVisibility;
        }

        /**
         * Chains to the two-argument constructor with emblem 0, which in turn sets the actor and
         * author rows VISIBLE.
         */
        public NoteDelegate(int formatResId) {
            this(formatResId, 0);
        }

        public NoteDelegate(int formatResId, int emblemResId) {
            this(formatResId, emblemResId, View.VISIBLE, View.VISIBLE);
        }

        @Override
        public NoteViewHolder makeViewHolder(View v) {
            NoteViewHolder vh = new NoteViewHolder();
            vh.actor_container = findViewById(v, R.id.container_item_notes_avatar);
            vh.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            vh.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            vh.actor_message = (TextView)findViewById(v, R.id.label_item_notes_actor);
            vh.header_container = findViewById(v, R.id.news_note_card_header);
            vh.avatar = (ImageView)findViewById(v, R.id.image_item_notes_avatar);
            vh.title = (TextView)findViewById(v, R.id.label_item_notes_title);
            vh.author = (TextView)findViewById(v, R.id.label_item_notes_author);
            vh.image = (ImageView)findViewById(v, R.id.image_item_notes_image);
            vh.message = (TextView)findViewById(v, R.id.label_item_notes_message);
            vh.timestamp = (TextView)findViewById(v, R.id.label_item_notes_timestamp);
            vh.note = findViewById(v, R.id.container_item_news_note);

            vh.actor_container.setOnClickListener(mClickListener);
            vh.note.setOnClickListener(mClickListener);
            return vh;
        }

        /**
         * Order: emblem and visibility are reset first. Then the card lookup starts, then the
         * actor lookup, then the timestamp; the two lookups fill disjoint views except where a
         * subclass routes author data into the actor row.
         */
        @Override
        public void populate(NoteViewHolder vh, Context ctx, Cursor cr) {
            setEmblem(vh.actor_emblem, mEmblemResId);
            // Must run on every bind, since several delegates with different visibility settings
            // share the TYPE_VIEW_NOTE pool.
            adjustVisibility(vh);

            NewsItemCursor it = NewsItemCursor.getInstance();

            mNoteApiId = it.getNoteId(cr);
            populateNoteCard(vh, ctx, mNoteApiId);
            populateActor(vh, ctx, getActorApiId(cr), getSecondActorApiId(cr));

            UIUtils.setTimestamp(ctx, vh.timestamp, it.getCreatedAt(cr));
        }

        @Override
        public int viewType() {
            return TYPE_VIEW_NOTE;
        }

        /**
         * Tags the card with the note id, then fills title, body, image and author from the note
         * lookup.
         */
        protected void populateNoteCard(final NoteViewHolder vh, final Context ctx, long noteApiId) {
            vh.note.setTag(noteApiId);

            mResolver.lookupNote(noteApiId, new Function<Cursor, Void>() {

                @Override
                public Void apply(Cursor cr) {

                    // An identity comparison against the TransientContract singleton picks the
                    // cursor helper that matches that contract's columns. The two branches
                    // otherwise do the same steps.
                    if (mContract == TransientContract.instance()) {

                        NoteCursor note = NoteCursor.getInstance();
                        AuthorCursor a = AuthorCursor.getInstance();

                        UIUtils.setText(vh.title, note.getTitle(cr));

                        // An empty message falls back to the title, so the body line is never
                        // blank when a title exists.
                        UIUtils.setText(vh.message,
                                TextUtils.isEmpty(note.getMessage(cr)) ? note.getTitle(cr) : note.getMessage(cr).toString());
                        loadNoteImage(vh.image, note.getHasExternalMedia(cr), note.getThumbnailUri(cr), note.getImageUri(cr));

                        populateAuthor(vh, ctx, a.getId(cr), a.getUserName(cr), note.getAvatarUri(cr));
                    } else {

                        NewsNoteCursor note = NewsNoteCursor.getInstance();
                        AuthorCursor a = AuthorCursor.getInstance();

                        UIUtils.setText(vh.title, note.getTitle(cr));

                        UIUtils.setText(vh.message,
                                TextUtils.isEmpty(note.getMessage(cr)) ? note.getTitle(cr) : note.getMessage(cr).toString());
                        loadNoteImage(vh.image, note.getHasExternalMedia(cr), note.getThumbnailUri(cr), note.getImageUri(cr));

                        populateAuthor(vh, ctx, a.getId(cr), a.getUserName(cr), note.getAvatarUri(cr));
                    }

                    return null;
                }
            });
        }

        /**
         * Only a positive actor id triggers the tag and author lookup; for zero or negative ids
         * the actor views are not touched here.
         */
        protected void populateActor(final NoteViewHolder vh, final Context ctx, final long apiId, long secondActorApiId) {
            if (apiId > 0) {
                vh.actor_container.setTag(apiId);

                mResolver.lookupAuthor(apiId, new Function<Cursor, Void>() {
                    @Override
                    public Void apply(Cursor cr) {
                        AuthorCursor author = AuthorCursor.getInstance();

                        populateActor(vh, ctx, author.getId(cr), author.getUserName(cr), author.getAvatarUri(cr));
                        return null;
                    }
                });
            }
        }

        /**
         * Fills the header with the note author's name and avatar; subclasses override it to
         * redirect or drop this data.
         */
        protected void populateAuthor(NoteViewHolder vh, Context ctx, long authorId, String name, Uri avatarUri) {
            mViewHelper.setAuthorText(vh.author, name);
            loadAvatarImage(vh.avatar, avatarUri);
        }

        /**
         * A positive id makes the name a bold link; otherwise the raw name is inserted as plain
         * text into the one-span format.
         */
        protected void populateActor(NoteViewHolder vh, Context ctx, long apiId, String name, Uri avatarUri) {
            loadAvatarImage(vh.actor_avatar, avatarUri);
            CharSequence nameSpan;
            if(apiId > 0) {
                nameSpan = makeSpannable(name, apiId, 901, vh.actor_message.getCurrentTextColor());
            }
            else {
                nameSpan = name;
            }
            CharSequence message = UIUtils.insertSpannables(ctx, mMessageFormatResId, nameSpan);
            UIUtils.setSpannable(vh.actor_message, message);
        }

        /**
         * Actor container and actor message share one visibility so the actor line appears or
         * disappears as a unit.
         */
        protected void adjustVisibility(NoteViewHolder vh) {
            vh.actor_container.setVisibility(mActorVisibility);
            vh.actor_message.setVisibility(mActorVisibility);
            vh.header_container.setVisibility(mAuthorVisibility);
        }

        protected int messageFormatResId() {
            return mMessageFormatResId;
        }

        /**
         * Default actor is the row's user id.
         */
        protected long getActorApiId(Cursor cr) {
            return mNewsItem.getUserId(cr);
        }

        /**
         * Defaults to the note id. Within this document only PlaceNoteDelegate's populateActor
         * reads it.
         */
        protected long getSecondActorApiId(Cursor cr) {
            return mNewsItem.getNoteId(cr);
        }
    }

    /**
     * Shows the note author in the actor row instead of the header, which is set to GONE; the
     * emblem is ic_private.
     */
    private class ActorFromAuthorNote extends NoteDelegate {

        public ActorFromAuthorNote(int formatResId) {
            super(formatResId, R.drawable.ic_private, View.VISIBLE, View.GONE);
        }

        /**
         * Called from the note lookup with the author's row. It tags the actor container and
         * renders the actor line from the note author.
         */
        @Override
        protected void populateAuthor(NoteViewHolder vh, Context ctx, long authorId, String name, Uri avatarUri) {
            vh.actor_container.setTag(authorId);
            populateActor(vh, ctx, authorId, name, avatarUri);
        }
    }

    /**
     * A note added to a notemap: the actor line names the notemap's author and the notemap, and
     * the card gets rounded styling.
     */
    private class NotemapNoteDelegate extends NoteDelegate {

        public NotemapNoteDelegate() {
            super(R.string.format_news_notemap_new_note, R.drawable.ic_add);
        }

        /**
         * actorApiId is the notemap id from getActorApiId; the callback reads both the author and
         * the notemap from the same cursor.
         */
        @Override
        protected void populateActor(final NoteViewHolder vh, final Context ctx, long actorApiId, long secondActorApiId) {
            mResolver.lookupNotemap(actorApiId, new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    NewsNotemapCursor nm = NewsNotemapCursor.getInstance();
                    AuthorCursor a = AuthorCursor.getInstance();

                    SpannableString authorSpan = makeSpannable(a.getUserName(cr), a.getId(cr), 901, vh.actor_message.getCurrentTextColor());
                    SpannableString notemapSpan = makeSpannable(nm.getTitle(cr), nm.getId(cr), 903, vh.actor_message.getCurrentTextColor(),
                            mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                    CharSequence message = UIUtils.insertSpannables(ctx, messageFormatResId(), authorSpan, notemapSpan);
                    // The tag is the author id from the notemap row, so tapping the avatar opens
                    // that author's profile.
                    vh.actor_container.setTag(a.getId(cr));

                    loadAvatarImage(vh.actor_avatar, a.getAvatarUri(cr));

                    UIUtils.setSpannable(vh.actor_message, message);
                    return null;
                }
            });
        }

        @Override
        protected long getActorApiId(Cursor cr) {
            // The actor id here is a notemap id, which is why populateActor calls lookupNotemap
            // instead of lookupAuthor.
            return mNewsItem.getNotemapId(cr);
        }

        /**
         * Applies the rounded background and horizontal padding before the shared card binding.
         * These are set on every bind, so they carry over to recycled views.
         */
        @Override
        protected void populateNoteCard(final NoteViewHolder vh, Context ctx, final long noteApiId) {
            vh.note.setBackgroundResource(R.drawable.background_rounded_corners);
            int padding = (int)ctx.getResources().getDimension(R.dimen.news_standard_padding_between);
            vh.note.setPadding(padding, 0, padding, 0);
            super.populateNoteCard(vh, ctx, noteApiId);
        }
    }

    /**
     * A note left at a place: the actor line names the note's author and the place.
     */
    private class PlaceNoteDelegate extends NoteDelegate {

        public PlaceNoteDelegate() {
            super(R.string.format_news_place_new_note, R.drawable.ic_add, View.VISIBLE, View.VISIBLE);
        }

        /**
         * Two nested lookups: the place name is resolved first and captured as a span. Then the
         * note is looked up by secondActorApiId to get its author, and only then is the message
         * built.
         */
        @Override
        protected void populateActor(final NoteViewHolder vh, final Context ctx, final long actorApiId, final long secondActorApiId) {
            mResolver.lookupPlaceName(actorApiId, new Function<String, Void>() {
                @Override
                public Void apply(final String name) {
                    final SpannableString placeName = makeSpannable(name, actorApiId, 906, vh.actor_message.getCurrentTextColor(),
                            mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                    // Runs inside the place callback so placeName is ready; the author fields come
                    // from the note's cursor row.
                    mResolver.lookupNote(secondActorApiId, new Function<Cursor, Void>() {
                        @Override
                        public Void apply(Cursor cr) {
                            AuthorCursor a = AuthorCursor.getInstance();
                            SpannableString authorName = makeSpannable(a.getUserName(cr), a.getId(cr), 901, vh.actor_message.getCurrentTextColor());
                            CharSequence message = UIUtils.insertSpannables(ctx, messageFormatResId(), authorName, placeName);
                            vh.actor_container.setTag(a.getId(cr));

                            loadAvatarImage(vh.actor_avatar, a.getAvatarUri(cr));

                            UIUtils.setSpannable(vh.actor_message, message);
                            return null;
                        }
                    });

                    return null;
                }
            });
        }

        @Override
        protected long getActorApiId(Cursor cr) {
            // The actor id is a place id, paired with the note id from getSecondActorApiId.
            return mNewsItem.getPlaceId(cr);
        }

        @Override
        protected long getSecondActorApiId(Cursor cr) {
            return mNewsItem.getNoteId(cr);
        }

        @Override
        protected void populateNoteCard(final NoteViewHolder vh, Context ctx, final long noteApiId) {
            vh.note.setBackgroundResource(R.drawable.background_rounded_corners);
            int padding = (int)ctx.getResources().getDimension(R.dimen.news_standard_padding_between);
            vh.note.setPadding(padding, 0, padding, 0);
            super.populateNoteCard(vh, ctx, noteApiId);

        }
    }

    /**
     * Differs from the base only in the heart emblem, the favourite wording and the rounded card
     * styling.
     */
    private class FriendFavoritedNote extends NoteDelegate {

        public FriendFavoritedNote() {
            super(R.string.format_news_friend_favorited, R.drawable.ic_heart_profile);
        }

        /**
         * Same card styling as the notemap and place delegates; the actor line uses the base
         * user-id lookup.
         */
        @Override
        protected void populateNoteCard(NoteViewHolder vh, Context ctx, final long noteId) {
            vh.note.setBackgroundResource(R.drawable.background_rounded_corners);
            int padding = (int)ctx.getResources().getDimension(R.dimen.news_standard_padding_between);
            vh.note.setPadding(padding, 0, padding, 0);

            super.populateNoteCard(vh, ctx, noteId);
        }
    }

    /**
     * Shows the note's author in the actor row with the note title, and hides the author header.
     */
    private class AuthorFromAuthorNote extends NoteDelegate {
        public AuthorFromAuthorNote() {
            super(R.string.format_news_someone_left_note, R.drawable.ic_left_note, View.VISIBLE, View.GONE);
        }

        public AuthorFromAuthorNote(int formatResId, int emblemResId) {
            super(formatResId, emblemResId, View.VISIBLE, View.GONE);
        }

        /**
         * Sets the same visibilities as adjustVisibility right after inflation, so the view has
         * the right layout before its first bind.
         */
        @Override
        public NoteViewHolder makeViewHolder(View v) {
            NoteViewHolder rv = super.makeViewHolder(v);
            rv.actor_container.setVisibility(View.VISIBLE);
            rv.actor_message.setVisibility(View.VISIBLE);
            rv.header_container.setVisibility(View.GONE);
            return rv;
        }

        /**
         * Left empty because the header is hidden and the actor row gets the author through
         * populateActor.
         */
        @Override
        protected void populateAuthor(NoteViewHolder vh, Context ctx, long authorId, String name, Uri avatarUri) {
        }

        /**
         * Clears the card to the transparent colour each bind, which also clears a rounded
         * background left by another note delegate on a recycled view.
         */
        @Override
        protected void populateNoteCard(NoteViewHolder vh, Context ctx, final long noteApiId) {
            vh.note.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
            super.populateNoteCard(vh, ctx, noteApiId);
        }

        /**
         * actorApiId is the note id (see getActorApiId). The note row supplies the author and
         * title, so no separate author lookup is needed.
         */
        @Override
        protected void populateActor(final NoteViewHolder vh, final Context ctx, long actorApiId, long secondActorApiId) {

            // A non-positive note id skips the lookup, leaving the actor line unset for this bind.
            if (actorApiId > 0) {

                mResolver.lookupNote(actorApiId, new Function<Cursor, Void>() {
                    @Override
                    public Void apply(Cursor cr) {

                        // Same TransientContract identity check as populateNoteCard, choosing
                        // NoteCursor or NewsNoteCursor for the title and id columns.
                        if (mContract == TransientContract.instance()) {

                            NoteCursor nc = NoteCursor.getInstance();
                            AuthorCursor ac = AuthorCursor.getInstance();

                            String authorName;
                            // When the signed-in user wrote the note, the name becomes the "You"
                            // string but stays linked to their own id.
                            if (CurrentUser.signedIn() && CurrentUser.isCurrent(ac.getId(cr))) {
                                authorName = ctx.getString(R.string.you_caps);
                            } else {
                                authorName = ac.getUserName(cr);
                            }

                            SpannableString authorSpan = makeSpannable(authorName, ac.getId(cr), 901, vh.actor_message.getCurrentTextColor());
                            SpannableString noteSpan = makeSpannable(nc.getTitle(cr), nc.getId(cr), 902, vh.actor_message.getCurrentTextColor(),
                                    mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                            CharSequence message = UIUtils.insertSpannables(ctx, messageFormatResId(), authorSpan, noteSpan);
                            vh.actor_container.setTag(ac.getId(cr));

                            loadAvatarImage(vh.actor_avatar, ac.getAvatarUri(cr));

                            UIUtils.setSpannable(vh.actor_message, message);

                        } else {

                            NewsNoteCursor nc = NewsNoteCursor.getInstance();
                            AuthorCursor ac = AuthorCursor.getInstance();

                            String authorName;
                            if (CurrentUser.signedIn() && CurrentUser.isCurrent(ac.getId(cr))) {
                                authorName = ctx.getString(R.string.you_caps);
                            } else {
                                authorName = ac.getUserName(cr);
                            }

                            SpannableString authorSpan = makeSpannable(authorName, ac.getId(cr), 901, vh.actor_message.getCurrentTextColor());
                            SpannableString noteSpan = makeSpannable(nc.getTitle(cr), nc.getId(cr), 902, vh.actor_message.getCurrentTextColor(),
                                    mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                            CharSequence message = UIUtils.insertSpannables(ctx, messageFormatResId(), authorSpan, noteSpan);
                            vh.actor_container.setTag(ac.getId(cr));

                            loadAvatarImage(vh.actor_avatar, ac.getAvatarUri(cr));

                            UIUtils.setSpannable(vh.actor_message, message);
                        }

                        return null;
                    }
                });
            }

        }

        /**
         * Returns the note id, not a user id; populateActor relies on this.
         */
        @Override
        protected long getActorApiId(Cursor cr) {
            return mNewsItem.getNoteId(cr);
        }
    }

    /**
     * Views of a note action row: actor line and timestamp only, with no note card.
     */
    private static class NoteActionViewHolder {
        View actor_container;
        ImageView actor_avatar;
        ImageView actor_emblem;
        TextView actor_message;
        TextView timestamp;
    }

    /**
     * Rows where someone acted on a note. The actor line names the user and the note title, and is
     * built from two chained lookups.
     */
    private class NoteActionDelegate extends NewsItemDelegate<NoteActionViewHolder> {

        private View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                    case R.id.container_item_action_avatar:
                        Interactions.startProfileActivity(mActivity, (Long)view.getTag());
                        break;
                }
            }
        };

        private final int mMessageFormatResId;
        private final int mEmblemResId;

        /**
         * Each instance is fixed to one wording and emblem; the adapter creates two of them for
         * keys 17 and 18.
         */
        protected NoteActionDelegate(int messageFormatResId, int emblemResId) {
            super(R.layout.item_news_note_action);
            mMessageFormatResId = messageFormatResId;
            mEmblemResId = emblemResId;
        }

        @Override
        public NoteActionViewHolder makeViewHolder(View v) {
            NoteActionViewHolder rv = new NoteActionViewHolder();
            rv.actor_container = findViewById(v, R.id.container_item_action_avatar);
            rv.actor_avatar = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_avatar);
            rv.actor_emblem = (ImageView)findViewById(v, R.id.image_part_avatar_emblem_emblem);
            rv.actor_message = (TextView)findViewById(v, R.id.label_item_news_actor);
            rv.timestamp = (TextView)findViewById(v, R.id.label_item_news_timestamp);

            rv.actor_container.setOnClickListener(mClickListener);

            return rv;
        }

        /**
         * Binds from the row's user id and note id; the timestamp is set synchronously.
         */
        @Override
        public void populate(NoteActionViewHolder vh, Context ctx, Cursor cr) {
            setEmblem(vh.actor_emblem, mEmblemResId);

            NewsItemCursor it = NewsItemCursor.getInstance();

            populateActor(vh, ctx, it.getUserId(cr), it.getNoteId(cr));
            UIUtils.setTimestamp(ctx, vh.timestamp, it.getCreatedAt(cr));
        }

        /**
         * First step: tags the container and resolves the user into name and avatar.
         */
        private void populateActor(final NoteActionViewHolder vh, final Context ctx, final long apiId, final long noteApiId) {
            vh.actor_container.setTag(apiId);
            mResolver.lookupAuthor(apiId, new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    AuthorCursor a = AuthorCursor.getInstance();

                    populateActor(vh, ctx, a.getId(cr), a.getUserName(cr), a.getAvatarUri(cr), noteApiId);
                    return null;
                }
            });
        }

        /**
         * Second step: resolves the note title, then sets the avatar and the two-span message
         * together inside the callback.
         */
        private void populateActor(final NoteActionViewHolder vh, final Context ctx, final long apiId, final String name, final Uri uri, final long noteApiId) {
            mResolver.lookupNoteTitle(noteApiId, new Function<String, Void>() {
                @Override
                public Void apply(String title) {
                    loadAvatarImage(vh.actor_avatar, uri);
                    SpannableString nameSpan = makeSpannable(name, apiId, 901, vh.actor_message.getCurrentTextColor());
                    SpannableString noteSpan = makeSpannable(title, noteApiId, 902, vh.actor_message.getCurrentTextColor(),
                            mActivity.getResources().getInteger(R.integer.news_item_title_max_length));

                    CharSequence message = UIUtils.insertSpannables(ctx, mMessageFormatResId, nameSpan, noteSpan);
                    UIUtils.setSpannable(vh.actor_message, message);

                    return null;
                }
            });
        }

        @Override
        public int viewType() {
            return TYPE_VIEW_NOTE_ACTION;
        }

    }

    /**
     * View type values for recycling; 0 is returned for rows whose type has no delegate.
     */
    private static final int TYPE_VIEW_UNKNOWN = 0;
    private static final int TYPE_VIEW_FOLLOW = 1;
    private static final int TYPE_VIEW_NOTE = 2;
    private static final int TYPE_VIEW_COMMENT = 3;
    private static final int TYPE_VIEW_NOTE_ACTION = 4;
    private static final int TYPE_VIEW_NOTEMAP = 5;
    private static final int TYPE_VIEW_WELCOME = 6;
    /**
     * Returned by getViewTypeCount. It must stay above every value returned by viewType(), since
     * ListView requires view types in 0 to count-1; a new view type means raising it.
     */
    private static final int TYPE_VIEW_COUNT = 7;

    /**
     * Key is the news row type from NewsItemCursor; several keys can share one delegate class and
     * view type.
     */
    private final Map<Integer, NewsItemDelegate> mDelegates = Maps.newHashMap();

    private AdapterViewHelper mViewHelper;
    private NewsResolver mResolver;

    /**
     * Read once from resources; the four-argument makeSpannable truncates to this length.
     */
    private int mNameMaxLength;
    private final FragmentActivity mActivity;
    private final FinderyContract mContract;

    private ViewSwitcher mViewSwitcher;


    /**
     * The cursor goes to CursorAdapter. The contract decides both the resolver's data source and
     * which note cursor helper the note delegates use.
     */
    public NewsAdapter(FragmentActivity activity, Cursor c, FinderyContract contract) {
        super(activity, c);

        // Assigned before any delegate is created, because delegate field initialisers such as
        // FollowDelegate.mClient read mActivity.
        mActivity = activity;
        mViewHelper = new AdapterViewHelper(activity);
        mContract = contract;
        mResolver = new NewsResolver(activity, mContract);

        // Keys are the news item types reported by NewsItemCursor.getType()
        mDelegates.put(2, new SomeoneFollowedYouDelegate());
        // Keys are not inserted in order; the map lookup doesn't depend on insertion order.
        mDelegates.put(4, new FriendFollowedSomeoneDelegate());
        mDelegates.put(3, new YouFollowedSomeoneDelegate());
        // Keys 1, 5 and 7 each get a separate AuthorFromAuthorNote with the default left-note
        // wording and emblem.
        mDelegates.put(1, new AuthorFromAuthorNote());
        mDelegates.put(5, new AuthorFromAuthorNote());
        mDelegates.put(6, new ActorFromAuthorNote(R.string.format_news_friend_left_note));
        mDelegates.put(7, new AuthorFromAuthorNote());
        mDelegates.put(8, new FriendFavoritedNote());
        mDelegates.put(9, new PlaceNoteDelegate());
        mDelegates.put(10, new NotemapNoteDelegate());
        mDelegates.put(11, new ActorFromCommentComment(R.string.format_news_someone_yours_comment, R.drawable.ic_chat_profile));
        mDelegates.put(12, new ActorFromCommentComment(R.string.format_news_someone_after_you_comment, R.drawable.ic_chat_profile));
        mDelegates.put(13, new ActorFromUserComment(R.string.format_news_someone_favorite_comment, R.drawable.ic_heart_profile));
        mDelegates.put(14, new ActorFromUserComment(R.string.format_news_friend_favorite_comment, R.drawable.ic_heart_profile));
        mDelegates.put(15, new MentionedInComment());
        mDelegates.put(16, new AuthorFromAuthorNote(R.string.format_news_someone_mention_note, R.drawable.ic_chat_profile));
        // Keys 17 and 18 share the NoteActionDelegate class and differ only in format string and
        // emblem.
        mDelegates.put(18, new NoteActionDelegate(R.string.format_news_someone_favorite_note, R.drawable.ic_heart_profile));
        mDelegates.put(17, new NoteActionDelegate(R.string.format_news_someone_finds_note, R.drawable.ic_compass_profile));
        mDelegates.put(19, new NoteAddedNotemapDelegate());
        mDelegates.put(20, new CreatedNotemapDelegate());
        mDelegates.put(21, new WelcomeDelegate());

        // Read after the delegates are created; makeSpannable reads it only during binding, so the
        // order is harmless.
        mNameMaxLength = activity.getResources().getInteger(R.integer.news_item_name_max_length);
    }

    /**
     * Unregisters the follow rows' content observers; the adapter's owner calls it when it is
     * destroyed.
     */
    public void unregisterObservers() {
        ((SomeoneFollowedYouDelegate) mDelegates.get(2)).unregisterObservers();
    }

    /**
     * Fixed at TYPE_VIEW_COUNT, covering TYPE_VIEW_UNKNOWN and the six delegate view types.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_VIEW_COUNT;
    }

    /**
     * Types without a delegate map to TYPE_VIEW_UNKNOWN, so those rows recycle among themselves.
     */
    @Override
    public int getItemViewType(int position) {
        int rv = TYPE_VIEW_UNKNOWN;
        // CursorAdapter's getItem moves the shared cursor to the position and returns it.
        Cursor cr = (Cursor)getItem(position);

        int type = getType(cr);
        // Example: a row of type 15 finds MentionedInComment and returns TYPE_VIEW_COMMENT (3); an
        // unmapped type such as 22 returns 0.
        if(mDelegates.containsKey(type)) {
            rv = mDelegates.get(type).viewType();
        }
        return rv;
    }

    /**
     * Inflates the delegate's layout and stores its view holder as the view's tag, which bindView
     * later passes to populate.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Placeholder for rows with no delegate or no positive layout id; such a view has no
        // holder tag, and bindView skips it because the type is unmapped.
        View rv = new View(context);

        int type = getType(cursor);
        if(mDelegates.containsKey(type)) {
            NewsItemDelegate delegate = mDelegates.get(type);

            int layoutResId = delegate.getViewId();
            // A layout id of zero or below keeps the empty placeholder view.
            if(layoutResId > 0) {
                rv = mViewHelper.newView(layoutResId, viewGroup);
                // The holder is created once per inflated view, so listeners wired in
                // makeViewHolder are never added twice.
                rv.setTag(delegate.makeViewHolder(rv));
            }
        }

        return rv;
    }

    /**
     * Looks up the delegate again by the cursor's type and hands it the holder from the tag.
     * Unmapped types are left unbound.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int type = getType(cursor);
        if(mDelegates.containsKey(type)) {
            // The raw delegate type lets the Object tag pass to populate; it works because newView
            // and bindView pick the same delegate for a given type.
            mDelegates.get(type).populate(view.getTag(), context, cursor);
        }
    }

    /**
     * All three adapter callbacks go through here, so the type column is the single key for
     * delegate choice.
     */
    private int getType(Cursor cursor) {
        NewsItemCursor it = NewsItemCursor.getInstance();
        return it.getType(cursor);
    }

    /**
     * Every avatar is loaded at the note_list_item_avatar_image dimension.
     */
    private void loadAvatarImage(ImageView v, Uri uri) {
        mViewHelper.loadAvatarImage(v, uri, R.dimen.note_list_item_avatar_image);
    }

    /**
     * Hides the image view for a null URI and shows it otherwise; the note delegates call the
     * four-argument overload instead.
     */
    private void loadNoteImage(ImageView v, Uri uri) {
        if(uri == null) {
            v.setVisibility(View.GONE);
        }
        else {
            v.setVisibility(View.VISIBLE);
            mViewHelper.loadImage(v, uri);
        }
    }

    /**
     * External media shows the thumbnail; otherwise the full image is shown. Whichever URI is
     * chosen, null hides the view. The other URI is never used as a fallback.
     */
    private void loadNoteImage(ImageView v, boolean hasExternalMedia, Uri thumbnailUri, Uri imgUri) {
        // Example: hasExternalMedia true with a null thumbnail hides the view even when imgUri is
        // non-null.
        if (hasExternalMedia) {
            if (thumbnailUri != null) {
                v.setVisibility(View.VISIBLE);
                mViewHelper.loadImage(v, thumbnailUri);
            } else {
                v.setVisibility(View.GONE);
            }

        } else {
            if (imgUri != null) {
                v.setVisibility(View.VISIBLE);
                mViewHelper.loadImage(v, imgUri);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A resource id of zero or below hides the emblem; NoteDelegate's one-argument constructor
     * relies on this by passing 0.
     */
    private void setEmblem(ImageView emblemView, int resId) {
        if(resId > 0) {
            emblemView.setVisibility(View.VISIBLE);
            emblemView.setImageResource(resId);
        }
        else {
            emblemView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bold, clickable name span: truncates the text to mNameMaxLength and attaches a
     * TypedClickableSpan carrying spanType and apiId across the whole string.
     */
    private SpannableString makeSpannable(String src, Long apiId,  int spanType, int color) {
        String s;
        // TextUtils.isEmpty covers both null and empty text.
        if(!TextUtils.isEmpty(src)) {
            s = UIUtils.truncate(mActivity, src, mNameMaxLength, R.string.format_news_name_truncate);
        }
        else {
            // An empty or null source becomes a single space, so the span still covers one
            // character and the format string receives something to insert.
            s = " ";
        }
        SpannableString spannable = new SpannableString(s);

        // A null id, such as a comment author without an id, leaves the text plain: no bold and no
        // click target.
        if(apiId != null) {
            TypedClickableSpan clickableSpan = new TypedClickableSpan(mActivity, spanType, apiId, color);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(clickableSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Same as the four-argument version but with a caller-chosen truncation length, used for note,
     * notemap and place titles with news_item_title_max_length.
     */
    private SpannableString makeSpannable(String src, Long apiId,  int spanType, int color, int length) {
        String s;
        if(!TextUtils.isEmpty(src)) {
            s = UIUtils.truncate(mActivity, src, length, R.string.format_news_name_truncate);
        }
        else {
            s = " ";
        }
        SpannableString spannable = new SpannableString(s);

        if(apiId != null) {
            TypedClickableSpan clickableSpan = new TypedClickableSpan(mActivity, spanType, apiId, color);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(clickableSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Contract each row type implements: the layout resource, a holder built once per inflated
     * view, binding on every bind, and the view type used for recycling.
     */
    private abstract class NewsItemDelegate<T> {

        /**
         * newView inflates only when this id is positive.
         */
        private final int mLayoutResId;

        protected NewsItemDelegate(int layoutResId) {
            mLayoutResId = layoutResId;
        }

        public int getViewId() {
            return mLayoutResId;
        }

        /**
         * The returned holder becomes the view's tag and is passed back to populate on every bind
         * of that view.
         */
        public abstract T makeViewHolder(View v);

        /**
         * May be called many times on the same holder for different rows, so implementations must
         * overwrite every view state they use.
         */
        public abstract void populate(T vh, Context ctx, Cursor cr);

        /**
         * Must be below TYPE_VIEW_COUNT. Delegates that return the same value share recycled views
         * and therefore must use the same layout.
         */
        public abstract int viewType();
    }

}
