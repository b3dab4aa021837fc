package com.renmenix.findery.content;

import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * The base class for one group of uris. query must return null for a uri it does not handle,
 * because the provider stops at the first cursor that is not null.
 */
public abstract class Controller {

	public abstract Cursor 	query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
	
	
	protected static class ProjectionTransform implements Function<String, String> {

		private final Map<String, String> mMap;
		
		public ProjectionTransform(Map<String, String> map) {
			this.mMap = map;
		}
		
		@Override
		public String apply(String from) {
			String rv = from;
			
			if (mMap.containsKey(from)) {
				// A known name becomes "table.column AS name", for example
				// "authors.avatar_image_url AS authors_image_url". An unknown name passes through
				// unchanged.
				rv = String.format("%s AS %s", mMap.get(from), from);
			}
			
			return rv;
		}
	}
	
	
	/**
	 * INBOUND transform for PROJECTION values. We append the name from the table (using the mapping)
	 * so that we don't have collisions between joined tables. The real fun is that we `AS` the title back
	 * to the name from the projection. This ensures that the data we pass back matches what the user
	 * was expecting.
	 * 
	 * @param projection PROJECTION argument
	 * @param function   transformation function that translates from projection name to prepended + 'AS' name
	 * @return the transformed projection, empty when no projection is given
	 */
	protected Iterable<String> transformInboundProjection(String[] projection, Function<String, String> function) {
		// Iterables.transform is a lazy view, so the function runs each time the result is
		// iterated.
		return projection == null ? new ArrayList<String>() : Iterables.transform(Arrays.asList(projection), function);
	}
	
	
	protected long getApiId(Uri uri) {
		long rv = -1;
		try { 
			// Long.decode also accepts a leading sign and "0x", "#" or "0" prefixes, so "010"
			// decodes as 8. A null last segment throws NullPointerException, which this catch does
			// not handle.
			rv = Long.decode(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			Timber.w("failed to extract api from " + uri);
		}
		return rv;
	}


	protected long getApiId(Uri uri, int position) {
		long rv = -1;
		try { 
			List<String> segs = uri.getPathSegments();
			// Positions are zero-based over the path after the authority. In "notes/7/author",
			// position 1 gives 7.
			if (position < segs.size())
				rv = Long.decode(segs.get(position));
		} catch (NumberFormatException e) {
			Timber.w("failed to extract api from " + uri);
		}
		return rv;
	}

	
	protected int getInt(Uri uri, int position) {
		int rv = -1;
		try { 
			List<String> segs = uri.getPathSegments();
			if (position < segs.size())
				rv = Integer.decode(segs.get(position));
		} catch (NumberFormatException e) {
			Timber.w("failed to extract int from " + uri);
		}
		return rv;
	}

	
	protected int getLimit(Uri uri) {
		int rv = -1;
		try {
			// A missing parameter hands null to parseInt, which throws NumberFormatException, so
			// an absent or bad LIMIT gives -1.
			rv = Integer.parseInt(uri.getQueryParameter("LIMIT"));
		} catch (NumberFormatException e) { /* ignore; use default */ }
		return rv;
	}

	
}
