/*
 * Routes author-related uris to lookups in an authors repository, or in a user-authors repository
 * for note recipients. Both repositories share one open helper. Each case rewrites the client
 * projection through the map below into qualified, aliased columns. Numeric ids come from the uri
 * path. An unmatched uri yields null, so the provider falls through to its next controller.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import java.util.Map;

public class AuthorsController extends Controller {
	
    /**
     * Keys are the column names clients ask for, and values are the SQL expressions put in front
     * of "AS key".
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	PROJECTION_MAP.put("_id", 			    "authors._id");
    	PROJECTION_MAP.put("authors_id", 	    "authors._id");
    	PROJECTION_MAP.put("authors_name",    "authors.name");
    	PROJECTION_MAP.put("authors_username","authors.username");
    	PROJECTION_MAP.put("authors_description",   "authors.description");
    	PROJECTION_MAP.put("authors_hometown",       "authors.hometown");
    	PROJECTION_MAP.put("authors_blog_url", 		"authors.blog_url");
    	PROJECTION_MAP.put("authors_image_url", 		"authors.avatar_image_url");
    	PROJECTION_MAP.put("authors_description",      "authors.description");
    	PROJECTION_MAP.put("authors_hometown",         "authors.hometown");
    	PROJECTION_MAP.put("authors_blog_url",         "authors.blog_url");
    	PROJECTION_MAP.put("authors_twitter",          "authors.twitter");
    	PROJECTION_MAP.put("authors_email",            "authors.email");
    	PROJECTION_MAP.put("authors_count_followed",  	"authors.count_followed");
    	PROJECTION_MAP.put("authors_count_following", 	"authors.count_following");
    	PROJECTION_MAP.put("count_notes",     			"authors.count_notes");
    	PROJECTION_MAP.put("authors_count_favorites",  "authors.count_favorites");
    	PROJECTION_MAP.put("authors_count_notemaps",   	"authors.count_notemaps");
    	PROJECTION_MAP.put("authors_count_followed_notemaps",	"authors.count_followed_notemaps");
    	// A computed column, "assoc_author_favorites.note_id IS NOT NULL AS
    	// user_notes_relationships_is_favorited", which SQLite evaluates to 1 or 0. It only
    	// resolves when the repository's query includes assoc_author_favorites.
    	PROJECTION_MAP.put("user_notes_relationships_is_favorited", 	String.format("%s.%s IS NOT NULL", "assoc_author_favorites", "note_id"));
    }
    
    /**
     * The values only need to be distinct within this controller's matcher.
     */
    private static final int MATCH_AUTHORS_NEARBY                 = 2001;
    private static final int MATCH_NOTE_FINDERS                   = 2002;
    private static final int MATCH_NOTEMAP_NOTES_DISTINCT_AUTHORS = 2003;
    private static final int MATCH_LOCATION_NOTES_AUTHORS         = 2004;
    private static final int MATCH_AUTHOR                         = 2005;
    private static final int MATCH_NOTE_AUTHOR                	  = 2007;
    private static final int MATCH_AUTHORS_SEARCH                 = 2008;
    private static final int MATCH_NOTE_RECIPIENTS                = 2009;
    private static final int MATCH_AUTHOR_AVATAR                  = 2010;
    
    
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private AuthorsRepository mAuthorRepo;
    private UserAuthorsRepository mUserAuthorRepo;
    
    
    /**
     * Both repositories are built over the same helper. The patterns go into the static matcher
     * shared by all instances.
     */
    public AuthorsController(FinderyContract contract, Context ctx, OpenHelper helper) {
    	mAuthorRepo = new AuthorsRepository(ctx, contract, helper);
    	mUserAuthorRepo = new UserAuthorsRepository(ctx, contract, helper);
    	
    	// "#" matches only a numeric segment, so "authors/nearby" and "authors/search" do not fall
    	// into "authors/#".
    	MATCHER.addURI(contract.authority(), "authors/#", 		                MATCH_AUTHOR);
    	MATCHER.addURI(contract.authority(), "authors/nearby", 		                MATCH_AUTHORS_NEARBY);
    	MATCHER.addURI(contract.authority(), "notes/#/finders", 		                MATCH_NOTE_FINDERS);
    	MATCHER.addURI(contract.authority(), "notemaps/#/notes/authors",           MATCH_NOTEMAP_NOTES_DISTINCT_AUTHORS);
    	MATCHER.addURI(contract.authority(), "authors/location", 	  	        MATCH_LOCATION_NOTES_AUTHORS);
    	MATCHER.addURI(contract.authority(), "notes/#/author",                         MATCH_NOTE_AUTHOR);
    	MATCHER.addURI(contract.authority(), "authors/search",                      MATCH_AUTHORS_SEARCH);
    	MATCHER.addURI(contract.authority(), "notes/#/recipients",                     MATCH_NOTE_RECIPIENTS);
    	// Three segments, so it never clashes with the two-segment "authors/#". The id sits at
    	// index 1.
    	MATCHER.addURI(contract.authority(), "authors/#/avatar",                       MATCH_AUTHOR_AVATAR);


    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { 
        Cursor rv = null;
        // Computed once for the nearby and search cases, while the other cases build an equal
        // transform inline.
        Iterable<String> internalProjection = this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP));
        
        switch (MATCHER.match(uri)) {
	        case MATCH_AUTHORS_NEARBY: {
	        	rv = mAuthorRepo.lookupNearby(internalProjection, selection, selectionArgs, sortOrder);
	        	break;
	        }
	        // The id is the last segment, so "authors/42" gives 42. A non-numeric segment gives
	        // -1.
	        case MATCH_AUTHOR: {
	        	rv = mAuthorRepo.lookup(this.getApiId(uri), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_NOTE_AUTHOR: {
	        	// Index 1 of the path, so "notes/7/author" gives 7.
	        	rv = mAuthorRepo.lookupNoteAuthor(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_NOTE_FINDERS: {
	        	rv = mAuthorRepo.lookupNoteFinders(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_NOTEMAP_NOTES_DISTINCT_AUTHORS: {
	        	rv = mAuthorRepo.lookupNotesAuthorsForNotemap(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        // No id in this uri, so any location filtering arrives through selection.
	        case MATCH_LOCATION_NOTES_AUTHORS: {
	        	rv = mAuthorRepo.lookupLocationNotesAuthors(this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_AUTHORS_SEARCH: {
	        	rv = mAuthorRepo.lookupSearchResults(internalProjection, selection, selectionArgs, sortOrder);
                break;
	        }
	        case MATCH_NOTE_RECIPIENTS: {
	        	// The only case served by the user-authors repository rather than the authors
	        	// repository.
	        	rv = mUserAuthorRepo.lookupNoteRecipients(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)),
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_AUTHOR_AVATAR: {
	        	// the avatar lookup always projects only the image url
	        	rv = mAuthorRepo.lookupAvatar(this.getApiId(uri, 1),
	        			this.transformInboundProjection(new String[]{"authors_image_url"}, 
	        			new ProjectionTransform(PROJECTION_MAP)));
	        	break;
	        }
        }
		
		// Null when the uri matched none of the patterns above.
		return rv;
	}
	
}
