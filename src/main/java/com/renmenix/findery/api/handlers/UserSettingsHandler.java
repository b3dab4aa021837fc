/*
 * Saves settings received from the API for one user, converting them to table values and updating
 * them through the authors repository.
 */
package com.renmenix.findery.api.handlers;

import com.renmenix.findery.api.data.Settings;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.primary.SettingsTable;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import org.json.JSONException;

import timber.log.Timber;

public class UserSettingsHandler extends DataHandler<Settings> {
    private final DatabaseTransaction mDatabaseTransaction;
    private final UserAuthorsRepository mRepo;

    private final long mUserId;

    public UserSettingsHandler(long userId, DatabaseTransaction transaction, UserAuthorsRepository repo) {
        this.mUserId = userId;
        this.mDatabaseTransaction = transaction;
        this.mRepo = repo;
    }

    @Override
    public void data(Settings data) {
        // With a user id of -1, nothing is written and no error is logged.
        if (-1 != this.mUserId) {
            try {
                // A JSONException raised while building the settings values is logged and the
                // update is skipped rather than passed to the caller.
                mRepo.updateUserSettings(mUserId, SettingsTable.make(data));
            } catch (JSONException e) {
                Timber.e("Exception while fetching data from json object: " + e);
            }
        }
    }
}
