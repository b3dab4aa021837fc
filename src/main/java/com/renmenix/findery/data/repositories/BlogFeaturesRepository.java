/*
 * Stores blog feature rows and reads them back, newest first unless a sort order is given.
 * insertMany inserts in one transaction and signals the blog features URI only when at least one
 * id comes back; lookup returns an open cursor that the caller must close.
 */
package com.renmenix.findery.data.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.data.Query;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.primary.BlogFeaturesTable;
import com.renmenix.findery.utils.QueryUtils;

import java.util.List;

import timber.log.Timber;

public class BlogFeaturesRepository extends PrimaryRepository {

	public BlogFeaturesRepository(
		final Context ctx,
		final FinderyContract contract,
		final OpenHelper openHelper
	) {
		super(ctx, contract, openHelper);
	}

	/**
	 * An exception is logged and rolls the inserts back, with no change signal.
	 */
	public void insertMany(
		final Iterable<ContentValues> blogFeatures
	) {
		Timber.d("updating database");
		final SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			final List<Long> insertedDbIdsByApiId = BlogFeaturesTable.insertManyIfMissing(db, blogFeatures);
			db.setTransactionSuccessful();
			// An empty returned list, for example from empty input, skips the change signal.
			if (insertedDbIdsByApiId.size() > 0) {
				this.changed(contract().blogFeaturesUri());
			}
		} catch (final Exception e) {
			Timber.e("Exception during transaction", e);
		} finally {
			db.endTransaction();
		}
	}

	public Cursor lookup(
			final Iterable<String> projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder
	) {
		// A null sortOrder falls back to created_at descending; any given order is used as is.
		final String s = (null == sortOrder ? QueryUtils.descendingSortOrder("created_at") : sortOrder);
		final Query q = new Query("blog_features", projection, selection, selectionArgs, s);
		return q.cursor(getReadableDatabase());
	}
}
