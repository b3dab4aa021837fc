package com.renmenix.findery.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content provider API routes and database schemas.
 */
public class FinderyContract {
    /**
     * Set only by the constructor and never reassigned, so authority() and authorityUri() always
     * describe the same provider.
     */
    private String mAuthority;
    /**
     * Parsed once in the constructor and reused as the root of every URI this instance builds; Uri
     * is immutable, so each builder returns a new Uri and this one never changes.
     */
    private Uri mAuthorityUri;

    protected FinderyContract(String authority) {
        mAuthority = authority;
        mAuthorityUri = Uri.parse("content://" + mAuthority);
    }

    public String authority() {
        return mAuthority;
    }

    private Uri detailsUri(Uri baseUri, long apiId) {
        return Uri.withAppendedPath(baseUri, Long.toString(apiId));
    }

    public Uri authorityUri() {
        return mAuthorityUri;
    }

    public Uri makeUri(String path) {
        return Uri.withAppendedPath(authorityUri(), path);
    }

    public Uri currentUserUri() {
        return makeUri(Authentication.PATH_USERS_CURRENT);
    }

    public Uri settingsUserUri() {
        return makeUri(Settings.PATH_USER_SETTINGS);
    }

    /**
     * Top-level author routes: authors, authors/search, authors/nearby and authors/location each
     * hang directly off the authority root.
     */
    public Uri authorsUri() {
        return makeUri(Authors.PATH_AUTHORS);
    }

    public Uri authorSearchUri() {
        return makeUri(Authors.PATH_AUTHORS_SEARCH);
    }

    public Uri authorsNearbyUri() {
        return makeUri(Authors.PATH_AUTHORS_NEARBY);
    }

    public Uri authorsLocationUri() {
        return makeUri(Authors.PATH_AUTHORS_LOCATION);
    }

    /**
     * The relationship URIs come in pairs: the no-argument form addresses the whole collection and
     * the id form appends one id, e.g. userAuthorsRelationshipsUri(9) gives users/relationships/9,
     * the filled-in shape of PATH_USER_AUTHORS_RELATIONSHIP.
     */
    public Uri userAuthorsRelationshipsUri() {
        return makeUri(UserAuthorsRelationships.PATH_USER_AUTHORS_RELATIONSHIPS);
    }

    public Uri userAuthorsRelationshipsUri(long authorApiId) {
        return detailsUri(userAuthorsRelationshipsUri(), authorApiId);
    }

    /**
     * Lives under the notes prefix: notes/relationships, or notes/relationships/12 for the id
     * form.
     */
    public Uri userNotesRelationshipsUri() {
        return makeUri(UserNotesRelationships.PATH_USER_NOTES_RELATIONSHIPS);
    }

    public Uri userNotesRelationshipsUri(long noteApiId) {
        return detailsUri(userNotesRelationshipsUri(), noteApiId);
    }

    public Uri userCommentsRelationshipsUri() {
        return makeUri(UserCommentsRelationships.PATH_USER_COMMENTS_RELATIONSHIPS);
    }

    /**
     * Same pairing for comments: comments/relationships, or comments/relationships/<id>.
     */
    public Uri userCommentsRelationshipsUri(long CommentApiId) {
        return detailsUri(userCommentsRelationshipsUri(), CommentApiId);
    }

    public Uri userNotemapsRelationshipsUri() {
        return makeUri(UserNotemapsRelationships.PATH_USER_NOTEMAPS_RELATIONSHIPS);
    }

    /**
     * Builds notemaps/relationships/<id> from the plural collection URI, e.g.
     * notemaps/relationships/5.
     */
    public Uri userNotemapsRelationshipUri(long notemapApiId) {
        return detailsUri(userNotemapsRelationshipsUri(), notemapApiId);
    }

    /**
     * Base for each per-author route below: authors/<id>, e.g. authors/7, to which avatar,
     * followers, favorites, following, notemaps, notes, tags, followed_places or notemaps/followed
     * is appended.
     */
    public Uri authorUri(long authorApiId) {
        return detailsUri(authorsUri(), authorApiId);
    }

