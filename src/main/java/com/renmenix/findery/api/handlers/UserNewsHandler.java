/*
 * Buffers a page of news items into seven parallel lists and writes them together through the news
 * repository. On the first start of a load that is not a continuation, the stored news for this
 * handler's category is cleared through the database transaction helper. finish passes all seven
 * lists to insert and clears them only when that insert succeeds. A true mUpdated also stops later
 * starts from clearing the category again.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.NewsItem;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.CommentsTable;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NewsNotemapsTable;
import com.renmenix.findery.data.primary.NewsNotesTable;
import com.renmenix.findery.data.primary.NewsTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.repositories.NewsRepository;

import java.util.List;

import timber.log.Timber;

public class UserNewsHandler extends DataHandler<NewsItem> {

    /**
     * Set by finish; once true, start no longer clears the category.
     */
    private boolean mUpdated = false;
    /**
     * When true, this load extends the existing news, so start never clears it.
     */
    private boolean mIsContinuation = false;
    private int mCategory = 0;
    private final DatabaseTransaction mDatabaseTransaction;
    private final NewsRepository mRepo;
    /**
     * The lists are parallel: each item adds exactly one entry to every list, so index i in each
     * list belongs to the i-th item.
     */
    private List<Integer> mCategories = Lists.newArrayList();
    private List<ContentValues> mNews = Lists.newArrayList();
    private List<ContentValues> mNotes = Lists.newArrayList();
    private List<ContentValues> mNotemaps = Lists.newArrayList();
    private List<ContentValues> mComments = Lists.newArrayList();
    private List<ContentValues> mPlaces = Lists.newArrayList();
    private List<ContentValues> mExternalMedia = Lists.newArrayList();

    public UserNewsHandler(final DatabaseTransaction transaction, final NewsRepository repo, final boolean isContinuation, final int category) {
        mDatabaseTransaction = transaction;
        mRepo = repo;
        mIsContinuation = isContinuation;
        mCategory = category;
    }

    @Override
    public void start(int status, int count) {
        super.start(status, count);
        if((!mUpdated) && (!mIsContinuation)) {
            // The clear is handed to the transaction helper as a function; the Void return type
            // forces the return of null.
            mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                public Void apply(DatabaseTransaction transaction) {
                    mRepo.clearNews(transaction, mCategory);
                    return null;
                } });
        }
    }

    @Override
    public void data(NewsItem it) {
        String type = it.getType();
        int typeId = NewsTable.typeId(type);
        int categoryId = NewsTable.categoryId(it.getCategory());
        long apiId = it.getId();

        Timber.d(String.format("news item (type=%s; id=%s; api_id=%s; category=%s)",
                type, typeId, apiId, categoryId));

        Note note = it.getNote();
        Notemap notemap = it.getNotemap();
        Comment comment = it.getComment();
        Place place = it.getPlace();


        mCategories.add(categoryId);
        mNews.add(NewsTable.make(it));
        mNotes.add(NewsNotesTable.make(note));
        mNotemaps.add(NewsNotemapsTable.make(notemap));
        // Comment and external media rows need the note's id, so an item without a note adds null
        // in both lists to keep them aligned with the other lists.
        mComments.add(note == null ? null : CommentsTable.make(comment, note.getId()));
        mPlaces.add(PlacesTable.make(place));
        mExternalMedia.add(note == null ? null : ExternalMediaTable.make(note.getExternalMedia(), note.getId()));
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // mUpdated takes the insert result, which gates both the clear below and the category wipe
        // in start.
        mUpdated = mRepo.insert(mCategories, mNews, mNotes, mNotemaps, mComments
                , mPlaces, mExternalMedia
        );
        // On failure the lists keep their rows, so a later finish would pass the same rows again
        // along with any new ones.
        if(mUpdated) {
            clear();
        }
        super.finish(continuation);
    }

    /**
     * Empties all seven lists together so that they stay the same length.
     */
    public void clear() {
        mCategories.clear();
        mNews.clear();
        mNotes.clear();
        mNotemaps.clear();
        mComments.clear();
        mPlaces.clear();
        mExternalMedia.clear();
    }
}
