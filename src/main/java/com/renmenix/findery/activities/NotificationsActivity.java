package com.renmenix.findery.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renmenix.findery.R;
import com.renmenix.findery.api.PrefsUpdate;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.SettingsCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.UIUtils;

/**
 * Email and push notification choices. Each box mirrors a preference key read by PrefsUpdate; a
 * change is stored and sent to the API at once. Initial values come from the user's settings.
 */
public class NotificationsActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {

    private static final String[] KEYS = {
            "email_leaves", "email_mentions", "email_comments", "email_follows", "email_favorites",
            "phone_leaves", "phone_mentions", "phone_comments", "phone_follows", "phone_favorites"
    };

    private static final int[] IDS = {
            R.id.checkbox_email_leaves, R.id.checkbox_email_mentions, R.id.checkbox_email_comments,
            R.id.checkbox_email_follows, R.id.checkbox_email_favorites,
            R.id.checkbox_phone_leaves, R.id.checkbox_phone_mentions, R.id.checkbox_phone_comments,
            R.id.checkbox_phone_follows, R.id.checkbox_phone_favorites
    };

    private final CheckBox[] mBoxes = new CheckBox[IDS.length];
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < IDS.length; i++) {
            mBoxes[i] = (CheckBox) UIUtils.findViewById(this, IDS[i]);
            // Same default as PrefsUpdate.make.
            mBoxes[i].setChecked(mPrefs.getBoolean(KEYS[i], true));
            mBoxes[i].setTag(KEYS[i]);
            mBoxes[i].setOnCheckedChangeListener(this);
        }
        getSupportLoaderManager().initLoader(2041, null, this);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean isChecked) {
        mPrefs.edit().putBoolean((String) box.getTag(), isChecked).apply();
        new ApiServiceClient(this).updatePrefs(PrefsUpdate.make(mPrefs));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, UserContract.instance().settingsUserUri(),
                FinderyContract.buildProjection(
                        "settings_email_leaves", "settings_email_mentions", "settings_email_comments",
                        "settings_email_follows", "settings_email_favorites",
                        "settings_phone_leaves", "settings_phone_mentions", "settings_phone_comments",
                        "settings_phone_follows", "settings_phone_favorites"),
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            SettingsCursor s = SettingsCursor.getInstance();
            boolean[] values = {
                    s.getEmailLeaves(cursor), s.getEmailMentions(cursor), s.getEmailComments(cursor),
                    s.getEmailFollows(cursor), s.getEmailFavorites(cursor),
                    s.getPhoneLeaves(cursor), s.getPhoneMentions(cursor), s.getPhoneComments(cursor),
                    s.getPhoneFollows(cursor), s.getPhoneFavorites(cursor)
            };
            SharedPreferences.Editor editor = mPrefs.edit();
            for (int i = 0; i < IDS.length; i++) {
                editor.putBoolean(KEYS[i], values[i]);
                // The listener is taken off so that showing stored values sends no update.
                mBoxes[i].setOnCheckedChangeListener(null);
                mBoxes[i].setChecked(values[i]);
                mBoxes[i].setOnCheckedChangeListener(this);
            }
            editor.apply();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
