/*
 * Serves the follower and following lists of one author from an authors repository. The numeric
 * author id is read from path index 1. Both cases rewrite the projection through one map that
 * qualifies names with the followers table. An unmatched uri returns null, so the provider can try
 * its next controller.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.AuthorsRepository;

import java.util.Map;

public class FollowersController extends Controller {

    /**
     * Both cases share this map, so the repository queries for followers and following need the
     * followers table for these columns to resolve.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	PROJECTION_MAP.put("_id", 			 "followers._id");
    	PROJECTION_MAP.put("followers_id",   "followers._id");
    	PROJECTION_MAP.put("followers_name", "followers.name");
    	PROJECTION_MAP.put("followers_username", "followers.username");
    	PROJECTION_MAP.put("followers_hometown", "followers.hometown");
    	PROJECTION_MAP.put("followers_image_url", "followers.avatar_image_url");
    }
    
    /**
     * The values only need to be distinct within this matcher.
     */
    private static final int MATCH_AUTHOR_FOLLOWERS = 2001;
    private static final int MATCH_AUTHOR_FOLLOWING = 2002;
    
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private AuthorsRepository mRepo;

    /**
     * The patterns are added to the static matcher shared by all instances.
     */
    public FollowersController(FinderyContract contract, Context ctx, OpenHelper helper) {
    	mRepo = new AuthorsRepository(ctx, contract, helper);
    	
    	// Has one more segment than "authors/#", so these patterns never match the same uri as it.
    	MATCHER.addURI(contract.authority(), "authors/#/followers",  MATCH_AUTHOR_FOLLOWERS);
    	MATCHER.addURI(contract.authority(), "authors/#/following",  MATCH_AUTHOR_FOLLOWING);
    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;
        
        switch (MATCHER.match(uri)) {
	        case MATCH_AUTHOR_FOLLOWERS: {
	        	// "authors/12/followers" gives 12, and a non-numeric segment gives -1.
	        	rv = this.mRepo.lookupAuthorFollowers(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_AUTHOR_FOLLOWING: {
	        	rv = this.mRepo.lookupAuthorFollowing(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
        }
		
		// Null when neither pattern matched.
		return rv;
	}
	
}
