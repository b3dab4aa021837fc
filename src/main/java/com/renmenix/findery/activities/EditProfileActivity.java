package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renmenix.findery.R;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ImagePickerUtils;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

import java.io.File;

/**
 * Edits the signed-in user's profile. Returns RESULT_OK with the picked avatar (if any) under
 * CONTENT_URI once the service reports the update.
 */
public class EditProfileActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String[] PROJECTION = FinderyContract.buildProjection(
            "authors_name",
            "authors_username",
            "authors_description",
            "authors_hometown",
            "authors_blog_url",
            "authors_twitter",
            "authors_image_url");

    private EditText mName, mUsername, mBio, mLocation, mWebsite, mTwitter;
    private ImageView mAvatar;
    private View mButton;
    private Uri mAvatarUri;
    private File mAvatarFile;
    private boolean mIsFilled = false;

    private static final String STATE_AVATAR_URI = "state_avatar_uri";
    private static final String STATE_AVATAR_PATH = "state_avatar_path";
    private static final String STATE_IS_FILLED = "state_is_filled";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mName = (EditText) UIUtils.findViewById(this, R.id.edit_profile_name);
        mUsername = (EditText) UIUtils.findViewById(this, R.id.edit_profile_username);
        mBio = (EditText) UIUtils.findViewById(this, R.id.edit_profile_bio);
        mLocation = (EditText) UIUtils.findViewById(this, R.id.edit_profile_location);
        mWebsite = (EditText) UIUtils.findViewById(this, R.id.edit_profile_website);
        mTwitter = (EditText) UIUtils.findViewById(this, R.id.edit_profile_twitter);
        mAvatar = (ImageView) UIUtils.findViewById(this, R.id.edit_profile_avatar);
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerUtils.showImagePickerDialog(EditProfileActivity.this);
            }
        });
        mButton = UIUtils.findViewById(this, R.id.button_edit_profile_save);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.account.USER_PROFILE_UPDATED");
        filter.addAction("com.renmenix.findery.event.account.USER_CHANGED");
        filter.addAction("com.renmenix.findery.event.USER.UPDATE.FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Fields are filled only from the first load, so later reloads keep the user's edits.
        if (savedInstanceState != null) {
            mIsFilled = savedInstanceState.getBoolean(STATE_IS_FILLED);
            mAvatarUri = savedInstanceState.getParcelable(STATE_AVATAR_URI);
            String avatarPath = savedInstanceState.getString(STATE_AVATAR_PATH);
            if (avatarPath != null) {
                mAvatarFile = new File(avatarPath);
            }
            if (mAvatarUri != null) {
                ImageUtils.loadAvatarImage(mAvatar, mAvatarUri, R.dimen.profile_avatar_size,
                        R.dimen.profile_avatar_border_width, false);
            }
        }
        getSupportLoaderManager().initLoader(2012, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_FILLED, mIsFilled);
        outState.putParcelable(STATE_AVATAR_URI, mAvatarUri);
        if (mAvatarFile != null) {
            outState.putString(STATE_AVATAR_PATH, mAvatarFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void save() {
        UserUpdate update = new UserUpdate();
        update.realName = mName.getText().toString();
        update.username = mUsername.getText().toString();
        update.bio = mBio.getText().toString();
        update.location = mLocation.getText().toString();
        update.website = mWebsite.getText().toString();
        update.twitter = mTwitter.getText().toString();
        update.avatar = mAvatarFile;
        mButton.setEnabled(false);
        new ApiServiceClient(this).updateProfile(CurrentUser.apiId(), update);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ImagePickerUtils.REQUEST_CODE_CAMERA) {
                mAvatarFile = new File(ImagePickerUtils.PHOTO_TEMP_PATH);
                mAvatarUri = Uri.fromFile(mAvatarFile);
            } else if (requestCode == ImagePickerUtils.REQUEST_CODE_FILE && data != null) {
                mAvatarUri = data.getData();
                mAvatarFile = new File(ImagePickerUtils.getRealPathFromURI(this, mAvatarUri));
            }
            ImageUtils.loadAvatarImage(mAvatar, mAvatarUri, R.dimen.profile_avatar_size,
                    R.dimen.profile_avatar_border_width, false);
        }
    }

    @Override
    protected void onConnectionError(int code) {
        mButton.setEnabled(true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmenix.findery.event.USER.UPDATE.FAILED".equals(action)) {
                mButton.setEnabled(true);
                Interactions.displayAlertDialog(EditProfileActivity.this, "EditProfile",
                        getString(R.string.dialog_title_uh_oh),
                        TextUtils.join("\n", intent.getStringArrayListExtra("com.renmenix.findery.extra.general.ERRORS")),
                        getString(R.string.button_ok));
            } else if (!mButton.isEnabled()) {
                // A username change ends with USER_CHANGED, any other change with USER_PROFILE_UPDATED.
                EditProfileActivity.this.setResult(RESULT_OK, new Intent().putExtra("com.renmenix.findery.activities.extras.CONTENT_URI", mAvatarUri));
                finish();
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, UserContract.instance().authorUri(CurrentUser.apiId()), PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            AuthorCursor author = AuthorCursor.getInstance();
            if (!mIsFilled) {
                mIsFilled = true;
                mName.setText(author.getName(cursor));
                mUsername.setText(author.getUserName(cursor));
                mBio.setText(author.getRawDescription(cursor));
                mLocation.setText(author.getHomeTown(cursor));
                mWebsite.setText(author.getBlogURL(cursor));
                mTwitter.setText(author.getTwitter(cursor));
            }
            if (mAvatarUri == null) {
                ImageUtils.loadAvatarImage(mAvatar, author.getAvatarUri(cursor), R.dimen.profile_avatar_size,
                        R.dimen.profile_avatar_border_width, false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
