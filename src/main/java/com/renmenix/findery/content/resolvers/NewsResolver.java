/*
 * Serves single-row lookups for news items, notes, notemaps, authors, places and comments, reading
 * from the SQL tables or content URIs that the given contract exposes. A resolver built with the
 * transient contract reads the plain note and notemap URIs and columns. Any other contract reads
 * the news-prefixed ones. Most methods query one row and pass either the positioned cursor or one
 * value read through a cursor helper to a callback. The callback runs synchronously, and only if a
 * row exists. Relationship lookups always go through UserContract, whatever contract the resolver
 * holds.
 */
package com.renmenix.findery.content.resolvers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.CommentCursor;
import com.renmenix.findery.content.cursors.NewsNoteCursor;
import com.renmenix.findery.content.cursors.NewsNotemapCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.content.cursors.PlaceCursor;
import com.renmenix.findery.content.cursors.UserAuthorsRelationshipCursor;

public class NewsResolver extends Resolver {

    /**
     * Receives both author rows from lookupPeople in one call; followee is null when no followee
     * id was given.
     */
    public interface IWithPeople {
        void with(Cursor user, Cursor followee);
    }

    /**
     * Decided once in the constructor. It selects both the URI and the column names used by the
     * note and notemap lookups.
     */
    boolean mIsTransientDb = false;

    public NewsResolver(Context ctx, FinderyContract contract) {
        super(ctx, contract);
        // Compares by identity, so only the exact instance returned by
        // TransientContract.instance() selects the transient columns.
        mIsTransientDb = contract == TransientContract.instance();
    }

    public void lookupNoteTitle(long apiId, final Function<String, Void> func) {
        lookupNote(apiId, new Function<Cursor, Void>() {
            public Void apply(Cursor cr) {
                // The cursor helper must match the projection that lookupNote chose, because the
                // two modes use different column names for the same field.
                String title = (mIsTransientDb ? NoteCursor.getInstance().getTitle(cr)
                        : NewsNoteCursor.getInstance().getTitle(cr));
                func.apply(title);
                return null;
            }
        });
    }

    public void lookupNoteMessage(long apiId, final Function<Spanned, Void> func) {
        lookupNote(apiId, new Function<Cursor, Void>() {
            public Void apply(Cursor cr) {
                // The same mode check as in lookupNoteTitle, so the message is read with the
                // column names that lookupNote projected.
                Spanned message = (mIsTransientDb ? NoteCursor.getInstance().getMessage(cr)
                        : NewsNoteCursor.getInstance().getMessage(cr));
                func.apply(message);
                return null;
            }
        });
    }

    /**
     * Both branches return the same twelve fields in the same order. Only the URI and the note
     * column prefixes differ; the author columns are shared.
     */
    public void lookupNote(long apiId, final Function<Cursor, Void> func) {
        // Use different projections to pull note data.
        if (mIsTransientDb) {
            lookupOneCursor(contract().noteUri(apiId), new String[] {
                    "notes_id",
                    "notes_title",
                    "notes_message",
                    "notes_display_address",
                    "notes_image_url",
                    "note_link",
                    "note_has_external_media",
                    "note_thumbnail_url",
                    "authors_id",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            }, func);

        } else {
            lookupOneCursor(contract().newsNoteUri(apiId), new String[] {
                    "news_note_id",
                    "news_note_title",
                    "news_note_message",
                    "news_note_display_address",
                    "news_note_image_url",
                    "news_note_link",
                    "news_note_has_external_media",
                    "news_note_thumbnail_url",
                    "authors_id",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            }, func);
        }
    }

    /**
     * Reads from UserContract's relationship URI, not from contract(), so the result does not
     * depend on the mode this resolver was built for.
     */
    public void lookupUserNoteRelationships(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(UserContract.instance().userNotesRelationshipsUri(apiId), new String[] {
                "user_notes_relationships_note_id",
                "user_notes_relationships_is_favorited",
                "user_notes_relationships_can_favorite"
        }, func);
    }

    /**
     * Like lookupUserNoteRelationships, this always reads through UserContract, whatever contract
     * the resolver holds.
     */
    public void lookupUserNotemapRelationships(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(UserContract.instance().userNotemapsRelationshipUri(apiId), new String[] {
                "user_notemaps_relationships_notemap_id",
                "user_notemaps_relationships_is_following"
        }, func);
    }

