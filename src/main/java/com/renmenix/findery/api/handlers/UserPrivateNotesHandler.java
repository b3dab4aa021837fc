/*
 * Collects private notes of one private type in memory and writes them in batches. The constructor
 * removes the stored private notes of that type at once, before any data arrives. Each note with
 * an API id is handed to the base handler. Its author, place and external media values are
 * gathered, keyed by or tagged with that id. finish(continuation) writes the notes with their
 * authors and places. The plain finish also writes the gathered media. clear resets the author and
 * place maps along with the base state.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.ExternalMedia;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Place;
import com.renmenix.findery.api.json.Interpreter;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.ExternalMediaTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.primary.PlacesTable;
import com.renmenix.findery.data.repositories.ExternalMediaRepository;
import com.renmenix.findery.data.repositories.PlacesRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class UserPrivateNotesHandler extends AbstractUserHandler<Note> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserNotesRepository mUserNotesRepo;
    private final PlacesRepository mPlacesRepo;
    private final ExternalMediaRepository mExternalMediaRepo;

    /**
     * Keyed by note API id so each author and place row can be matched to its note; a repeated id
     * replaces the earlier entry.
     */
    private Map<Long, ContentValues> mAuthors = Maps.newHashMap();
    private Map<Long, ContentValues> mPlaces = Maps.newHashMap();
    private List<ContentValues> mExternalMedia = Lists.newArrayList();
    /**
     * Passed with every batch insert so the notes are stored under the same private type that was
     * cleared.
     */
    private int mPrivateType;

    public UserPrivateNotesHandler(DatabaseTransaction transaction,
                                   UserNotesRepository notesRepo,
                                   PlacesRepository placesRepo,
                                   ExternalMediaRepository externalMediaRepository,
                                   int privateType) {
        this.mDatabaseTransaction = transaction;
        this.mUserNotesRepo = notesRepo;
        this.mPlacesRepo = placesRepo;

        // Runs during construction, so existing private notes of this type are gone even if the
        // request later yields no notes.
        this.mUserNotesRepo.clearPrivateNotes(privateType);
        this.mPrivateType = privateType;

        this.mExternalMediaRepo = externalMediaRepository;
    }

    @Override
    public void data(Note n) {
        Timber.d(String.format("received user private notes data (n=%s)", n));

        Long apiId = n.getId();
        // Notes without an API id are logged and skipped, since the author, place and media values
        // are all tied to that id.
        if (apiId != null) {
            super.data(n);
            Author a = n.getAuthor();
            if (a != null) {
                mAuthors.put(apiId, AuthorsTable.make(a));
            }
            Place pl = n.getPlace();
            if (pl != null) {
                mPlaces.put(apiId, PlacesTable.make(pl));
            }
            ExternalMedia em = n.getExternalMedia();
            if (em != null) {
                mExternalMedia.add(ExternalMediaTable.make(em, apiId));
            }
        } else {
            Timber.w(String.format("cannot process Note with missing apiId (n=%s)", n));
        }
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        // The notes and author values are written together so each note can be paired with its
        // author by API id; the result is stored in mUpdated.
        mUpdated = mUserNotesRepo.insertMany(mValues, mAuthors, mPrivateType);
        // The place map is keyed by note id, so the repository receives which note each place
        // belongs to.
        mPlacesRepo.insertWithAssociatedNotes(mPlaces);
        super.finish(continuation);
    }

    @Override
    public void finish() {
        mUserNotesRepo.insertMany(mValues, mAuthors, mPrivateType);
        mPlacesRepo.insertWithAssociatedNotes(mPlaces);
        // Media values collected across data calls are written in one batch here.
        mExternalMediaRepo.insertAllMedia(mExternalMedia);
        super.finish();
    }

    @Override
    protected void clear() {
        // Resets the base state as well as the per-note author and place maps, so entries from one
        // batch are not written again with the next.
        super.clear();
        mAuthors.clear();
        mPlaces.clear();
    }

    protected ContentValues make(Note note) { return NotesTable.make(note); }

    /**
     * Returns true in every case for this handler.
     */
    protected boolean continueToNextUrl() {
        return true;
    }
}
