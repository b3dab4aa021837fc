/*
 * Serves the "blog_features" list uri from a blog features repository. The client projection is
 * rewritten into qualified columns aliased back to the client names. Any other uri returns null,
 * so the provider can try its next controller.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.BlogFeaturesRepository;

import java.util.Map;

public class BlogFeaturesController extends Controller {

    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	// "_id" and "blog_features_id" both alias the same column, so a client can ask for either
    	// name.
    	PROJECTION_MAP.put("_id",                "blog_features._id");
    	PROJECTION_MAP.put("blog_features_id",  "blog_features._id");
    	PROJECTION_MAP.put("blog_features_title", 		       "blog_features.title");
    	PROJECTION_MAP.put("blog_features_body",  		       "blog_features.body");
    	PROJECTION_MAP.put("blog_post_url",  	       "blog_features.post_url");
    	PROJECTION_MAP.put("blog_created_at",   "blog_features.created_at");
    }
    
    /**
     * Only needs to be unique within this controller's own matcher.
     */
    private static final int MATCH_BLOG_FEATURES = 2001;

    
    /**
     * Static and shared by every instance, and filled in by the constructor.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private BlogFeaturesRepository mRepo;
    
    
    public BlogFeaturesController(FinderyContract contract, Context ctx, OpenHelper helper) {
    	mRepo = new BlogFeaturesRepository(ctx, contract, helper);
    	
    	MATCHER.addURI(contract.authority(), "blog_features", MATCH_BLOG_FEATURES);
    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;

        switch (MATCHER.match(uri)) {
	        case MATCH_BLOG_FEATURES: {
	        	// A null projection is passed on as an empty list, and unmapped names pass through
	        	// unchanged.
	        	rv = mRepo.lookup(this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
        }
		
		// Null for any uri other than "blog_features".
		return rv;
	}
	
}
