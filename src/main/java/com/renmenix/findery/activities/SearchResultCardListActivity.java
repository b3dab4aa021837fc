/*
 * Runs a note search from a query, a place name or both, and shows the results as cards. On create
 * it reads the extras, sets the title, clears earlier search rows, shows progress and sends the
 * search; without extras it finishes. The base class loads the cards with loader 2036 from
 * notesSearchUri using PROJECTION. Reaching the end of the list asks for the next page with the
 * UUID returned by the search call. With a place, the search waits for async geocoding to viewport
 * bounds.
 */
package com.renmenix.findery.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.NotesCardListAdapter;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.LocationUtils;
import com.renmenix.findery.utils.geocoderplus.AddressV3;

import java.util.UUID;

public class SearchResultCardListActivity extends BaseCardListActivity {
	public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
	public static final String EXTRA_SEARCH_LOCATION = "extra_search_location";
	
	/**
	 * Set when a search is sent, so the geocoding callback sends at most one search.
	 */
	private boolean mSearchRequested = false;
	private String mQuery = null;
	private String mBounds = null;
	
	private ApiServiceClient mClient;
	/**
	 * Returned by mClient.search and passed to next for paging; in the place case it stays null
	 * until the geocoding callback has run.
	 */
	private UUID mNextId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_SEARCH_QUERY)) {
				mQuery = extras.getString(EXTRA_SEARCH_QUERY);
			}
			if (extras.containsKey(EXTRA_SEARCH_LOCATION)) {
				mBounds = extras.getString(EXTRA_SEARCH_LOCATION);
			}
			mClient = new ApiServiceClient(this);
			
			this.setActionBarTitle();
			// Runs before makeSearchApiCall, so anything it removes is gone before the new request
			// is sent.
			this.clearSearchResult();
			
			this.setProgressBar();
			
			this.makeSearchApiCall();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Tracking.activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Tracking.activityStop(this);
	}

	@Override
	protected int[] getDataLoaderIds() {
		// The only loader id; getDataProjection and getDataContentUri return null for any other
		// id.
		return new int[]{2036};
	}

	@Override
	protected NotesCardListAdapter makeAdapter() {
		return new NotesCardListAdapter(this);
	}

	private static final String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
        	"notes_id",
        	"notes_title",
        	"notes_message",
        	"notes_display_address",
        	"notes_image_url",
        	"note_link",
        	"note_created_at",
        	"note_has_external_media",
        	"note_thumbnail_url",
        	"note_latitude",
        	"note_longitude",
        	"notes_comments_count",
        	"note_content_type",
    		"note_city",
    		"note_country",
    		"place_id",
    		"note_implicit_title",
    		"authors_id",
    		"authors_name",
    		"authors_username",
    		"authors_image_url"
        );
	
	@Override
	protected String[] getDataProjection(int loaderId) {
		String[] rv = null;
		switch(loaderId) {
		case 2036:
			rv = PROJECTION;
			break;
		}
		return rv;
	}
	
	@Override
	protected Uri getDataContentUri(int loaderId) {
		Uri rv = null;
		switch(loaderId) {
		case 2036:
			rv = TransientContract.instance().notesSearchUri();
			break;
		}
		return rv;
	}

	@Override
	protected void onEndList() {
		mClient.next(mNextId);
	}

	@Override
	protected String getEmptyListMessage() {
		// With both query and place set, the "about" part and then the "in" part are appended
		// after the base empty message.
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.search_page_list_empty));
		if (!TextUtils.isEmpty(mQuery)) {
			sb.append(String.format(getString(R.string.search_page_list_about_empty), mQuery));
		}
		if (!TextUtils.isEmpty(mBounds)) {
			sb.append(String.format(getString(R.string.search_page_list_in_empty), mBounds));
		}
		return sb.toString();
	}
	
	private void setActionBarTitle() {
		// No place: the title is the query. A place without a query: the title is the place. Both:
		// the query followed by the "in" string formatted with the place.
		if (TextUtils.isEmpty(mBounds)) {
			this.getActionBar().setTitle(mQuery);
		} else if (TextUtils.isEmpty(mQuery)) {
			this.getActionBar().setTitle(mBounds);
		} else {
			String s1 = mQuery;
			String s2 = String.format(getString(R.string.search_page_list_in_empty), mBounds);
			this.getActionBar().setTitle(s1 + s2);
		}
		mIsTitleSet = true;
	}
	
	private void clearSearchResult() {
		NotesRepository notesRepo = new NotesRepository(this, TransientContract.instance(), new TransientOpenHelper(this));
		notesRepo.clearSearch();
	}
	
	private void makeSearchApiCall() {
		// Without a place, the search is sent at once and its UUID is kept for paging.
		if (TextUtils.isEmpty(mBounds)) {
			mNextId = mClient.search(mQuery);
			mSearchRequested = true;
		} else {
			new LocationUtils.AsyncLocationResolver(this, new LocationUtils.LocationResolverListener() {
				@Override
				public void onLocationRetrieved(AddressV3 address) {
					// A null address sends nothing, and the flag stops a second search if the
					// callback runs again.
					if (address != null && !mSearchRequested) {
						mSearchRequested = true;
						mNextId = mClient.search(mQuery, address.getViewPortBounds());
					}
				}
			}).execute(mBounds);
		}

	}
}
