package com.renmenix.findery.service;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.data.Comment;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.GreyKnoteImage;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.DatabaseTransaction;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.CommentsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.NotesRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.data.repositories.UserCommentsRepository;
import com.renmenix.findery.data.repositories.UserNotemapsRepository;
import com.renmenix.findery.data.repositories.UserNotesRepository;
import com.renmenix.findery.utils.ExifUtils;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import timber.log.Timber;

public class ApiService extends Service
{
    private interface IRequest
    {
        void execute(FinderyApiClient client, long apiId, Bundle params);
    }

    /**
     * Runs each request type with a shared FinderyApiClient and the repositories. The success
     * callbacks update local storage only after the server returns the expected status.
     */
    private class ClientHandler extends Handler
    {

        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);

        private DatabaseTransaction mDatabaseTransaction;
        private AuthorsRepository mAuthorsRepo;
        private CommentsRepository mCommentsRepo;
        private NotemapsRepository mNotemapsRepo;
        private NotesRepository mNotesRepo;

        private UserAuthorsRepository mUserAuthorsRepo;
        private UserCommentsRepository mUserCommentsRepo;
        private UserNotemapsRepository mUserNotemapsRepo;
        private UserNotesRepository mUserNotesRepo;


        /**
         * Pulls the optional "request_id" UUID out of params before dispatching. The id is null
         * when params is null or has no such key, and subclasses must accept a null id.
         */
        private abstract class RepeatableRequest implements IRequest
        {
            public void execute(FinderyApiClient client, long userApiId, Bundle params)
            {
                UUID bundleId = null;

                if ( params != null && params.containsKey("request_id") )
                { bundleId = (UUID) params.getSerializable("request_id"); }

                execute(client, bundleId, userApiId, params);
            }

            protected abstract void execute(FinderyApiClient client, UUID bundleId, long userApiId, Bundle params);
        }