    /**
     * Returns only the basic author fields: id, name, username and image.
     */
    public void lookupAuthor(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().authorUri(apiId), new String[] {
                "authors_id",
                "authors_name",
                "authors_username",
                "authors_image_url"
        }, func);
    }

    /**
     * Runs two nested, synchronous queries and shares one projection between them. If either row
     * is missing, people.with is never called.
     */
    public void lookupPeople(final long userApiId, final long followeeApiId, final IWithPeople people) {
        final String[] projection = new String[] {
                "authors_id",
                "authors_username",
                "authors_image_url"
        };

        // Look up the user first, then the followee if one is given
        lookupOneCursor(contract().authorUri(userApiId), projection, new Function<Cursor, Void>() {
            public Void apply(final Cursor user) {
                // A followee id of zero or below means there is no followee. The user cursor is
                // still open here because the outer callback has not returned.
                if (followeeApiId > 0) {
                    lookupOneCursor(contract().authorUri(followeeApiId), projection, new Function<Cursor, Void>() {
                        public Void apply(Cursor followee) {
                            // Both cursors are open only for this call. The followee cursor is
                            // closed first, then the user cursor when the outer lookup ends.
                            people.with(user, followee);
                            return null;
                        }
                    });

                } else {
                    // The followee is passed as null rather than skipping the callback, so callers
                    // can handle a lone user.
                    people.with(user, null);
                }

                return null;
            }
        });
    }

    public void lookupNotemap(long apiId, final Function<Cursor, Void> func) {
        // Use different tables and projections for transient vs persisted data
        if (mIsTransientDb) {
            lookupOneCursor(contract().notemapUri(apiId), new String[] {
                    "notemaps_id",
                    "notemaps_name",
                    "notemaps_notecount",
                    "notemaps_image_url",
                    "authors_id",
                    "notemaps_link",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            }, func);

        } else {
            lookupOneCursor(contract().newsNotemapUri(apiId), new String[] {
                    "news_notemap_id",
                    "news_notemap_name",
                    "news_notemap_notecount",
                    "news_notemap_image_url",
                    "authors_id",
                    "news_notemap_link",
                    "authors_name",
                    "authors_username",
                    "authors_image_url"
            }, func);
        }
    }

    /**
     * Hands the sort string to the provider unchanged and reads the first row returned, as strings
     * keyed by column name, via resolution.apply(ContentValues). It calls resolution.missing()
     * when nothing comes back.
     */
    public void lookupLastNewsTimestampInCategory(int category, IResolution resolution) {
        lookupOne(contract().newsCategoryUri(category), new String[] {
                        "news_created_at",
                        "news_id"
                },
                "created_atDESC LIMIT 1,0", resolution);
    }

    /**
     * Uses lookupLastOne, so it reads the last row of the cursor rather than the first. Results
     * and missing cases are reported the same way as in lookupLastNewsTimestampInCategory.
     */
    public void lookupOldestNewsTimestampInCategory(int category, IResolution resolution) {
        lookupLastOne(contract().newsCategoryUri(category), new String[] {
                        "news_created_at",
                        "news_id"
                },
                "created_atASC LIMIT 1,0", resolution);
    }

    /**
     * Passes only the name string; if no place row exists, func is not called.
     */
    public void lookupPlaceName(long apiId, final Function<String, Void> func) {
        lookupOneCursor(contract().placeUri(apiId), new String[] {
                "places_name"
        }, new Function<Cursor, Void>() {
            public Void apply(Cursor cr) {
                func.apply(PlaceCursor.getInstance().getName(cr));
                return null;
            }
        });
    }

    /**
     * Returns the comment body as a Spanned built by CommentCursor from the single projected
     * column.
     */
    public void lookupCommentText(long apiId, final Function<Spanned, Void> func) {
        lookupOneCursor(contract().commentUri(apiId), new String[] {
                "comments_comment"
        }, new Function<Cursor, Void>() {
            public Void apply(Cursor cr) {
                func.apply(CommentCursor.getInstance().getCommentText(cr));
                return null;
            }
        });
    }

    /**
     * Adds the comment's own author username column to the standard author fields.
     */
    public void lookupCommentAuthor(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().commentAuthorUri(apiId), new String[] {
                "authors_id",
                "authors_name",
                "authors_username",
                "authors_image_url",
                "comments_author_username"
        }, func);
    }

    /**
     * Has the same author fields as lookupAuthor in a different order, so callers should read
     * columns by name, not by position.
     */
    public void lookupNoteAuthor(long apiId, final Function<Cursor, Void> func) {
        lookupOneCursor(contract().noteAuthorUri(apiId), new String[] {
                "authors_name",
                "authors_username",
                "authors_image_url",
                "authors_id"
        }, func);
    }

    /**
     * Converts the single relationship column to a Boolean. If the user has no relationship row,
     * func is never called rather than being given false.
     */
    public void lookupFollowing(long apiId, final Function<Boolean, Void> func) {
        lookupOneCursor(contract().userAuthorsRelationshipsUri(apiId), new String[] {
                "user_authors_relationships_is_following"
        }, new Function<Cursor, Void>() {
            public Void apply(Cursor cr) {
                UserAuthorsRelationshipCursor r = UserAuthorsRelationshipCursor.getInstance();
                func.apply(r.getIsFollowing(cr));
                return null;
            }
        });
    }

    /**
     * Uses the same transient/news split as lookupNotemap, reading only the image column and
     * converting it to a Uri with the cursor helper that matches that mode.
     */
    public void lookupNotemapCoverImage(long notemapApiId, final Function<Uri, Void> func) {
        if (mIsTransientDb) {
            lookupOneCursor(contract().notemapUri(notemapApiId), new String[] {
                    "notemaps_image_url"
            }, new Function<Cursor, Void>() {
                public Void apply(Cursor cr) {
                    func.apply(NotemapCursor.getInstance().getImageUri(cr));
                    return null;
                }
            });

        } else {
            lookupOneCursor(contract().newsNotemapUri(notemapApiId), new String[] {
                    "news_notemap_image_url"
            }, new Function<Cursor, Void>() {
                public Void apply(Cursor cr) {
                    func.apply(NewsNotemapCursor.getInstance().getImageUri(cr));
                    return null;
                }
            });
        }
    }

}
