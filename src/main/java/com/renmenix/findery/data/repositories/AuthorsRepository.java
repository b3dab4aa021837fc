/*
 * Reads and writes author rows in the local SQLite store, along with their links to notes they
 * found, followers, search results, notes and notemaps. Each read builds a Query on authors, or on
 * notes or an association table joined to authors, and returns an open Cursor that the caller must
 * close; the ContentValues overloads instead copy the first row, close the cursor themselves and
 * pass the copy to a callback. Most writes open a transaction on the writable database and insert
 * authors through AuthorsTable. They then link the returned ids through an association table and
 * call changed with a contract URI. An exception inside such a write is logged and the transaction
 * ends without being marked successful, so its changes roll back and the caller sees no exception.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.base.Function;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.associations.AuthorFollowerTable;
import com.renmenix.findery.data.associations.AuthorNoteFinderTable;
import com.renmenix.findery.data.associations.SearchAuthorsTable;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.SearchTable;
import com.renmenix.findery.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AuthorsRepository extends PrimaryRepository {

	/**
	 * Alias for a second join of the notes table in lookupNoteFinders, so the note reached through
	 * favorites does not clash with the main notes join.
	 */
	private static final String TABLE_NOTES_FOR_FAVORITES = "notes_for_favorites";

	public AuthorsRepository(
		final Context ctx,
		final FinderyContract contract,
		final OpenHelper openHelper
	) {
		super(ctx, contract, openHelper);
	}

	/**
	 * Returns at most one row, the author whose _id equals authorApiId; an unknown id gives an
	 * empty cursor.
	 */
	public Cursor lookupAvatar(long authorApiId, Iterable<String> projection) {
		final Query q = new Query("authors", projection);
		q.filter("_id", authorApiId);
		q.limit(1);
		return q.cursor(getReadableDatabase());
	}

	/**
	 * Returns true only when a matching row exists, and only then calls func with that row's
	 * projected columns; a null userName throws NullPointerException before any query runs.
	 */
	public boolean lookup(
		final String userName,
		final String[] projection,
		final Function<ContentValues, Void> func
	) {
		boolean rv = false;
		final Query q = new Query("authors", projection, null, null);
		q.caseInsensitiveFilter("username", userName.toLowerCase());
		final Cursor cr = q.cursor(getReadableDatabase());
		try {
			// A null or empty cursor leaves rv false and func uncalled.
			if (cr != null && cr.moveToFirst()) {
				rv = true;
				final ContentValues vals = new ContentValues();
				for (final String c : projection) {
					// Every column is read with getString, so numeric columns reach the callback
					// in their text form; each projection name must appear in the result, since
					// the value is looked up by column name.
					vals.put(c, cr.getString(cr.getColumnIndex(c)));
				}
				func.apply(vals);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return rv;
	}

	/**
	 * An authorApiId of -1 means no id filter: for example lookup(-1L, p, null, null, null)
	 * returns every author, while lookup(42L, ...) returns at most author 42.
	 */
	public Cursor lookup(
		final long authorApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		return this.lookup(projection, selection, selectionArgs, sortOrder, new Function<Query, Query>() {
			@Override
			public Query apply(Query q) {
				if (-1L != authorApiId) {
					// The column is qualified with the authors table so the filter stays
					// unambiguous if selection or joins bring in other _id columns.
					q.filter("authors", "_id", authorApiId);
					q.limit(1);
				}
				return q;
			}
		});
	}

	/**
	 * Same copy-first-row contract as the username overload, but matched by id; passing -1 hands
	 * func the first row of the whole authors table.
	 */
	public boolean lookup(
			final long authorApiId,
			final String[] projection,
			final Function<ContentValues, Void> func
	) {
		boolean rv = false;
		// Arrays.asList adapts the array to the Iterable the cursor overload expects; selection
		// and sort order are left null.
		final Cursor cr = this.lookup(authorApiId, Arrays.asList(projection), null, null, null);
		try {
			if (cr != null && cr.moveToFirst()) {
				rv = true;
				final ContentValues vals = new ContentValues();
				for (final String c : projection) {
					vals.put(c, cr.getString(cr.getColumnIndex(c)));
				}
				func.apply(vals);
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return rv;
	}

	/**
	 * Builds the base authors query and lets extend adjust it; a null extend runs the query
	 * unchanged.
	 */
	private Cursor lookup(
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder,
		final Function<Query, Query> extend
	) {
		Query q = new Query("authors", projection, selection, selectionArgs, sortOrder);
		if (null != extend) {
			// The returned query replaces q, so an extender may return either the same instance or
			// a new one.
			q = extend.apply(q);
		}
		return q.cursor(getReadableDatabase());
	}

	/**
	 * Gets the authors of nearby notes
	 */
	public Cursor lookupNearby(
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		// Starts from the nearby-notes association, joins each note, then the note's author;
		// grouping on authors._id makes an author with three nearby notes appear once.
		final Query query = new Query("assoc_nearby_notes", projection, selection, selectionArgs, sortOrder);
		query.innerJoinToThis("note_id", "notes", "_id");
		query.innerJoin("notes", "author_id", "authors", "_id");
		query.groupBy("authors._id");
		return query.cursor(getReadableDatabase());
	}

	/**
	 * Gets the authors that found a single note
	 *
	 * @return Cursor of Author objects
	 */
	public Cursor lookupNoteFinders(
		final long noteApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		// Links authors to notes through the finder association, then joins the favorites table on
		// both author and note id. It joins notes again under the alias through the favorite's
		// note_id, so favorite data for this same note can be read beside each finder.
		final Query q = new Query("authors", projection, selection, selectionArgs, sortOrder);
		q.associateToThis("_id", "notes", "_id",
			"assoc_author_note_finder", "author_id", "note_id");
		q.outerJoinMultipleOn(
			new String[] { "authors", "notes" },
			new String[] { "_id", "_id" },
			"assoc_author_favorites",
			new String[] { "author_id", "note_id" }
		);
		q.outerJoinAs("assoc_author_favorites", "note_id",
			"notes", TABLE_NOTES_FOR_FAVORITES, "_id");
		q.filterOrMissing(TABLE_NOTES_FOR_FAVORITES, "_id", noteApiId);
		// Restricts the finder association to the one requested note.
		q.filter("notes", "_id", noteApiId);
		return q.cursor(getReadableDatabase());
	}

	public Cursor lookupNoteAuthor(
		final long noteApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		// Starts from the note and joins its single author_id, so limit 1 yields that note's
		// author or nothing.
		final Query q = new Query("notes", projection, selection, selectionArgs, sortOrder);
		q.innerJoinToThis("author_id", "authors", "_id");
		q.filter("notes", "_id", noteApiId);
		q.limit(1);
		return q.cursor(getReadableDatabase());
	}

	public Cursor lookupAuthorFollowers(
		final long authorApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		final Query q = new Query("authors", projection, selection, selectionArgs, sortOrder);
		// Differs from lookupAuthorFollowing only in the order of the two association columns,
		// author_id then follower_id; swapping them reads the follow link in the other direction.
		q.associateAlias(
			"_id",
			"authors",
			"followers",
			"_id",
			"assoc_author_followers",
			"author_id",
			"follower_id"
		);
		q.filter("authors", "_id", authorApiId);
		return q.cursor(this.getReadableDatabase());
	}

	public Cursor lookupAuthorFollowing(
		final long authorApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		final Query q = new Query("authors", projection, selection, selectionArgs, sortOrder);
		q.associateAlias(
			"_id",
			"authors",
			"followers",
			"_id",
			"assoc_author_followers",
			"follower_id",
			"author_id"
		);
		q.filter("authors", "_id", authorApiId);
		return q.cursor(this.getReadableDatabase());
	}

	/**
	 * Returns authors listed in the author search association, through the shared subset query in
	 * lookupSubset.
	 */
	public Cursor lookupSearchResults(
		Iterable<String> projection,
		String selection,
		String[] selectionArgs,
		String sortOrder
	) {
		return lookupSubset("assoc_search_authors", projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Records the authors that found a single note
	 */
	public void insertManyFinders(final long noteApiId, final Iterable<ContentValues> authors) {
		// Runs the author inserts and the finder links in one transaction, so a failure in either
		// rolls back both and no change is signalled.
		Timber.d("updating database");
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			// The ids returned here are the ones linked to the note, one finder row per id.
			final List<Long> apiIds = AuthorsTable.insertManyIfMissing(db, authors);
			Timber.d("associating with finders table");
			associateFinders(db, noteApiId, apiIds);
			db.setTransactionSuccessful();
			this.changed(contract().noteFindersUri(noteApiId));
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A null avatarUri throws inside the try on toString, so it is logged and the update rolls
	 * back.
	 */
	public void updateAuthorsAvatar(final long authorApiId, final Uri avatarUri, final String hash) {
		final SQLiteDatabase db = this.getWritableDatabase();
		Timber.d(String.format("updating author avatar (apiId=%s; avatarUri=%s; hash=%s)",
			authorApiId, avatarUri, hash));
		db.beginTransaction();
		try {
			final ContentValues vals = new ContentValues();
			vals.put("avatar_image_url", avatarUri.toString());
			vals.put("avatar_hash", hash);
			AuthorsTable.update(db, authorApiId, vals);
			Timber.d(String.format("changing avatar (author=%s; uri=%s)", authorApiId, avatarUri));
			this.changed(contract().authorAvatarUri(authorApiId));
			db.setTransactionSuccessful();
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Unlike updateAuthorsAvatar, writes only the hash and signals no change, so observers are not
	 * told to reload.
	 */
	public void updateAuthorsAvatarHash(final long authorApiId, final String hash) {
		final SQLiteDatabase db = getWritableDatabase();
		Timber.d(String.format("updating author avatar hash (apiId=%s; hash=%s)",
			authorApiId, hash));
		db.beginTransaction();
		try {
			final ContentValues vals = new ContentValues();
			vals.put("avatar_hash", hash);
			AuthorsTable.update(db, authorApiId, vals);
			db.setTransactionSuccessful();
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts or updates a single author, dropping the cached avatar if its hash changed
	 */
	public void insertSingle(final ContentValues author) {
		// A missing _id makes getAsLong return null, and unboxing it throws, so the insert is
		// logged and rolled back.
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			long authorId = author.getAsLong("_id");
			final String newHash = author.getAsString("avatar_hash");
			Timber.d(String.format("checking avatar hash (old=%s; new=%s)",
				AuthorsTable.getHash(db, authorId), newHash));
			// The hash is compared before insertOrUpdate runs, because after the write the stored
			// hash would already equal newHash and the stale cached image would never be dropped.
			if (AuthorsTable.isAvatarHashDifferent(db, authorId, newHash)) {
				Timber.d("avatar hash value has changed: dropping cached image");
				final String avatarImageUri =
					ImageUtils.makeAvatarImageUri(author.getAsString("avatar_image_url")).toString();
				ImageUtils.clearFromCache(avatarImageUri);
			}
			// authorId is replaced by the id insertOrUpdate returns, and that id is used for the
			// change URI.
			authorId = AuthorsTable.insertOrUpdate(db, author);
			this.changed(contract().authorUri(authorId));
			db.setTransactionSuccessful();
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs without a transaction and signals no change.
	 */
	public void clearSearch() {
		SearchAuthorsTable.clear(this.getWritableDatabase());
	}

	/**
	 * Inserts authors, links each returned id into the author search association, and stores count
	 * under search key 3, all in one transaction.
	 */
	public void insertManySearchAuthors(final int count, final List<ContentValues> authors) {
		final boolean inserted = this.insertMany(authors, new IAssociateMany() {
			@Override
			public void associate(SQLiteDatabase db, Iterable<Long> authorDbIds) {
				for (final long dbId : authorDbIds) {
					SearchAuthorsTable.insert(db, dbId);
				}
				SearchTable.insert(db, 3, count);
			}
		});
		if (inserted) {
			// Author list and search observers are notified only when the transaction succeeded.
			this.changed(contract().authorsUri());
			this.changed(contract().authorSearchUri());
		}
		// The count URI for key 3 is signalled even when the insert failed, so count observers
		// always refresh.
		this.changed(contract().searchCountUri(3));
	}

	/**
	 * Returns true only when the transaction was marked successful; a null associateMany inserts
	 * authors without linking them.
	 */
	public boolean insertMany(
		final Iterable<ContentValues> authors,
		final IAssociateMany associateMany
	) {
		boolean rv = false;
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			final List<Long> apiIds = AuthorsTable.insertManyIfMissing(db, authors);
			if (associateMany != null) {
				associateMany.associate(db, apiIds);
			}
			Timber.d("updated database");
			rv = true;
			db.setTransactionSuccessful();
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
		return rv;
	}

	public boolean insertFollowersForAuthor(final long authorApiId, final List<ContentValues> followers) {
		boolean rv = false;
		Timber.d("updating database");
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			final List<Long> apiIds = AuthorsTable.insertManyIfMissing(db, followers);
			// True when at least one id came back from the insert.
			rv = ! apiIds.isEmpty();
			Timber.d("associating with followers");
			// Each link row is stored as the followed author followed by the follower;
			// associateFollowing stores rows in the same order with the roles reversed.
			associateFollowers(db, authorApiId, apiIds);
			db.setTransactionSuccessful();
			this.changed(contract().authorFollowersUri(authorApiId));
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
		return rv;
	}

	/**
	 * When follows is true, adds the row (followingId, authorId), marking authorId as a follower
	 * of followingId; when false, removes that follow link.
	 */
	public void updateFollowingForAuthor(final long authorId, final long followingId, final boolean follows) {
        final List<Long> apiIds = new ArrayList<Long>();
		apiIds.add(followingId);
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
        try {
			Timber.d("associating with followers");
			if (follows) {
				AuthorFollowerTable.insert(db, followingId, authorId);
			} else {
				AuthorFollowerTable.clearAuthorFollowing(db, authorId, followingId);
			}
			db.setTransactionSuccessful();
			this.changed(contract().authorFollowingUri(authorId));
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

    public boolean insertFollowingForAuthor(final long authorApiId, final List<ContentValues> following) {
        boolean rv = false;
        Timber.d("updating database");
        final SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            final List<Long> apiIds = AuthorsTable.insertManyIfMissing(db, following);
            rv = ! apiIds.isEmpty();
            Timber.d("associating with followers");
			// Links the author as a follower of each returned id, so these rows show up in the
			// author's following list.
			associateFollowing(db, authorApiId, apiIds);
            db.setTransactionSuccessful();
            this.changed(contract().authorFollowingUri(authorApiId));
        } catch (final Exception e) {
            Timber.e("Exception during transaction", e);
        } finally {
            db.endTransaction();
        }
        return rv;
    }

	/**
	 * Gets the authors that source location notes
	 *
	 * @return Cursor of Author objects
	 */
	public Cursor lookupLocationNotesAuthors(
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		// Joins notes to the location-notes association, then to each note's author; grouping on
		// authors._id lists each author once.
		final Query q = new Query("notes", projection, selection, selectionArgs, sortOrder);
		q.innerJoinToThis("_id", "assoc_location_notes", "note_id");
		q.innerJoinToThis("author_id", "authors", "_id");
		q.groupBy("authors._id");
		return q.cursor(getReadableDatabase());
	}

	/**
	 * Gets the authors that source notemap notes
	 *
	 * @param notemapApiId (optional) limit to authors of notes belonging to a particular notemap
	 * @return Cursor of Author objects
	 */
	public Cursor lookupNotesAuthorsForNotemap(
		final long notemapApiId,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		final Query q = new Query("notes", projection, selection, selectionArgs, sortOrder);
		q.associateToThis("_id", "notemaps", "_id",
			"assoc_notemap_note", "note_id", "notemap_id");
		// -1 skips the notemap filter, so authors of notes linked to any notemap are returned.
		if (notemapApiId != -1L) {
			q.filter("notemaps", "_id", notemapApiId);
		}
		q.innerJoinToThis("author_id", "authors", "_id");
		q.groupBy("authors._id");
		final Cursor rv = q.cursor(getReadableDatabase());
		return rv;
	}

	/**
	 * Removes any authors that previously found the note
	 */
	public void clearFinders(long noteApiId) {
		// Runs without a transaction and signals no change.
		AuthorNoteFinderTable.clear(getWritableDatabase(), noteApiId);
	}

	/**
	 * Associates the authors to the note that they found
	 */
	private void associateFinders(
		final SQLiteDatabase db,
		final long noteApiId,
		final Iterable<Long> authorDbIds
	) {
		for (final long authorId : authorDbIds) {
			AuthorNoteFinderTable.insert(db, authorId, noteApiId);
		}
	}

	/**
	 * Removes all followers previously recorded for the author
	 */
	public void clearFollowers(long authorApiId) {
		final SQLiteDatabase db = getWritableDatabase();
		// Removes rows where this author is the one followed, with no transaction and no change
		// signal.
		AuthorFollowerTable.clearFollowers(db, authorApiId);
	}

	/**
	 * Associates the followers with the author they follow
	 */
	private void associateFollowers(
		final SQLiteDatabase db,
		final long authorApiId,
		final Iterable<Long> followersDbIds
	) {
		// Called within the caller's transaction; an insert that throws rolls back all links made
		// so far.
		for (final long followersId : followersDbIds) {
			AuthorFollowerTable.insert(db, authorApiId, followersId);
		}
	}

	/**
	 * Remove all notes previously belonging to the author
	 */
	public void clearNotes(long authorApiId) {
		final SQLiteDatabase db = getWritableDatabase();
		// Runs without a transaction and signals no change.
		NotesTable.clearNotes(db, authorApiId);
	}

	/**
	 * Remove all notemaps previously belonging to the author
	 */
	public void clearNotemaps(long authorApiId) {
		final SQLiteDatabase db = getWritableDatabase();
		NotemapsTable.clearByAuthor(db, authorApiId);
	}

	/**
	 * Remove all authors previously followed by the author
	 */
	public void clearFollowing(long authorApiId) {
		final SQLiteDatabase db = getWritableDatabase();
		// Removes rows where this author is the follower, with no transaction and no change
		// signal.
		AuthorFollowerTable.clearFollowing(db, authorApiId);
	}

	/**
	 * Associates the author as a follower of the given authors
	 */
	private void associateFollowing(
			final SQLiteDatabase db,
			final long authorApiId,
			final Iterable<Long> followingDbIds
	) {
		for (final long followingId : followingDbIds) {
			AuthorFollowerTable.insert(db, followingId, authorApiId);
		}
	}

	/**
	 * Writes through the caller's transaction database and neither commits nor signals a change,
	 * so the caller owns both.
	 */
	public void insertAuthorForNote(
		final DatabaseTransaction transaction,
		final ContentValues author
	) {
		// Insert author if missing
		AuthorsTable.insertIfMissing(transaction.getWritableDatabase(), author);
	}

	/**
	 * Inserts the notes themselves, not authors; true when at least one id came back, and the
	 * author's notes URI is signalled on success.
	 */
	public boolean insertNotesForAuthor(final long authorApiId, final List<ContentValues> notes) {
		boolean rv = false;
		Timber.d("updating database");
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			final List<Long> apiIds = NotesTable.insertManyIfMissing(db, notes);
			rv = ! apiIds.isEmpty();
			db.setTransactionSuccessful();
			this.changed(contract().authorNotesUri(authorApiId));
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
		return rv;
	}

	public boolean insertNotemapsForAuthor(final long authorApiId, final Iterable<ContentValues> notemaps) {
		final SQLiteDatabase db = this.getWritableDatabase();
		boolean rv = false;
		Timber.d("updating database");
		db.beginTransaction();
		try {
			final List<Long> apiIds = NotemapsTable.insertManyIfMissing(db, notemaps);
			// True when at least one notemap id came back.
			rv = ! apiIds.isEmpty();
			db.setTransactionSuccessful();
			this.changed(contract().authorNotemapsUri(authorApiId));
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
		return rv;
	}

	public void insertManyCommentsAuthors(
		final DatabaseTransaction transaction,
		final Map<Long, ContentValues> authorsByCommentApiId
	) {
		// Uses its own transaction on the writable database and signals no change when done.
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			insertAuthors(db, authorsByCommentApiId);
			// Values are keyed by comment id, so an author who wrote several comments is passed
			// once for each comment.
			for (final long commentApiId : authorsByCommentApiId.keySet()) {
				final ContentValues value = authorsByCommentApiId.get(commentApiId);
				AuthorsTable.insertIfMissing(db, value);
			}
			db.setTransactionSuccessful();
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Joins the given association table's author_id to authors._id, so only authors listed in that
	 * table are returned.
	 */
	protected Cursor lookupSubset(
		final String authorsSearchTable,
		final Iterable<String> projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		final Query query = buildSubsetQuery(authorsSearchTable, "author_id",
			"authors", "_id", projection, selection, selectionArgs, sortOrder);
		return query.cursor(getReadableDatabase());
	}

}
