/*
 * Content provider whose reads are served by fourteen controllers. Each controller is built in
 * onCreate with the transient contract and one shared TransientOpenHelper. The base class obtains
 * them through getControllers. Write calls do nothing here: insert returns null, delete and update
 * report zero rows, and getType returns null for every URI.
 */
package com.renmenix.findery.content;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.renmenix.findery.data.helpers.OpenHelper;
import com.renmenix.findery.data.helpers.TransientOpenHelper;

import java.util.List;

public class TransientContentProvider extends AbstractContentProvider {
    /**
     * Empty until onCreate runs; getControllers returns this same list, not a copy.
     */
    private final List<Controller> mControllers = Lists.newArrayList();

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        // One helper instance is created and handed to every controller below.
        OpenHelper helper = new TransientOpenHelper(ctx);
        // Each controller gets the same TransientContract singleton; TagsController, for one,
        // registers its URI patterns under that contract's authority.
        mControllers.add(new NotemapsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new NotesController(TransientContract.instance(), ctx, helper));
        mControllers.add(new AuthorsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new NotePointsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new TagsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new CommentsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new PlacesController(TransientContract.instance(), ctx, helper));
        mControllers.add(new BlogFeaturesController(TransientContract.instance(), ctx, helper));
        mControllers.add(new NewsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new FollowersController(TransientContract.instance(), ctx, helper));
        mControllers.add(new SearchController(TransientContract.instance(), ctx, helper));
        mControllers.add(new NotificationsController(TransientContract.instance(), ctx, helper));
        mControllers.add(new ExternalMediaController(TransientContract.instance(), ctx, helper));
        mControllers.add(new DestinationsController(TransientContract.instance(), ctx, helper));
        // Returning true reports that the provider started.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    /**
     * No rows are inserted, so callers get no new row URI back.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    protected List<Controller> getControllers() {
        return mControllers;
    }

}
