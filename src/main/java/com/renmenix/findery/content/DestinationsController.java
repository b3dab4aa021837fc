/*
 * Answers the destinations list uri and the single destination uri from a destinations repository.
 * It rewrites the projection once into qualified, aliased columns before matching. The
 * single-destination case passes the numeric id taken from the uri's last segment. Any other uri
 * gives null.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.DestinationsRepository;

import java.util.Map;

public class DestinationsController extends Controller {

    /**
     * Every value is qualified with "destinations." and aliased back to its key, so
     * "destinations_name" becomes "destinations.name AS destinations_name".
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	PROJECTION_MAP.put("_id",			 	 "destinations._id");
    	PROJECTION_MAP.put("destinations_id", "destinations._id");
    	PROJECTION_MAP.put("destinations_destination_id", "destinations.destination_id");
    	PROJECTION_MAP.put("destinations_name", 			 "destinations.name");
    	PROJECTION_MAP.put("destinations_sw_latitude", 	 "destinations.sw_latitude");
    	PROJECTION_MAP.put("destinations_sw_longitude",   "destinations.sw_longitude");
    	PROJECTION_MAP.put("destinations_ne_latitude", 	 "destinations.ne_latitude");
    	PROJECTION_MAP.put("destinations_ne_longitude",   "destinations.ne_longitude");
    	PROJECTION_MAP.put("destinations_image", 		 "destinations.image");
    	PROJECTION_MAP.put("destinations_image_width",    "destinations.image_width");
    	PROJECTION_MAP.put("destinations_image_height",   "destinations.image_height");

    }
    
    /**
     * Only need to differ within this controller's matcher.
     */
    private static final int MATCH_DESTINATIONS = 2001;
    private static final int MATCH_DESTINATION = 2002;
    
    
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private DestinationsRepository mRepo;

    /**
     * Patterns go into the static matcher shared by every instance.
     */
    public DestinationsController(FinderyContract contract, Context ctx, OpenHelper helper) {
    	mRepo = new DestinationsRepository(ctx, contract, helper);
    	
    	MATCHER.addURI(contract.authority(), "destinations",      MATCH_DESTINATIONS);
    	// "#" accepts only digits, so "destinations/abc" matches neither pattern.
    	MATCHER.addURI(contract.authority(), "destinations/#", MATCH_DESTINATION);
    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;
        // Built once and shared by both cases.
        Iterable<String> internalProjection = this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP));
        
        switch (MATCHER.match(uri)) {
	        case MATCH_DESTINATIONS: {
	        	rv = this.mRepo.lookup(internalProjection, selection, selectionArgs, sortOrder);	
                break;
	        }
	        case MATCH_DESTINATION: {
	        	// "destinations/3" gives 3, and a non-numeric last segment gives -1.
	        	rv = this.mRepo.lookup(this.getApiId(uri), internalProjection, selection, selectionArgs, sortOrder);
	        	break;
	        }
        }
		
		// Null when the uri matched neither pattern.
		return rv;
	}
	
}
