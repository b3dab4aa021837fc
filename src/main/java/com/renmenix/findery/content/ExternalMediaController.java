/*
 * Returns the external media rows for one note, identified by the numeric segment of
 * "external_media/#". The client projection is rewritten through the map below into qualified
 * columns aliased back to the client names. Any other uri yields null, leaving the uri to the
 * provider's next controller.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;

import java.util.Map;

public class ExternalMediaController extends Controller {

    /**
     * Needs to be unique only within this controller's matcher.
     */
    private static final int MATCH_NOTE_EXTERNAL_MEDIA = 2001;
    
    /**
     * Static, so every instance shares it, and the constructor adds the pattern.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * There is no "_id" key, so a requested "_id" passes through unqualified and unaliased.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();
    
    static {
    	PROJECTION_MAP.put("note_id", "external_media.note_id");
    	PROJECTION_MAP.put("external_media_html", "external_media.html");
    	PROJECTION_MAP.put("external_media_type", "external_media.media_type");
    	PROJECTION_MAP.put("external_media_provider_name", "external_media.provider_name");
    	PROJECTION_MAP.put("external_media_provider_icon", "external_media.provider_icon");
    	PROJECTION_MAP.put("external_media_height", "external_media.height");
    	PROJECTION_MAP.put("external_media_width", "external_media.width");
    	PROJECTION_MAP.put("external_media_request_url", "external_media.request_url");
    	PROJECTION_MAP.put("external_media_url", "external_media.url");
    	PROJECTION_MAP.put("external_media_thumbnail_url", "external_media.thumbnail_url");
    	PROJECTION_MAP.put("external_media_thumbnail_height", "external_media.thumbnail_height");
    	PROJECTION_MAP.put("external_media_thumbnail_width", "external_media.thumbnail_width");
    }
    
    
    private ExternalMediaRepository mRepo;
    
	public ExternalMediaController(FinderyContract contract, Context ctx, OpenHelper helper) {
		
		mRepo = new ExternalMediaRepository(ctx, contract, helper);
		
		// The number in this uri is a note id, which is why the repository lookup is made per
		// note.
		MATCHER.addURI(contract.authority(), "external_media/#", MATCH_NOTE_EXTERNAL_MEDIA);
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;
        
        switch (MATCHER.match(uri)) {
	        case MATCH_NOTE_EXTERNAL_MEDIA: {
	        	// Index 1 of "external_media/5" is 5, the same as the last segment here. It is -1
	        	// if that segment is not numeric.
	        	rv = this.mRepo.lookupExternalMediaForNote(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
        }
		
		// Null for any uri other than the external media pattern.
		return rv;
	}

}
