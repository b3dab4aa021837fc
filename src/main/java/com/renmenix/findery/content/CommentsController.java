/*
 * Maps note comment lists, comment previews, single comments and comment authors onto a comments
 * repository. Every case rewrites the projection through one map that covers both comments and
 * authors columns. Ids are read from the uri path, either at index 1 or from the last segment. An
 * unmatched uri returns null, so the provider falls through.
 */
package com.renmenix.findery.content;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Maps;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.repositories.CommentsRepository;

import java.util.Map;

public class CommentsController extends Controller {

    /**
     * Covers two tables so joined queries stay unambiguous. For example, "_id" resolves to
     * comments._id while "authors_id" resolves to authors._id.
     */
    private static final Map<String, String> PROJECTION_MAP = Maps.newHashMap();

    static {
    	PROJECTION_MAP.put("_id",        "comments._id");
    	PROJECTION_MAP.put("comments_id",        "comments._id");
    	PROJECTION_MAP.put("comments_comment",   "comments.comment");
    	PROJECTION_MAP.put("comments_created_at",   "comments.created_at");
    	PROJECTION_MAP.put("comments_updated_at",   "comments.updated_at");
    	PROJECTION_MAP.put("comments_favoriters_count",   "comments.favoriters_count");
    	PROJECTION_MAP.put("comments_author_username",   "comments.author_username");
    	
    	PROJECTION_MAP.put("authors_id", 		       "authors._id");
    	PROJECTION_MAP.put("authors_name", 	"authors.name");
    	PROJECTION_MAP.put("authors_username", 	"authors.username");
    	PROJECTION_MAP.put("authors_image_url",     "authors.avatar_image_url");
    }
    
    /**
     * Codes need to be unique only within this matcher.
     */
    private static final int MATCH_NOTE_COMMENTS = 2001;
    private static final int MATCH_COMMENT = 2002;
    private static final int MATCH_NOTE_COMMENTS_PREVIEW = 2003;
    private static final int MATCH_COMMENT_AUTHOR = 2004;
    
    
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    private CommentsRepository mRepo;

    /**
     * Registers the patterns in the static matcher shared by all instances.
     */
    public CommentsController(FinderyContract contract, Context ctx, OpenHelper helper) {
    	mRepo = new CommentsRepository(ctx, contract, helper);
    	
    	MATCHER.addURI(contract.authority(), "notes/#/comments", MATCH_NOTE_COMMENTS);
    	// Its last segment is a different literal from "notes/#/comments", so the two patterns
    	// never match the same uri.
    	MATCHER.addURI(contract.authority(), "notes/#/comments_preview", MATCH_NOTE_COMMENTS_PREVIEW);
    	MATCHER.addURI(contract.authority(), "comments/#", MATCH_COMMENT);
    	// Has one more segment than "comments/#", so the two patterns stay separate.
    	MATCHER.addURI(contract.authority(), "comments/#/author", MATCH_COMMENT_AUTHOR);

    }

    

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor rv = null;

        switch (MATCHER.match(uri)) {
	        case MATCH_NOTE_COMMENTS: {
	        	// "notes/15/comments" gives 15. A non-numeric segment gives -1.
	        	rv = mRepo.lookupNoteComments(this.getApiId(uri, 1), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_NOTE_COMMENTS_PREVIEW: {
	        	rv = mRepo.lookupNoteCommentsPreview(this.getApiId(uri, 1),
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)),
        			selection, selectionArgs, sortOrder);
	        	break;
	        }
	        case MATCH_COMMENT: {
	        	// The last segment is the id, so "comments/9" gives 9.
	        	rv = mRepo.lookup(this.getApiId(uri), 
	        			this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)), 
	        			selection, selectionArgs, sortOrder);
	        	break;
	        }
            case MATCH_COMMENT_AUTHOR: {
                // The comment id is at index 1, so "comments/9/author" gives 9.
                rv = mRepo.lookupCommentAuthor(this.getApiId(uri, 1),
                        this.transformInboundProjection(projection, new ProjectionTransform(PROJECTION_MAP)),
                        selection, selectionArgs, sortOrder);
                break;
            }
        }
		
		// Null when no pattern matched.
		return rv;
	}
	
}
