/*
 * Content provider for user data, wired like the transient provider but with thirteen controllers
 * built over one UserOpenHelper and the UserContract singleton. The controllers are created in
 * onCreate and handed to the base class through getControllers. Inserts return null, deletes and
 * updates report zero rows, and getType returns an empty string rather than null.
 */
package com.renmenix.findery.content;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.renmenix.findery.data.helpers.UserOpenHelper;

import java.util.List;

public class UserContentProvider extends AbstractContentProvider {
    /**
     * Filled only by onCreate; getControllers exposes this list itself.
     */
    private final List<Controller> mControllers = Lists.newArrayList();

    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        UserOpenHelper helper = new UserOpenHelper(ctx);
        // Fetched once and passed to every controller so they all share the same contract.
        FinderyContract contract = UserContract.instance();
        mControllers.add(new AuthenticatedUsersController(contract, ctx, helper));
        mControllers.add(new NewsController(contract, ctx, helper));
        mControllers.add(new NewsNotesController(contract, ctx, helper));
        mControllers.add(new NewsNotemapsController(contract, ctx, helper));
        mControllers.add(new AuthorsController(contract, ctx, helper));
        mControllers.add(new NotesController(contract, ctx, helper));
        mControllers.add(new RelationshipsController(contract, ctx, helper));
        mControllers.add(new NotemapsController(contract, ctx, helper));
        mControllers.add(new PlacesController(contract, ctx, helper));
        mControllers.add(new CommentsController(contract, ctx, helper));
        mControllers.add(new SettingsUserController(contract, ctx, helper));
        mControllers.add(new FollowersController(contract, ctx, helper));
        mControllers.add(new ExternalMediaController(contract, ctx, helper));
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the empty string as its type.
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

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
