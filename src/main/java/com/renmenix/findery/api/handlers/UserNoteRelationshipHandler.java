/*
 * Stores one note from the API together with the current user's relationship to it. The note row
 * is written through the notes repository under its author's id. The relationship row, built from
 * the current-user data and keyed by the note's API id, is then updated. A note with no id or no
 * current-user data is ignored without any log entry.
 */
package com.renmenix.findery.api.handlers;

import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.UserNotesRelationshipsTable;
import com.renmenix.findery.data.primary.NotesTable;
import com.renmenix.findery.data.repositories.UserNotesRepository;

import timber.log.Timber;

public class UserNoteRelationshipHandler extends DataHandler<Note> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserNotesRepository mUserNoteRepo;

    public UserNoteRelationshipHandler(DatabaseTransaction transaction,
                                       UserNotesRepository userNotesRepo) {
        super();
        this.mDatabaseTransaction = transaction;
        this.mUserNoteRepo = userNotesRepo;
    }

    @Override
    public void data(Note n) {
        Timber.d(String.format("received note data (n=%s)", n));

        Long apiId = n.getId();
        // Both values are needed because the relationship row is built from the current-user data
        // and keyed by the API id; the note row is only written when both exist.
        if ((apiId != null) && (n.getCurrentUserData() != null)) {
            this.mUserNoteRepo.insertSingle(NotesTable.make(n), n.getAuthor().getId());
            this.mUserNoteRepo.updateCurrentRelationshipsUser(UserNotesRelationshipsTable.make(apiId, n.getCurrentUserData()), apiId);
        }
    }
}