    /**
     * Appends a relative segment to the author URI rather than calling makeUri, giving
     * authors/7/avatar; the segment constants used in these nested builders are relative, unlike
     * pattern constants such as Followers.PATH_AUTHOR_FOLLOWERS.
     */
    public Uri authorAvatarUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Authors.PATH_AVATAR);
    }

    /**
     * Followers.PATH_FOLLOWERS and PATH_FOLLOWING are private to the nested class yet readable
     * here, because Java lets an enclosing class use its nested classes' private members.
     * authorFollowersUri(7) gives authors/7/followers and authorFollowingUri(7) gives
     * authors/7/following.
     */
    public Uri authorFollowersUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Followers.PATH_FOLLOWERS);
    }

    /**
     * Favorites.PATH_FAVORITES is private but reachable from here for the same reason;
     * authorFavoritesUri(7) gives authors/7/favorites, the pattern Favorites.PATH_AUTHOR_FAVORITES
     * with the id in place of #.
     */
    public Uri authorFavoritesUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Favorites.PATH_FAVORITES);
    }

    public Uri authorFollowingUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Followers.PATH_FOLLOWING);
    }

    public Uri authorNotemapsUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Notemaps.PATH_NOTEMAPS);
    }

    public Uri authorNotesUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Notes.PATH_NOTES);
    }

    public Uri authorTagsUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Tags.PATH_TAGS);
    }

    /**
     * Uses the relative Places.PATH_FOLLOWED_PLACES, giving authors/7/followed_places, the
     * filled-in shape of Authors.PATH_AUTHOR_FOLLOWED_PLACES.
     */
    public Uri authorFollowedPlacesUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Places.PATH_FOLLOWED_PLACES);
    }

    /**
     * Collection root for notes; noteUri, the search, nearby, notable, location, photo and map
     * routes, and the personal, sent and received lists all sit under notes/.
     */
    public Uri notesUri() {
        return makeUri(Notes.PATH_NOTES);
    }

    public Uri notesNearbyUri() {
        return makeUri(Notes.PATH_NOTES_NEARBY);
    }

    public Uri notesNotableUri() {
        return makeUri(Notes.PATH_NOTES_NOTABLE);
    }

    /**
     * Builds on tagUri, so the prefix is the singular "tag": tagNotesUri(3) gives tag/3/notes,
     * matching Notes.PATH_TAG_NOTES, not tags/3/notes.
     */
    public Uri tagNotesUri(long tagApiId) {
        return Uri.withAppendedPath(tagUri(tagApiId), Notes.PATH_NOTES);
    }

    /**
     * Appends the id by hand instead of calling detailsUri, with the same result: tag/3. The tag
     * list lives at the plural tags (tagsUri), so one tag and the list use different roots.
     */
    public Uri tagUri(long tagApiId) {
        return Uri.withAppendedPath(makeUri(Tags.PATH_TAG), Long.toString(tagApiId));
    }

    public Uri notesLocationUri() {
        return makeUri(Notes.PATH_NOTES_LOCATION);
    }

    /**
     * The path constant here is notes/location_with_photos, a separate route from notes/location
     * above.
     */
    public Uri notesLocationPhotosUri() {
        return makeUri(Notes.PATH_NOTES_LOCATION_PHOTOS);
    }

    public Uri notesMapUri() {
        return makeUri(Notes.PATH_NOTES_MAP);
    }

    /**
     * Appends the relative flagged segment to one note: flaggedNoteUri(42) gives notes/42/flagged,
     * the filled-in form of Notes.PATH_NOTE_FLAGGED.
     */
    public Uri flaggedNoteUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Notes.PATH_FLAGGED);
    }

    public Uri notesSearchUri() {
        return makeUri(Notes.PATH_NOTES_SEARCH);
    }

    /**
     * Root for each per-note route below (finders, recipients, author, tags, comments,
     * comments_preview, notemaps, place); noteUri(42) gives notes/42, the shape of
     * Notes.PATH_NOTE.
     */
    public Uri noteUri(long noteApiId) {
        return detailsUri(notesUri(), noteApiId);
    }

    /**
     * notes/42/finders and, below, notes/42/recipients, the filled-in forms of
     * Authors.PATH_NOTE_FINDERS and PATH_NOTE_RECIPIENTS.
     */
    public Uri noteFindersUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Authors.PATH_FINDERS);
    }

    public Uri noteRecipientsUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Authors.PATH_RECIPIENTS);
    }

    /**
     * Uses the singular "author" segment, giving notes/42/author rather than a path under the
     * authors collection.
     */
    public Uri noteAuthorUri(long apiId) {
        return Uri.withAppendedPath(noteUri(apiId), Authors.PATH_AUTHOR);
    }

    /**
     * The three private lists are fixed paths with no id: notes/personal, notes/sent and
     * notes/received.
     */
    public Uri notePrivatePersonalUri() {
        return makeUri(Notes.PATH_NOTES_PRIVATE_PERSONAL);
    }

    public Uri notePrivateSentUri() {
        return makeUri(Notes.PATH_NOTES_PRIVATE_SENT);
    }

    public Uri notePrivateReceivedUri() {
        return makeUri(Notes.PATH_NOTES_PRIVATE_RECEIVED);
    }

    public Uri noteTagsUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Tags.PATH_TAGS);
    }

    public Uri noteCommentsUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Comments.PATH_COMMENTS);
    }

    /**
     * Uses the relative comments_preview segment, giving notes/42/comments_preview, the filled-in
     * form of Comments.PATH_NOTE_COMMENTS_PREVIEW.
     */
    public Uri noteCommentsPreviewUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Comments.PATH_COMMENTS_PREVIEW);
    }

    public Uri noteNotemapsUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Notemaps.PATH_NOTEMAPS);
    }

    /**
     * Places.PATH_PLACE is private to Places but reachable here from the enclosing class;
     * notePlaceUri(42) gives notes/42/place, the form of Places.PATH_NOTES_PLACE.
     */
    public Uri notePlaceUri(long noteApiId) {
        return Uri.withAppendedPath(noteUri(noteApiId), Places.PATH_PLACE);
    }

    public Uri notemapsUri() {
        return makeUri(Notemaps.PATH_NOTEMAPS);
    }

    public Uri notemapsSearchUri() {
        return makeUri(Notemaps.PATH_NOTEMAPS_SEARCH);
    }

    public Uri notemapUri(long notemapApiId) {
        return detailsUri(notemapsUri(), notemapApiId);
    }

    /**
     * Gives notemaps/<id>/notes; notemapNotesAuthorsUri below appends authors to it, e.g.
     * notemaps/5/notes/authors, the filled-in form of Authors.PATH_NOTEMAP_NOTES_DISTINCT_AUTHORS.
     */
    public Uri notemapNotesUri(long notemapApiId) {
        return Uri.withAppendedPath(notemapUri(notemapApiId), Notes.PATH_NOTES);
    }

    public Uri notemapNotesAuthorsUri(long notemapApiId) {
        return Uri.withAppendedPath(notemapNotesUri(notemapApiId),
                Authors.PATH_AUTHORS);
    }

    public Uri notemapsNotableUri() {
        return makeUri(Notemaps.PATH_NOTEMAPS_NOTABLE);
    }

    public Uri notemapsNearbyUri() {
        return makeUri(Notemaps.PATH_NOTEMAPS_NEARBY);
    }

    public Uri notemapsLocationUri() {
        return makeUri(Notemaps.PATH_NOTEMAPS_LOCATION);
    }

    /**
     * Although named for notemaps, this hangs off an author: it appends "notemaps/followed" to
     * authors/7, giving authors/7/notemaps/followed, the shape of
     * Notemaps.PATH_AUTHOR_NOTEMAPS_FOLLOWED. withAppendedPath keeps the slash, so two segments
     * are added.
     */
    public Uri notemapsFollowedUri(long authorApiId) {
        return Uri.withAppendedPath(authorUri(authorApiId), Notemaps.PATH_NOTEMAPS_FOLLOWED);
    }

    public Uri tagsUri() {
        return makeUri(Tags.PATH_TAGS);
    }

    public Uri blogFeaturesUri() {
        return makeUri(BlogFeatures.PATH_BLOG_FEATURES);
    }

    public Uri newsUri() {
        return makeUri(News.PATH_NEWS);
    }

    /**
     * Appends the category number to news, e.g. newsCategoryUri(2) gives news/2; Integer.toString
     * produces the same decimal segment detailsUri would.
     */
    public Uri newsCategoryUri(int category) {
        return Uri.withAppendedPath(newsUri(), Integer.toString(category));
    }

    public Uri newsNotesUri() {
        return makeUri(NewsNotes.PATH_NEWS_NOTES);
    }

    public Uri newsNotemapsUri() {
        return makeUri(NewsNotemaps.PATH_NEWS_NOTEMAPS);
    }

    /**
     * Gives news_notes/<id>; newsNotemapUri below does the same under news_notemaps.
     */
    public Uri newsNoteUri(long apiId) {
        return detailsUri(newsNotesUri(), apiId);
    }

    public Uri newsNotemapUri(long apiId) {
        return detailsUri(newsNotemapsUri(), apiId);
    }

    public Uri notePointsUri() {
        return makeUri(NotePoints.PATH_NOTE_POINTS);
    }

    public Uri placesUri() {
        return makeUri(Places.PATH_PLACES);
    }

    public Uri placesSearchUri() {
        return makeUri(Places.PATH_PLACES_SEARCH);
    }

    public Uri placeUri(long apiId) {
        return detailsUri(placesUri(), apiId);
    }

    public Uri externalMediasUri() {
        return makeUri(ExternalMedia.PATH_EXTERNAL_MEDIA);
    }

    /**
     * Keyed by a note id rather than an id of its own: externalMediaUri(42) gives
     * external_media/42. ExternalMedia likewise has a NOTE_ID column and no ID constant.
     */
    public Uri externalMediaUri(long noteId) {
        return detailsUri(externalMediasUri(), noteId);
    }

    public Uri destinationsUri() {
        return makeUri(Destinations.PATH_DESTINATIONS);
    }

    public Uri destinationUri(long id) {
        return detailsUri(destinationsUri(), id);
    }

    /**
     * Gives destinations/<id>/notes, e.g. destinations/3/notes; destinationNotemapsUri below gives
     * destinations/3/notemaps.
     */
    public Uri destinationNotesUri(long destinationId) {
        return Uri.withAppendedPath(destinationUri(destinationId), Notes.PATH_NOTES);
    }

    public Uri destinationNotemapsUri(long destinationId) {
        return Uri.withAppendedPath(destinationUri(destinationId),
                Notemaps.PATH_NOTEMAPS);
    }

    public Uri commentsUri() {
        return makeUri(Comments.PATH_COMMENTS);
    }

    public Uri commentUri(long apiId) {
        return detailsUri(commentsUri(), apiId);
    }

    /**
     * Gives comments/<id>/author, using the same singular segment as noteAuthorUri.
     */
    public Uri commentAuthorUri(long apiId) {
        return Uri.withAppendedPath(commentUri(apiId), Authors.PATH_AUTHOR);
    }

    /**
     * The int type is widened to long for detailsUri, so searchCountUri(1) gives search/1; the
     * segment is the raw number.
     */
    public Uri searchCountUri(int type) {
        return detailsUri(makeUri(Search.PATH_SEARCH), type);
    }

    public Uri notificationsUri() {
        return makeUri(Notifications.PATH_NOTIFICATIONS);
    }

    /**
     * Returns the very array it is given, not a copy: with varargs that is the array Java built
     * for the call, but passing an existing array returns that same array.
     */
    public static String[] buildProjection(String... projection) {
        return buildProjection(false, projection);
    }

    /**
     * Adds the id column in front: buildIdentifiableProjection(Notes.TITLE, Notes.MESSAGE) returns
     * {"_id", "notes_title", "notes_message"}, always one element longer than the input.
     */
    public static String[] buildIdentifiableProjection(String... projection) {
        return buildProjection(true, projection);
    }

    /**
     * The identifiable path allocates length + 1 slots, puts Identifiable.ID at index 0 and copies
     * the caller's columns after it in their order; duplicates, including a second _id, are kept.
     * With no columns it returns {"_id"}. An explicit null array makes the identifiable path throw
     * NullPointerException on projection.length, while the plain path returns null.
     */
    private static String[] buildProjection(boolean identifiable, String... projection) {
        if (identifiable) {
            String[] identifiableProjection = new String[projection.length + 1];
            identifiableProjection[0] = Identifiable.ID;

            // Destination offset 1 shifts every column one place right, so column i lands at i + 1
            // and the id at index 0 is not overwritten.
            System.arraycopy(projection, 0, identifiableProjection, 1, projection.length);
            // Rebinding the parameter lets both paths share the single return below; the caller's
            // array is only read in this branch, never written.
            projection = identifiableProjection;
        }

        return projection;
    }

    /**
     * Holds the one shared id column, BaseColumns._ID ("_id"), which buildIdentifiableProjection
     * puts first.
     */
    public static class Identifiable {
        public static final String ID = BaseColumns._ID;
    }

    /**
     * User-settings route plus one column name per preference: ten names pair a channel (email or
     * phone) with an event kind (comments, leaves, mentions, favorites, follows), and one more
     * flag follows.
     */
    public static class Settings {
        protected static final String PATH_USER_SETTINGS = "users/settings";

        public static final String EMAIL_COMMENTS = "settings_email_comments";
        public static final String EMAIL_LEAVES = "settings_email_leaves";
        public static final String EMAIL_MENTIONS = "settings_email_mentions";
        public static final String EMAIL_FAVORITES = "settings_email_favorites";
        public static final String EMAIL_FOLLOWS = "settings_email_follows";
        public static final String PHONE_COMMENTS = "settings_phone_comments";
        public static final String PHONE_LEAVES = "settings_phone_leaves";
        public static final String PHONE_MENTIONS = "settings_phone_mentions";
        public static final String PHONE_FAVORITES = "settings_phone_favorites";
        public static final String PHONE_FOLLOWS = "settings_phone_follows";
        public static final String BUMP_INTO_NOTES_BY_PEOPLE_FOLLOW = "settings_bump_into_notes_by_people_follow";
    }

    public static class Authentication {
        protected static final String PATH_USERS_CURRENT = "users/current";

        public static final String TOKEN = "authentication_token";
    }

    /**
     * Holds three kinds of path: top-level paths passed to makeUri (authors, authors/search and so
     * on), relative segments appended after another resource's id (author, finders, recipients,
     * avatar), and patterns with # where an id goes (notes/#/finders).
     */
    public static class Authors {
        protected static final String PATH_AUTHOR = "author";
        protected static final String PATH_AUTHORS = "authors";
        protected static final String PATH_AUTHORS_SEARCH = "authors/search";
        protected static final String PATH_AUTHORS_NEARBY = "authors/nearby";
        protected static final String PATH_AUTHORS_LOCATION = "authors/location";
        protected static final String PATH_AUTHOR_FOLLOWED_PLACES = "authors/#/followed_places";
        protected static final String PATH_FINDERS = "finders";
        protected static final String PATH_NOTE_FINDERS = "notes/#/finders";
        protected static final String PATH_RECIPIENTS = "recipients";
        protected static final String PATH_NOTE_RECIPIENTS = "notes/#/recipients";
        protected static final String PATH_NOTEMAP_NOTES_DISTINCT_AUTHORS = "notemaps/#/notes/authors";
        protected static final String PATH_AVATAR = "avatar";

        public static final String ID = "authors_id";
        public static final String NAME = "authors_name";
        public static final String USERNAME = "authors_username";
        public static final String EMAIL = "authors_email";
        public static final String HOMETOWN = "authors_hometown";
        public static final String DESCRIPTION = "authors_description";
        public static final String TWITTER = "authors_twitter";
        public static final String BLOG_URL = "authors_blog_url";
        public static final String IMAGE_URL = "authors_image_url";
        public static final String FOLLOWING_COUNT = "authors_count_following";
        public static final String FOLLOWED_COUNT = "authors_count_followed";
        public static final String FOLLOWED_NOTEMAP_COUNT = "authors_count_followed_notemaps";
        public static final String FAVORITE_COUNT = "authors_count_favorites";
        public static final String NOTE_COUNT = "count_notes";
        public static final String NOTEMAP_COUNT = "authors_count_notemaps";
    }

    /**
     * PATH_FAVORITES is private yet used by authorFavoritesUri in the enclosing class;
     * PATH_AUTHOR_FAVORITES joins it into the pattern authors/#/favorites.
     */
    public static class Favorites {
        private static final String PATH_FAVORITES = "favorites";
        protected static final String PATH_AUTHOR_FAVORITES = "authors/#/" + PATH_FAVORITES;
    }

    public static class Followers {
        /**
         * These two patterns name PATH_FOLLOWERS and PATH_FOLLOWING before they are declared; the
         * qualified names make that legal, and as all four are constant strings the patterns hold
         * authors/#/followers and authors/#/following rather than null.
         */
        protected static final String PATH_AUTHOR_FOLLOWERS = "authors/#/" + Followers.PATH_FOLLOWERS;
        protected static final String PATH_AUTHOR_FOLLOWING = "authors/#/" + Followers.PATH_FOLLOWING;

        private static final String PATH_FOLLOWERS = "followers";
        private static final String PATH_FOLLOWING = "following";

        public static final String ID = "followers_id";
        public static final String NAME = "followers_name";
        public static final String USERNAME = "followers_username";
        public static final String HOMETOWN = "followers_hometown";
        public static final String IMAGE_URL = "followers_image_url";
    }

    /**
     * The plural tags is both the collection path and the segment after an author or note id; the
     * singular tag is the root for one tag by id, as tagUri uses it.
     */
    public static class Tags {
        protected static final String PATH_TAGS = "tags";
        protected static final String PATH_AUTHOR_TAGS = "authors/#/tags";
        protected static final String PATH_NOTE_TAGS = "notes/#/tags";
        protected static final String PATH_TAG = "tag";

        public static final String ID = "tags_id";
        public static final String NAME = "tags_name";
    }

    /**
     * comments is both the top-level path and the segment after a note id; comments_preview is
     * appended only after a note id by the builders here.
     */
    public static class Comments {
        protected static final String PATH_COMMENTS = "comments";
        protected static final String PATH_NOTE_COMMENTS = "notes/#/comments";
        protected static final String PATH_NOTE_COMMENTS_PREVIEW = "notes/#/comments_preview";
        protected static final String PATH_COMMENTS_PREVIEW = "comments_preview";

        public static final String ID = "comments_id";
        public static final String CREATED_AT = "comments_created_at";
        public static final String UPDATED_AT = "comments_updated_at";
        public static final String COMMENT = "comments_comment";
        public static final String AUTHOR_USERNAME = "comments_author_username";
        public static final String FAVORITERS_COUNT = "comments_favoriters_count";
    }

    /**
     * PATH_PLACE is private, so only this class and its enclosing class reach it, through
     * notePlaceUri; PATH_FOLLOWED_PLACES is the segment after an author id.
     */
    public static class Places {
        protected static final String PATH_PLACES = "places";
        protected static final String PATH_PLACES_SEARCH = "places/search";
        protected static final String PATH_FOLLOWED_PLACES = "followed_places";
        protected static final String PATH_NOTES_PLACE = "notes/#/place";
        private static final String PATH_PLACE = "place";

        public static final String ID = "places_id";
        public static final String NAME = "places_name";
        public static final String NEIGHBORHOOD = "places_neighborhood";
        public static final String ADDRESS = "places_address";
        public static final String CITY = "places_city";
        public static final String LATITUDE = "places_latitude";
        public static final String LONGITUDE = "places_longitude";
    }

    /**
     * Rows are addressed by the owning note's id through externalMediaUri, and NOTE_ID is the only
     * id column here; the rest describe the media and a thumbnail, each with its own width and
     * height.
     */
    public static class ExternalMedia {
        protected static final String PATH_EXTERNAL_MEDIA = "external_media";

        public static final String NOTE_ID = "note_id";
        public static final String URL = "external_media_url";
        public static final String WIDTH = "external_media_width";
        public static final String HEIGHT = "external_media_height";
        public static final String THUMBNAIL_URL = "external_media_thumbnail_url";
        public static final String THUMBNAIL_WIDTH = "external_media_thumbnail_width";
        public static final String THUMBNAIL_HEIGHT = "external_media_thumbnail_height";
        public static final String REQUEST_URL = "external_media_request_url";
        public static final String PROVIDER_ICON = "external_media_provider_icon";
        public static final String PROVIDER_NAME = "external_media_provider_name";
        public static final String MEDIA_TYPE = "external_media_type";
        public static final String HTML = "external_media_html";
    }

    /**
     * Top-level blog_features collection; blogFeaturesUri is its only route builder here.
     */
    public static class BlogFeatures {
        protected static final String PATH_BLOG_FEATURES = "blog_features";

        public static final String ID = "blog_features_id";
        public static final String TITLE = "blog_features_title";
        public static final String BODY = "blog_features_body";
        public static final String POST_URL = "blog_post_url";
        public static final String CREATED_AT = "blog_created_at";
    }

    /**
     * Each item has a TYPE and id columns for the records it may refer to (user, comment, place,
     * followee, note, notemap); newsCategoryUri addresses news/<number>.
     */
    public static class News {
        protected static final String PATH_NEWS = "news";

        public static final String ID = "news_id";
        public static final String TYPE = "news_type";
        public static final String USER_ID = "news_user_id";
        public static final String COMMENT_ID = "news_comment_id";
        public static final String PLACE_ID = "news_place_id";
        public static final String FOLLOWEE_ID = "news_followee_id";
        public static final String NOTE_ID = "news_note_id";
        public static final String NOTEMAP_ID = "news_notemap_id";
        public static final String CREATED_AT = "news_created_at";
    }

    /**
     * Mirrors many Notes columns under a news_note_ prefix, addressed through news_notes and
     * news_notes/<id>.
     */
    public static class NewsNotes {
        protected static final String PATH_NEWS_NOTES = "news_notes";

        public static final String ID = "news_note_id";
        public static final String CATEGORY = "news_note_category";
        public static final String TITLE = "news_note_title";
        public static final String MESSAGE = "news_note_message";
        public static final String RECIPIENT = "news_note_recipient";
        public static final String LATITUDE = "news_note_latitude";
        public static final String LONGITUDE = "news_note_longitude";
        public static final String DISPLAY_ADDRESS = "news_note_display_address";
        public static final String ZOOM_LEVEL = "news_note_zoom_level";
        public static final String VISIBILITY = "news_note_visibility";
        public static final String IMAGE_URL = "news_note_image_url";
        public static final String THUMBNAIL_URL = "news_note_thumbnail_url";
        public static final String COMMENTS_COUNT = "news_note_comments_count";
        public static final String FAVORITERS_COUNT = "news_note_favoriters_count";
        public static final String LINK = "news_note_link";
        public static final String TAGS = "news_note_tags";
        public static final String CREATED_AT = "news_note_created_at";
        public static final String HAS_EXTERNAL_MEDIA = "news_note_has_external_media";
    }

    /**
     * Mirrors Notemaps columns under a news_notemap_ prefix, addressed through news_notemaps and
     * news_notemaps/<id>.
     */
    public static class NewsNotemaps {
        protected static final String PATH_NEWS_NOTEMAPS = "news_notemaps";

        public static final String ID = "news_notemap_id";
        public static final String IMAGE_URL = "news_notemap_image_url";
        public static final String CATEGORY = "news_notemap_category";
        public static final String DESCRIPTION = "news_notemap_description";
        public static final String NAME = "news_notemap_name";
        public static final String NOTE_COUNT = "news_notemap_notecount";
        public static final String CREATED_AT = "news_notemap_created_at";
        public static final String LAST_NOTE_ADDED_AT = "news_notemap_last_note_added_at";
        public static final String LINK = "news_notemap_link";
    }

    /**
     * Top-level note paths go to makeUri, PATH_FLAGGED is a relative segment, and the # patterns
     * are the filled-in shapes of the per-id builders, e.g. PATH_NOTE notes/# for noteUri(42) =
     * notes/42 and PATH_TAG_NOTES tag/#/notes for tagNotesUri.
     */
    public static class Notes {
        protected static final String PATH_NOTES = "notes";
        protected static final String PATH_NOTES_SEARCH = "notes/search";
        protected static final String PATH_NOTES_NEARBY = "notes/nearby";
        protected static final String PATH_NOTES_NOTABLE = "notes/notable";
        protected static final String PATH_NOTES_LOCATION = "notes/location";
        protected static final String PATH_NOTES_LOCATION_PHOTOS = "notes/location_with_photos";
        protected static final String PATH_NOTES_MAP = "notes/map";
        protected static final String PATH_FLAGGED = "flagged";
        protected static final String PATH_NOTE = "notes/#";
        protected static final String PATH_NOTE_FLAGGED = "notes/#/flagged";
        protected static final String PATH_AUTHOR_NOTES = "authors/#/notes";
        protected static final String PATH_NOTES_PRIVATE_SENT = "notes/sent";
        protected static final String PATH_NOTES_PRIVATE_RECEIVED = "notes/received";
        protected static final String PATH_NOTES_PRIVATE_PERSONAL = "notes/personal";
        protected static final String PATH_DESTINATION_NOTES = "destinations/#/notes";
        protected static final String PATH_NOTEMAP_NOTES = "notemaps/#/notes";
        protected static final String PATH_TAG_NOTES = "tag/#/notes";

        public static final String ID = "notes_id";
        public static final String RECIPIENT = "note_recipient";
        public static final String SOURCE = "source";
        public static final String TITLE = "notes_title";
        public static final String MESSAGE = "notes_message";
        public static final String DISPLAY_ADDRESS = "notes_display_address";
        public static final String LATITUDE = "note_latitude";
        public static final String LONGITUDE = "note_longitude";
        public static final String COUNTRY = "note_country";
        public static final String ZOOM_LEVEL = "note_zoom_level";
        public static final String VISIBILITY = "note_visibility";
        public static final String CONTENT_TYPE = "note_content_type";
        public static final String IMAGE_URL = "notes_image_url";
        public static final String THUMBNAIL_URL = "note_thumbnail_url";
        public static final String HAS_EXTERNAL_MEDIA = "note_has_external_media";
        public static final String IMPLICIT_TITLE = "note_implicit_title";
        public static final String COMMENTS_COUNT = "notes_comments_count";
        public static final String FAVORITERS_COUNT = "notes_favoriters_count";
        public static final String LINK = "note_link";
        public static final String TAGS = "note_tags";
        public static final String LANG = "note_lang";
        public static final String CITY = "note_city";
        public static final String CREATED_AT = "note_created_at";
        public static final String PLACE_ID = "place_id";
    }

    /**
     * A single top-level note_points route with an id and a latitude/longitude pair per row.
     */
    public static class NotePoints {
        protected static final String PATH_NOTE_POINTS = "note_points";

        public static final String ID = "notepoints_id";
        public static final String LATITUDE = "notepoints_latitude";
        public static final String LONGITUDE = "notepoints_longitude";
    }

    /**
     * PATH_NOTEMAPS_FOLLOWED is appended after an author id by notemapsFollowedUri, giving the
     * shape of PATH_AUTHOR_NOTEMAPS_FOLLOWED; the others are top-level paths or # patterns for
     * per-id routes.
     */
    public static class Notemaps {
        protected static final String PATH_NOTEMAP = "notemaps/#";
        protected static final String PATH_NOTEMAPS = "notemaps";
        protected static final String PATH_NOTEMAPS_SEARCH = "notemaps/search";
        protected static final String PATH_AUTHOR_NOTEMAPS = "authors/#/notemaps";
        protected static final String PATH_AUTHOR_NOTEMAPS_FOLLOWED = "authors/#/notemaps/followed";
        protected static final String PATH_NOTEMAPS_FOLLOWED = "notemaps/followed";
        protected static final String PATH_NOTEMAPS_NEARBY = "notemaps/nearby";
        protected static final String PATH_NOTEMAPS_LOCATION = "notemaps/location";
        protected static final String PATH_NOTEMAPS_NOTABLE = "notemaps/notable";
        protected static final String PATH_DESTINATION_NOTEMAPS = "destinations/#/notemaps";
        protected static final String PATH_NOTE_NOTEMAPS = "notes/#/notemaps";

        public static final String ID = "notemaps_id";
        public static final String IMAGE_URL = "notemaps_image_url";
        public static final String CONTENT_TYPE = "notemap_content_type";
        public static final String DESCRIPTION = "notemaps_description";
        public static final String NAME = "notemaps_name";
        public static final String NOTE_COUNT = "notemaps_notecount";
        public static final String CREATED_AT = "notemaps_created_at";
        public static final String LAST_NOTE_ADDED_AT = "notemaps_last_note_added_at";
        public static final String LINK = "notemaps_link";
    }

    /**
     * SW and NE columns name a south-west and a north-east latitude/longitude pair; DESTINATION_ID
     * and ID are separate columns with different names.
     */
    public static class Destinations {
        protected static final String PATH_DESTINATIONS = "destinations";
        protected static final String PATH_DESTINATION = "destinations/#";

        public static final String DESTINATION_ID = "destinations_destination_id";
        public static final String IMAGE = "destinations_image";
        public static final String IMAGE_WIDTH = "destinations_image_width";
        public static final String IMAGE_HEIGHT = "destinations_image_height";
        public static final String SW_LATITUDE = "destinations_sw_latitude";
        public static final String SW_LONGITUDE = "destinations_sw_longitude";
        public static final String NE_LATITUDE = "destinations_ne_latitude";
        public static final String NE_LONGITUDE = "destinations_ne_longitude";
        public static final String NAME = "destinations_name";
        public static final String ID = "destinations_id";
    }

    /**
     * Each row carries an author id and flag columns for how the current user relates to that
     * author; addressed by users/relationships or users/relationships/<id>.
     */
    public static class UserAuthorsRelationships {
        protected static final String PATH_USER_AUTHORS_RELATIONSHIPS = "users/relationships";
        protected static final String PATH_USER_AUTHORS_RELATIONSHIP = "users/relationships/#";

        public static final String AUTHOR_ID = "user_authors_relationships_author_id";
        public static final String IS_FOLLOWING = "user_authors_relationships_is_following";
        public static final String IS_FOLLOWED = "user_authors_relationships_is_followed";
        public static final String IS_BLOCKED = "user_authors_relationships_is_blocked";
        public static final String IS_BLOCKING = "user_authors_relationships_is_blocking";
        public static final String IS_CURRENT_USER = "user_authors_relationships_is_current_user";
    }

    /**
     * Addressed by notes/relationships, keyed by note id, with found, unfound and favorited state
     * and comment and favorite permissions.
     */
    public static class UserNotesRelationships {
        protected static final String PATH_USER_NOTES_RELATIONSHIPS = "notes/relationships";
        protected static final String PATH_USER_NOTES_RELATIONSHIP = "notes/relationships/#";

        public static final String NOTE_ID = "user_notes_relationships_note_id";
        public static final String IS_UNFOUND = "user_notes_relationships_is_unfound";
        public static final String IS_FOUND = "user_notes_relationships_is_found";
        public static final String IS_FAVORITED = "user_notes_relationships_is_favorited";
        public static final String CAN_COMMENT = "user_notes_relationships_can_commennt";
        public static final String CAN_FAVORITE = "user_notes_relationships_can_favorite";
    }

    /**
     * Addressed by comments/relationships, keyed by comment id, with a favorited flag and a
     * favorite permission.
     */
    public static class UserCommentsRelationships {
        protected static final String PATH_USER_COMMENTS_RELATIONSHIPS = "comments/relationships";
        protected static final String PATH_USER_COMMENTS_RELATIONSHIP = "comments/relationships/#";

        public static final String COMMENT_ID = "user_comments_relationships_comment_id";
        public static final String IS_FAVORITED = "user_cs_relationships_is_favorited";
        public static final String CAN_FAVORITE = "user_cs_relationships_can_favorite";
    }

    /**
     * Holds only a following flag per notemap, keyed by notemap id under notemaps/relationships.
     */
    public static class UserNotemapsRelationships {
        protected static final String PATH_USER_NOTEMAPS_RELATIONSHIPS = "notemaps/relationships";
        protected static final String PATH_USER_NOTEMAPS_RELATIONSHIP = "notemaps/relationships/#";

        public static final String NOTEMAP_ID = "user_notemaps_relationships_notemap_id";
        public static final String IS_FOLLOWING = "user_notemaps_relationships_is_following";
    }

    /**
     * Only a column name; flaggedNoteUri takes its path segment from Notes.PATH_FLAGGED instead.
     */
    public static class FlaggedNote {
        public static final String NOTE_ID = "flagged_note_id";
    }

    /**
     * search is the root for searchCountUri, and COUNT names the count column for that route.
     */
    public static class Search {
        protected static final String PATH_SEARCH = "search";

        public static final String COUNT = "search_count";
    }

    /**
     * A single notifications collection with no per-id builder here; API_ID names the row id
     * column.
     */
    public static class Notifications {
        protected static final String PATH_NOTIFICATIONS = "notifications";

        public static final String API_ID = "notifications_api_id";
        public static final String ACTOR_ID = "notifications_actor_id";
        public static final String NEWS_ITEM_ID = "notifications_news_item_id";
        public static final String NEWS_TYPE = "notifications_news_type";
        public static final String TEXT = "notifications_text";
    }
}