        /**
         * Reads the location parcelable from params. Unlike RepeatableRequest, this dereferences
         * params directly, so callers must always supply a bundle here.
         */
        private abstract class LocationRequest extends RepeatableRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, long userApiId, Bundle params)
            {
                LatLng location =
                        params.getParcelable("com.renmenix.findery.extras.API.general.LOCATION");

                execute(client, bundleId, location);
            }

            protected abstract void execute(FinderyApiClient client, UUID bundleId, LatLng location);
        }

        private class CreateNewComment extends CreateComment
        {
            public CreateNewComment(long api_id)
            { super(api_id); }

            /**
             * The parent stores the comment first, then the note's comment count is bumped by one.
             * This runs once per comment delivered to data().
             */
            public void data(Comment comment)
            {
                super.data(comment);
                mNotesRepo.incCommentCount(mNoteId);
            }
        }

        private class AddNotesAll extends AddNotes
        {
            public AddNotesAll(UUID requestId)
            { super(requestId); }

            public void finish()
            {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));
                // Notes and their authors are written together, before the base class finishes.
                mNotesRepo.insertMany(mNotes, mAuthors);
                super.finish();
            }
        }

        private class AddLocationNotes extends AddNotes
        {
            public AddLocationNotes(UUID requestId)
            { super(requestId); }

            /**
             * The stored location notes are cleared at reset time, so results from an earlier
             * location never mix with the new ones.
             */
            protected void reset()
            {
                super.reset();
                mNotesRepo.clearLocation();
            }

            public void finish()
            {
                mNotesRepo.insertManyLocationNotes(mNotes, mAuthors);
                super.finish();
            }
        }

        private class AddNotesNearby extends AddNotes
        {
            public AddNotesNearby(UUID requestId)
            { super(requestId); }

            /**
             * Same pattern as AddLocationNotes: old nearby notes are removed when a new result set
             * starts.
             */
            protected void reset()
            {
                super.reset();
                mNotesRepo.clearNearby();
            }

            public void finish()
            {
                Timber.d(String.format("finished (notes=%s; authors=%s)", mNotes.size(), mAuthors.size()));

                // An empty result is still inserted, which leaves the nearby set empty, and it is
                // also tracked as a discovery event.
                if ( mNotes.isEmpty() )
                { Tracking.categoryEvent("no-notes-near-location", "discovery"); }

                mNotesRepo.insertManyNearby(mNotes, mAuthors);
                super.finish();
            }
        }


        /** requests **/

        private class NoteAll extends RepeatableRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, long userApiId, Bundle params)
            {
                // A missing bundle or order key falls back to sort order 0.
                int sortBy = 0;

                if ( params != null )
                { sortBy = params.getInt("com.renmenix.findery.extras.API.all.ORDER", 0); }

                client.getAllNotes(sortBy, new AddNotesAll(bundleId));
            }
        }

        private class NoteNearby extends LocationRequest
        {
            /**
             * A missing location empties the nearby notes instead of making a request.
             */
            public void execute(FinderyApiClient client, UUID bundleId, LatLng location)
            {
                if ( location == null )
                { mNotesRepo.clearNearby(); }

                else
                { mClient.getLocationNotes(location, new AddNotesNearby(bundleId)); }
            }
        }

        private class NoteLocation extends LocationRequest
        {
            public void execute(FinderyApiClient client, UUID bundleId, LatLng location)
            {
                // The location is passed on even when it is null; there is no null check here.
                client.getLocationNotes(location, new AddLocationNotes(bundleId));
            }
        }

        private class PostCommentFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long noteApiId = params.getLong("notes_id"),
                        finalCommentApiId = params.getLong("comments_id");

                client.postCommentFavorite(noteApiId, finalCommentApiId, new DataHandler<Data>()
                {
                    // The tracking events run for any status that reaches start. Local state
                    // changes only on 201 Created.
                    public void start(int status, int total)
                    {
                        Tracking.objectCategoryEvent("favorite", "comment", finalCommentApiId);
                        Adjust.trackEvent(new AdjustEvent("f2nvim"));

                        if ( status == 201 )
                        {
                            // The comment is fetched again so its favorite details come from the
                            // server. Meanwhile the local favorite row and the user relationship
                            // are written in one transaction.
                            mClient.getComment(noteApiId, finalCommentApiId, new AddComment(noteApiId));

                            // Both writes share one transaction, so the comment favorite and the
                            // user-relationship flag change together.
                            mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                                @Override
                                public Void apply(DatabaseTransaction transaction) {
                                    mCommentsRepo.insertFavoriteComment(transaction, CurrentUser.apiId(), finalCommentApiId);
                                    mUserCommentsRepo.updateFavoriteRelationshipsUser(transaction, true, finalCommentApiId);
                                    return null;
                                }
                            });
                        }
                    }

                    public void onFailure(int status, Collection<String> messages)
                    {
                        super.onFailure(status, messages);
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_comment_favorite)));
                    }
                });
            }
        }

        private class DeleteCommentFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long noteApiId = params.getLong("notes_id"),
                        finalCommentApiId = params.getLong("comments_id"),
                        authorId = CurrentUser.apiId();

                client.deleteCommentFavorite(noteApiId, finalCommentApiId, authorId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                // Unfavoriting is treated as done only on 200. The author id was
                                // captured at request time, so the local row removed matches the
                                // one sent to the server.
                                if ( status == 200 )
                                {
                                    mClient.getComment(noteApiId, finalCommentApiId, new AddComment(noteApiId));

                                    mDatabaseTransaction.execute(new Function<DatabaseTransaction, Void>() {
                                        @Override
                                        public Void apply(DatabaseTransaction transaction) {
                                            mCommentsRepo.deleteFavoriteComment(transaction, authorId, finalCommentApiId);
                                            mUserCommentsRepo.updateFavoriteRelationshipsUser(transaction, false, finalCommentApiId);
                                            return null;
                                        }
                                    });
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_comment_unfavorite)));
                            }
                        }
                );
            }
        }

        private class PostNoteFoundStatus implements IRequest
        {
            /**
             * Here the apiId argument itself is the note id, not a value read from params.
             */
            public void execute(FinderyApiClient client, long noteApiId, Bundle params)
            {
                final long finalNoteApiId = noteApiId;
                boolean found = params.getBoolean("com.renmenix.findery.extras.API.NOTE_FOUND.STATUS");

                client.postNoteFoundStatus(finalNoteApiId, found,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                // On 200 the current user's finder link for the note is removed
                                // and the found flag is cleared. This happens whatever found value
                                // was sent.
                                if ( status == 200 )
                                {
                                    mNotesRepo.deleteFinderNote(CurrentUser.apiId(), finalNoteApiId);
                                    mUserNotesRepo.updateFoundRelationshipsUser(false, finalNoteApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_note_unfind)));
                            }
                        }
                );
            }
        }

        private class DeleteNoteFavorite implements IRequest
        {
            public void execute(FinderyApiClient client, long apiId, Bundle params)
            {
                final long authorId = CurrentUser.apiId(),
                        finalNoteApiId = params.getLong("notes_id");

                client.deleteNoteFavorite(finalNoteApiId, authorId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                // The note is re-fetched from the server, the local favorite rows
                                // are dropped, and then a sync is requested so other cached views
                                // catch up.
                                if ( status == 200 )
                                {
                                    mClient.getNote(finalNoteApiId, new AddNote());
                                    mNotesRepo.deleteFavoriteNote(authorId, finalNoteApiId);
                                    mUserNotesRepo.deleteFavoriteNote(authorId, finalNoteApiId);
                                    mUserNotesRepo.updateFavoriteRelationshipsUser(false, finalNoteApiId);
                                    CurrentUser.requestImmediateSync(1);
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_note_favorite)));
                            }
                        }
                );
            }
        }

        private class PostNote implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                Tracking.categoryEvent("create", "note");
                Adjust.trackEvent(new AdjustEvent("syn9gz"));
                // The optional image is passed as a File under this key. A null value means the
                // note has no image.
                final File file = (File) params.getSerializable("notes_image_url");
                if (file != null) {
                    Timber.d(String.format("posting note image (name=%s)", file.getName()));
                    File fileToUpload = null;
                    // Only files over 300000 bytes are downsampled. Smaller files, or a failed
                    // resize, upload the original file unchanged.
                    if (file.length() > 300000L) {
                        fileToUpload = resizeImage(file.getAbsolutePath());
                    }
                    if (fileToUpload == null) {
                        fileToUpload = file;
                    }
                    client.postNoteImage(fileToUpload,
                            new DataHandler<GreyKnoteImage>() {
                                @Override
                                public void data(GreyKnoteImage data) {
                                    // The upload has succeeded, so the temporary resized copy is
                                    // no longer needed. It is deleted if it exists; when no resize
                                    // happened, it usually won't exist.
                                    File fileTemp = new File(getExternalFilesDir(null), "temp.JPG");
                                    if (fileTemp.exists())
                                        fileTemp.delete();

                                    String token = data.getToken();
                                    // The same key that held the local File now holds the server
                                    // image token. postNote reads the token from params, not the
                                    // file.
                                    params.putString("notes_image_url", token);
                                    client.postNote(params, new CreateNote() {
                                        @Override
                                        public void data(Note note) {
                                            super.data(note);
                                            // The local cache is filled from the original file,
                                            // not the resized copy, so the full-quality image is
                                            // stored under the note's image.
                                            ImageUtils.cacheNoteImage(ApiService.this,
                                                    note.getImage(),
                                                    file);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int status, Collection<String> messages) {
                                    super.onFailure(status, messages);
                                    // A connection error is broadcast only for statuses of zero or
                                    // below. Server responses with a real HTTP status produce no
                                    // broadcast here.
                                    if (status <= 0)
                                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                                getString(R.string.no_connectivity_dialog_message_note_post)));
                                }
                            }
                    );
                } else {
                    // Notes without an image skip the upload step and are posted directly.
                    client.postNote(params, new CreateNote());
                }

            }

            /**
             * Writes a downsampled JPEG copy to a fixed temp file and returns that file. It
             * returns null when writing fails, and the caller then uploads the original file
             * instead.
             */
            private File resizeImage(String imagePath) {
                File f = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the image bounds into options, without allocating
                // pixels. calculateInSampleSize needs outWidth and outHeight before the real
                // decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                options.inSampleSize = calculateInSampleSize(options);
                // This must be reset, or the second decode would also return no bitmap.
                options.inJustDecodeBounds = false;
                Bitmap resizedBitmap = BitmapFactory.decodeFile(imagePath, options);

                // Every resize reuses the same file name, so an older copy is removed before
                // writing.
                File fileTemp = new File(getExternalFilesDir(null), "temp.JPG");
                if (fileTemp.exists())
                    fileTemp.delete();

                FileOutputStream fOut;
                try {
                    fOut = new FileOutputStream(fileTemp);
                    // Quality 70 of 100 keeps the upload small. EXIF data is copied from the
                    // source afterwards because compress writes none of it.
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                    ExifUtils.copyExifData(new File(imagePath), fileTemp, null);
                    fOut.flush();
                    fOut.close();
                    resizedBitmap.recycle();
                    f = fileTemp;
                } catch (FileNotFoundException e) {
                    Timber.e("Error in resizing image", e);
                } catch (IOException e) {
                    Timber.e("Error in resizing image", e);
                }
                return f;
            }

            public int calculateInSampleSize(BitmapFactory.Options options) {
                int inSampleSize = 1;
                int reqWidth = 1024;
                int reqHeight = 1024;

                // Raw height and width of image
                final int height = options.outHeight;
                final int width = options.outWidth;

                // Images that fit within 1024x1024 on both sides are decoded at full size.
                if (height > reqHeight || width > reqWidth) {

                    // Calculate ratios of height and width to requested height and width
                    final int halfHeight = height / 2;
                    final int halfWidth = width / 2;

                    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                    // height and width larger than the requested height and width.
                    while ((halfHeight / inSampleSize) > reqHeight
                            && (halfWidth / inSampleSize) > reqWidth) {
                        inSampleSize *= 2;
                    }
                }

                return inSampleSize;
            }
        }

        private class PostInvite implements IRequest {

            @Override
            public void execute(FinderyApiClient client, long userApiId, Bundle params) {

                final String email = params.getString("com.renmenix.findery.extras.API.invite.EMAIL"),
                        message = params.getString("com.renmenix.findery.extras.API.invite.MESSAGE");

                client.postInvite(email, message, new DataHandler() {

                    @Override
                    public void start(int status, int messageCount) {
                        // 201 is the only success status that shows the toast. Other successes
                        // stay silent.
                        if ( status == 201 ) {
                            ToastUtils.showGravitedToast(ApiService.this,
                                    R.string.toast_invite_sent,
                                    Toast.LENGTH_LONG,
                                    Gravity.CENTER);
                        }
                    }

                    @Override
                    public void onFailure(int status, Collection errors) {
                        // 422 is the only failure reported to the user, as "already sent". This
                        // handler does not call super, so other failures go unreported.
                        if ( status == 422 ) {
                            ToastUtils.showGravitedToast(ApiService.this,
                                    getString(R.string.toast_invite_already_sent, email),
                                    Toast.LENGTH_LONG,
                                    Gravity.CENTER);
                        }
                    }
                });
            }
        }

        private class PostComment implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                Tracking.categoryEvent("create", "comment");
                Adjust.trackEvent(new AdjustEvent("p2pr6d"));
                long noteApiId = params.getLong("notes_id");
                // The note id is passed to the handler so it can bump that note's comment count
                // once the comment arrives.
                client.postComment(params, new CreateNewComment(noteApiId));
            }
        }

        private class PostNotemapFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                // For notemap follow requests, api_id is the notemap id.
                final long notemapApiId = api_id;
                client.postNotemapFollower(api_id,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                Tracking.objectCategoryEvent("follow", "notemap", notemapApiId);
                                Adjust.trackEvent(new AdjustEvent("bghyvm"));
                                // Following is recorded locally only on 201: the state flag and
                                // the followed association are updated together.
                                if (status == 201)
                                {
                                    mUserNotemapsRepo.updateFollowingStateUser(true, notemapApiId);
                                    mUserNotemapsRepo.insertSingleFollowedAssociation(CurrentUser.apiId(), notemapApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_follow)));
                            }
                        }
                );
            }
        }

        private class DeleteNotemapFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long notemapApiId = api_id;

                client.deleteNotemapFollower(api_id, CurrentUser.apiId(),
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                // The local follow state is undone only on 200, and then a sync is
                                // requested.
                                if (status == 200)
                                {
                                    mUserNotemapsRepo.updateFollowingStateUser(false, notemapApiId);
                                    mUserNotemapsRepo.deleteFollowedAssociation(CurrentUser.apiId(), notemapApiId);
                                    CurrentUser.requestImmediateSync(1);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_unfollow)));
                            }
                        }
                );
            }
        }

        private class PostAuthorFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;
                client.postAuthorFollower(authorApiId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                Tracking.objectCategoryEvent("follow", "user", authorApiId);
                                Adjust.trackEvent(new AdjustEvent("ydq9k0"));
                                // After a new follow, the followed author's id is sent along with
                                // the sync request, and the local following flag is set.
                                if (status == 201)
                                {
                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", authorApiId);
                                    CurrentUser.requestImmediateSync(11, syncParams);

                                    long currentUserId = CurrentUser.apiId();
                                    mAuthorsRepo.updateFollowingForAuthor(currentUserId, authorApiId, true);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_user_follow)));
                            }
                        }
                );
            }
        }

        private class PostAuthorBlocker implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;
                client.postBlocker(authorApiId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 201)
                                {
                                    mUserAuthorsRepo.updateBlockingStateUser(true, authorApiId);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_block)));
                            }
                        }
                );
            }
        }

        private class DeleteAuthorFollower implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = api_id;

                // The id of the associated user to remove is read from params, apart from the
                // author id.
                long deleteUserId = params.getLong("com.renmenix.findery.bundle.arg.delete.associated");
                client.deleteAuthorFollower(authorApiId, deleteUserId,
                        new DataHandler<Data>()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 200)
                                {
                                    long currentUserId = CurrentUser.apiId();
                                    // The local flag is updated before the sync request that
                                    // carries the author id.
                                    mAuthorsRepo.updateFollowingForAuthor(currentUserId, authorApiId, false);

                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", authorApiId);
                                    CurrentUser.requestImmediateSync(12, syncParams);
                                }
                            }

                            public void onFailure(int status, Collection<String> messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_user_unfollow)));
                            }
                        }
                );
            }
        }

        private class DeleteAuthorBlocker implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                // The unblock call sends both ids, but the local blocking state is updated using
                // deleteUserId.
                final long deleteUserId = params.getLong("com.renmenix.findery.bundle.arg.delete.associated");

                client.deleteBlocker(api_id, deleteUserId,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                if ( status == 200 )
                                { mUserAuthorsRepo.updateBlockingStateUser(false, deleteUserId); }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_unblock)));
                            }
                        }
                );
            }
        }

        private class DeleteNotemap implements IRequest
        {
            @Override
            public void execute(FinderyApiClient client, long api_id, Bundle params)
            {
                final long authorApiId = CurrentUser.apiId();
                // The notemap id comes from params, not from api_id.
                final long notemapApiid = params.getLong("com.renmenix.findery.bundle.arg.delete");

                client.deleteNotemap(notemapApiid,
                        new DataHandler()
                        {
                            public void start(int status, int total)
                            {
                                if (status == 200 )
                                {
                                    // The local notemap is removed only after the server confirms
                                    // with 200. A sync request carrying that notemap's id follows.
                                    mNotemapsRepo.delete(authorApiId, notemapApiid);
                                    final Bundle syncParams = new Bundle();
                                    syncParams.putLong("com.renmenix.findery.extras.API.general.API_ID", notemapApiid);
                                    CurrentUser.requestImmediateSync(10, syncParams);
                                }
                            }

                            public void onFailure(int status, Collection messages)
                            {
                                super.onFailure(status, messages);
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                        getString(R.string.no_connectivity_dialog_message_notemap_delete)));
                            }
                        }
                );
            }
        }
    }
}
