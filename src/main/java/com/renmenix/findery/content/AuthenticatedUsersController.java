/*
 * Answers the single "users/current" uri by asking a user-authors repository for the current user.
 * The inbound projection is rewritten first, so each client column name becomes a table-qualified
 * column aliased back to that name. The uri pattern goes into a static matcher when the
 * constructor runs. A query for any other uri returns null, which lets the provider try its next
 * controller.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import java.util.Map;

public class AuthenticatedUsersController extends Controller {

    /**
     * Maps client column names to qualified columns, so "authors_image_url" becomes
     * "authors.avatar_image_url AS authors_image_url" in the query.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	PROJECTION_MAP.put("_id", 				    "authors._id");
    	PROJECTION_MAP.put("authors_id", 			    "authors._id");
    	PROJECTION_MAP.put("authors_name",		    "authors.name");
    	PROJECTION_MAP.put("authors_username", 	    "authors.username");
    	PROJECTION_MAP.put("authors_image_url", 	    "authors.avatar_image_url");
    	PROJECTION_MAP.put("authors_description",	    "authors.description");
    	PROJECTION_MAP.put("authors_hometown",	    "authors.hometown");
    	PROJECTION_MAP.put("authors_blog_url",	    "authors.blog_url");
    	PROJECTION_MAP.put("authors_twitter",		    "authors.twitter");
    	PROJECTION_MAP.put("authors_email",		    "authors.email");
    	// The only entry outside the authors table, so it resolves only when the repository's
    	// query includes the authentications table.
    	PROJECTION_MAP.put("authentication_token",  "authentications.token");
    }
		
	
	
    /**
     * Match codes only need to differ within this controller's own matcher, so 2001 can be reused
     * by other controllers.
     */
    private static final int MATCH_USERS_CURRENT = 2001;
	
	
    /**
     * Static, so every instance shares one matcher, and patterns are added to it when an instance
     * is constructed.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private final UserAuthorsRepository mRepo;
    
    
    public AuthenticatedUsersController(FinderyContract contract, Context ctx, UserOpenHelper openHelper) {
    	mRepo = new UserAuthorsRepository(ctx, contract, openHelper);
    	
    	MATCHER.addURI(contract.authority(), "users/current",                                           MATCH_USERS_CURRENT);
    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;
        // A null projection becomes an empty list, and names missing from the map pass through
        // unchanged.
        Iterable<String> internalProjection = this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP));
        
        switch (MATCHER.match(uri)) {
	        case MATCH_USERS_CURRENT: {
	        	rv = mRepo.lookupCurrent(internalProjection, selection, selectionArgs, sortOrder);
	        	break;
	        }
        }
		
		// Stays null for an unmatched uri, so the provider moves on to the next controller.
		return rv;
	}
	
}
