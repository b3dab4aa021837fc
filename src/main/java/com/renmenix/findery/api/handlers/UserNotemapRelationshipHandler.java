/*
 * Stores one notemap from the API together with the current user's relationship to it. The notemap
 * is inserted along with a full author record built from its author. The relationship row keyed by
 * the notemap's API id is then updated from the current-user data. A notemap missing its id or
 * current-user data is skipped without logging.
 */
package com.renmenix.findery.api.handlers;

import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.UserNotemapsRelationshipsTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;

import timber.log.Timber;

public class UserNotemapRelationshipHandler extends DataHandler<Notemap> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserNotemapsRepository mUserNotemapRepo;

    public UserNotemapRelationshipHandler(DatabaseTransaction transaction,
                                          UserNotemapsRepository userNotemapRepo) {
        super();
        this.mDatabaseTransaction = transaction;
        this.mUserNotemapRepo = userNotemapRepo;
    }

    @Override
    public void data(Notemap nm) {
        Timber.d(String.format("received notemap data (n=%s)", nm));

        Long apiId = nm.getId();
        if ((apiId != null) && (nm.getCurrentUserData() != null)) {
            // Unlike the note handler, the repository receives the author's full table values
            // rather than only the author's id.
            this.mUserNotemapRepo.insertSingle(NotemapsTable.make(nm), AuthorsTable.make(nm.getAuthor()));
            this.mUserNotemapRepo.updateCurrentRelationshipsUser(UserNotemapsRelationshipsTable.make(apiId, nm.getCurrentUserData()), apiId);
        }
    }
}
