/*
 * Stores each received author at once instead of batching. Null authors and authors without an id
 * are logged and skipped. Otherwise the author row is inserted through the authors repository,
 * and, when a user is signed in, that user's relationship to the author is updated as well.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.associations.UserAuthorsRelationshipsTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import timber.log.Timber;

public class AddAuthorHandler extends DataHandler<Author> {

    private final DatabaseTransaction mDatabaseTransaction;
    private AuthorsRepository mAuthorRepo;
    private UserAuthorsRepository mUserAuthorRepo;

    public AddAuthorHandler(DatabaseTransaction transaction, AuthorsRepository authorRepo, UserAuthorsRepository userAuthorRepo){
        mDatabaseTransaction = transaction;
        mAuthorRepo = authorRepo;
        mUserAuthorRepo = userAuthorRepo;

    }

    @Override
    public void data(Author author) {
        if(author == null) {
            Timber.w("author is null");
            return;
        }

        // The id keys the relationship update below, so an author without one is dropped before
        // any write.
        if(author.getId() == null) {
            Timber.w("apiId is null: " + author);
            return;
        }

        // One insert per author as it arrives; the checks above guarantee a non-null author with
        // an id.
        mAuthorRepo.insertSingle(AuthorsTable.make(author));

        // Relationship data belongs to the signed-in user, so without one only the author row is
        // written.
        if(CurrentUser.signedIn()) {
            // Update relationship in relevant column
            ContentValues relationships = UserAuthorsRelationshipsTable.make(author.getId(), author.getCurrentUserData());
            // A null from make means there is no relationship row to write, so the update is
            // skipped.
            if (relationships != null) {
                mUserAuthorRepo.updateCurrentRelationshipsUser(relationships, author.getId());
            }
        }
    }
}
