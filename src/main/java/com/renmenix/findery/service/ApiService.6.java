package com.renmenix.findery.service;

import android.accounts.Account;
import android.app.Service;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.api.FinderyApiClient;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.api.data.Authentication;
import com.renmenix.findery.api.data.Author;
import com.renmenix.findery.api.data.AvatarReference;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Note;
import com.renmenix.findery.api.data.Notemap;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.authentication.AccountManagement;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.data.primary.AuthenticationTable;
import com.renmenix.findery.data.primary.AuthorsTable;
import com.renmenix.findery.data.primary.NotemapsTable;
import com.renmenix.findery.data.repositories.AuthorsRepository;
import com.renmenix.findery.data.repositories.NotemapsRepository;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.utils.ImageUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

public class ApiService extends Service {
    /**
     * Static request tables keyed by type or category are shared by every instance of the service;
     * a lookup that finds nothing just logs a warning.
     */
    private static final Map<Integer, IRequest> POSTS = Maps.newHashMap();
    private static final Map<Integer, IRequest> DELETES = Maps.newHashMap();
    private static final Map<Integer, ClientHandler.RepeatableRequest> NEWS = Maps.newHashMap();
    private static final Map<Integer, IRequest> SEARCH = Maps.newHashMap();

    private interface IRequest {
        /**
         * Executes a request to the API.
         *
         * @param client           An instance of a {@link com.renmenix.findery.api.FinderyApiClient} to be used for
         *                         the request.
         * @param id               The API id of the entity the request refers to.
         * @param extras           Additional request arguments.
         */
        public void execute(FinderyApiClient client, long id, Bundle extras);
    }

    /**
     * Requests are run on this handler, and the in-progress flag and the callbacks are only used
     * here, so they rely on running on its single looper thread.
     */
    private class ClientHandler extends Handler {

        private AuthorsRepository mAuthorsRepo;

        private NotemapsRepository mNotemapsRepo;

        private UserAuthorsRepository mUserAuthorsRepo;

        /**
         * Prevents duplicate or overlapping requests for a single user's profile
         */
        private boolean mUpdateProfileInProgress = false;

        /**
         * A single client is created per handler, so every request made through this handler
         * shares it.
         */
        private FinderyApiClient mClient = new FinderyApiClient(ApiService.this);

        /**
         * Notemap creation works like AddNotemap but also shows a connectivity message when it
         * fails.
         */
        private class CreateNotemap extends AddNotemap {
            @Override
            public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                super.onFailure(retryLaterSeconds, errors);
                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                    getString(R.string.no_connectivity_dialog_message_notemap_post)));
            }
        }

        /**
         * Responsible for checking with the API to see if the user is a registered user for the
         * supplied Facebook credentials. If the user is registered and the mode is 0, the user is
         * authenticated using the supplied Facebook ID and token; otherwise the result of the
         * check is broadcast.
         *
         * @param args Expected keys are facebook_id, email, facebook_token and mode.
         */
        private void handleCheckFacebook(Bundle args) {
            final String id = args.getString("facebook_id");
            final String email = args.getString("email");
            final String token = args.getString("facebook_token");
            final int mode = args.getInt("mode");
            mClient.checkFacebook(id, email, token, new DataHandler<Author>() {
                @Override
                public void data(Author data) {
                    Timber.d("Auth Facebook success: " + email);
                    // Mode 0 goes straight on to sign-in with the same arguments; any other mode
                    // only reports that the account exists, together with its username.
                    if (mode == 0) {
                        handleAuthFacebook(args);
                    } else {
                        broadcastCheckFacebookSuccess(id, email, token, mode, data.getUserName());
                    }
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        // The value 404 here is the server status for an unknown user rather than
                        // a delay, and it gets its own broadcast so the caller can offer sign-up;
                        // any other positive value is reported as a generic check failure.
                        if (retryLaterSeconds == 404) {
                            broadcastCheckFacebookNoSuchUser();
                        } else {
                            broadcastCheckFacebookFailed(errors);
                        }
                        for (String error : errors) {
                            Timber.e(error);
                        }
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for authenticating the current device user using the Facebook ID and token
         *
         * @param args Expected keys are facebook_id, email and facebook_token.
         */
        private void handleAuthFacebook(Bundle args) {
            final String id = args.getString("facebook_id");
            final String email = args.getString("email");
            final String token = args.getString("facebook_token");
            mClient.authFacebook(id, email, token, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    Author a = data.getUser();
                    // The author row is stored before the current user is switched, so the user
                    // record refers to an author that already exists.
                    mAuthorsRepo.insertSingle(AuthorsTable.make(a));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data),
                        AuthorsTable.make(a));
                    Timber.d("User signed in: " + a.getUserName());
                    broadcastUserChanged(a.getId(),
                        AccountManagement.lookupOrCreateAccount(ApiService.this, a.getUserName(), null));
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for checking with the API to see if the user is a registered user for the
         * supplied Google credentials. If the user is registered and the mode is 0, the user is
         * authenticated using the supplied Google ID and token; otherwise the result of the
         * check is broadcast.
         *
         * @param args Expected keys are google_id, email, google_token and mode.
         */
        private void handleCheckGoogle(Bundle args) {
            final String id = args.getString("google_id");
            final String email = args.getString("email");
            final String token = args.getString("google_token");
            final int mode = args.getInt("mode");
            mClient.checkGoogle(id, email, token, new DataHandler<Author>() {
                @Override
                public void data(Author data) {
                    Timber.d("Auth google success: " + email);
                    // Mode 0 goes straight on to sign-in with the same arguments; any other mode
                    // only reports that the account exists, together with its username.
                    if (mode == 0) {
                        handleAuthGoogle(args);
                    } else {
                        broadcastCheckGoogleSuccess(id, email, token, mode, data.getUserName());
                    }
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        // The value 404 here is the server status for an unknown user; any other
                        // positive value is reported as a generic check failure.
                        if (retryLaterSeconds == 404) {
                            broadcastCheckGoogleNoSuchUser();
                        } else {
                            broadcastCheckGoogleFailed(errors);
                        }
                        for (String error : errors) {
                            Timber.e(error);
                        }
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        /**
         * Responsible for authenticating the current device user using the Google ID and token
         *
         * @param args Expected keys are google_id, email and google_token.
         */
        private void handleAuthGoogle(Bundle args) {
            final String id = args.getString("google_id");
            final String email = args.getString("email");
            final String token = args.getString("google_token");
            mClient.authGoogle(id, email, token, new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    Author a = data.getUser();
                    // The author row is stored before the current user is switched, so the user
                    // record refers to an author that already exists.
                    mAuthorsRepo.insertSingle(AuthorsTable.make(a));
                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(AuthenticationTable.make(data),
                        AuthorsTable.make(a));
                    Timber.d("User signed in: " + a.getUserName());
                    broadcastUserChanged(a.getId(),
                        AccountManagement.lookupOrCreateAccount(ApiService.this, a.getUserName(), null));
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignInFailed();
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_in)));
                    }
                }
            });
        }

        private void handlePostAssociated(Bundle args) {
            // The request is chosen by the pair type and subtype; an unknown pair is only logged
            // and never reaches the server.
            IRequest req = lookupPostAssociatedRequest(args.getInt("type"), args.getInt("subtype"));
            if (req != null) {
                req.execute(mClient, args.getLong("api_id"), args.getBundle("extras"));
            } else {
                Timber.w(String.format("No handler for post (type=%s; subtype=%s", args.getInt("type"),
                    args.getInt("subtype")));
            }
        }

        private void handleDeleteAssociated(Bundle args) {
            IRequest req = lookupDeleteAssociatedRequest(args.getInt("type"), args.getInt("subtype"));
            if (req != null) {
                req.execute(mClient, args.getLong("api_id"), args.getBundle("extras"));
            } else {
                Timber.w(String.format("No handler for delete (type=%s; subtype=%s", args.getInt("type"),
                    args.getInt("subtype")));
            }
        }

        private void handleDelete(Bundle args) {
            // Requests are looked up by the type in the bundle; an unregistered type is only
            // logged.
            if (!handleRequestFromCollection(DELETES, args)) {
                Timber.w(String.format("no IRequest for DELETES (type=%s)", args.getInt("type")));
            }
        }

        private void handlePost(Bundle args) {
            if (!handleRequestFromCollection(POSTS, args)) {
                Timber.w(String.format("no IRequest for POSTS (type=%s)", args.getInt("type")));
            }
        }

        /**
         * Requests a password reset for the supplied email and broadcasts whether it succeeded.
         *
         * @param args Expected key is email.
         */
        private void handlePasswordReset(Bundle args) {
            String email = args.getString("email", null);
            // With no email in the bundle no request is made and nothing is broadcast, so the
            // caller gets no reply.
            if (email != null) {
                mClient.resetPassword(email, new DataHandler<Data>() {
                    @Override
                    public void dataMissing() {
                        super.dataMissing();
                        broadcastPasswordReset(true);
                    }

                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        super.onFailure(retryLaterSeconds, errors);
                        broadcastPasswordReset(false);
                    }
                });
            }
        }

        /**
         * Responsible for creating a new user. A temporary authentication is obtained first and
         * used to create the user. If successful, the user is signed in with the new credentials.
         *
         * @param args Expected keys are signup_from_launch and user_profile_data.
         */
        private void handleSignUp(Bundle args) {
            final boolean isFromLaunch = args.getBoolean("signup_from_launch");
            final UserUpdate userData = (UserUpdate) args.getSerializable("user_profile_data");
            // A temporary token is needed because no user exists yet to authenticate creating the
            // account.
            mClient.authenticateTemporary(new DataHandler<Authentication>() {
                @Override
                public void data(Authentication data) {
                    String token = data.getToken();
                    mClient.createUser(userData, token, new DataHandler<Author>() {
                        @Override
                        public void data(Author data) {
                            // The sign-up source is decided in order: Facebook ID first, then
                            // Google ID, then email, so if both IDs are set, Facebook wins.
                            if (!TextUtils.isEmpty(userData.facebookId)) {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("facebook_signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_1"));
                                } else {
                                    Tracking.categoryEvent("facebook_signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_2"));
                                }
                            } else if (!TextUtils.isEmpty(userData.googleId)) {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("google_signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_3"));
                                } else {
                                    Tracking.categoryEvent("google_signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_4"));
                                }
                            } else {
                                if (isFromLaunch) {
                                    Tracking.categoryEvent("signup_end", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_5"));
                                } else {
                                    Tracking.categoryEvent("signup", "user");
                                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_6"));
                                }
                            }
                            Bundle args = new Bundle();
                            args.putString("user", userData.username);
                            args.putString("password", userData.newPassword);
                            // Only the avatar is carried over to sign-in, so the picture can be
                            // uploaded once a real session exists; the other profile fields were
                            // already sent with createUser.
                            if (userData.avatar != null) {
                                UserUpdate avatarUpdate = new UserUpdate();
                                avatarUpdate.avatar = userData.avatar;
                                args.putSerializable("user_profile_data", avatarUpdate);
                            }
                            handleSignIn(args);
                        }

                        @Override
                        public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                            super.onFailure(retryLaterSeconds, errors);
                            // Only a 400 response counts as a validation failure that shows the
                            // server errors; any other failure, including other server errors, is
                            // reported as a connectivity problem.
                            if (retryLaterSeconds == 400) {
                                broadcastUserSignUpFailed(errors);
                            } else {
                                broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                    getString(R.string.no_connectivity_dialog_message_signing_up)));
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    // A positive value means the server answered, so its errors are shown;
                    // otherwise it is treated as a connectivity problem.
                    if (retryLaterSeconds > 0) {
                        broadcastUserSignUpFailed(errors);
                    } else {
                        broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                            getString(R.string.no_connectivity_dialog_message_signing_up)));
                    }
                }
            });
        }

        /**
         * Responsible for updating the current user's profile. A password or username change signs
         * the user out and back in with the new credentials; other changes are stored and broadcast.
         * A new avatar, if supplied, is uploaded separately.
         *
         * @param args Expected keys are api_id and user_profile_data.
         */
        private void handleUpdateProfile(Bundle args) {
            long id = args.getLong("api_id");
            final UserUpdate userData = (UserUpdate) args.getSerializable("user_profile_data");
            // Only one profile update may be in flight; every callback path that ends the request
            // must reset this flag, or all later updates are silently dropped with only a debug
            // log.
            if (!mUpdateProfileInProgress) {
                mUpdateProfileInProgress = true;
                mClient.updateProfile(id, userData, new DataHandler<Author>() {
                    @Override
                    public void dataMissing() {
                        // A response with no body still ends the request, so the guard is released
                        // here without broadcasting anything.
                        mUpdateProfileInProgress = false;
                    }

                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        mUpdateProfileInProgress = false;
                        if (retryLaterSeconds > 0) {
                            broadcastUserChangeFailed(errors);
                        } else {
                            broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_profile_update)));
                        }
                    }

                    @Override
                    public void data(Author data) {
                        // Is this request a response to the user changing their password?
                        if (TextUtils.isEmpty(userData.currentPassword)
                            || TextUtils.isEmpty(userData.newPassword)) {
                            // No. Did the user change the username?
                            if (TextUtils.equals(CurrentUser.username(), data.getUserName().toLowerCase())) {
                                // No. Did the user change the email?
                                if (TextUtils.isEmpty(userData.email)) {
                                    // No. Store the updated user and report the profile update.
                                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(null, AuthorsTable.make(data));
                                    mAuthorsRepo.insertSingle(AuthorsTable.make(data));
                                    broadcastUserProfileUpdated();
                                    mUpdateProfileInProgress = false;
                                } else {
                                    // Yes. Store the updated user and report the email change.
                                    mUserAuthorsRepo.updateCurrentAuthenticatedUser(null, AuthorsTable.make(data));
                                    mAuthorsRepo.insertSingle(AuthorsTable.make(data));
                                    broadcastUserEmailChanged();
                                    mUpdateProfileInProgress = false;
                                }
                            } else {
                                // Yes. Sign out, remove the account of the old username and sign
                                // in again under the new username.
                                broadcastUserChangeStarted();
                                final String oldUsername = CurrentUser.username();
                                Timber.d("User changes username " + oldUsername + " to " + data.getUserName());
                                final Bundle args = new Bundle();
                                args.putString("user", data.getUserName());
                                // The stored password is reused because a username change does not
                                // change the password.
                                args.putString("password", CurrentUser.password());
                                // Order matters: sign out first, then remove the old account, and
                                // only then sign in under the new name, so the old username's
                                // account is gone before the new one is looked up or created.
                                handleSignOut(new Function<Void, Void>() {
                                    @Override
                                    public Void apply(Void input) {
                                        AccountManagement.removeAccount(
                                            ApiService.this,
                                            oldUsername,
                                            new Function<Void, Void>() {
                                                public Void apply(Void input) {
                                                    Timber.d("Account removed: " + oldUsername);
                                                    handleSignIn(args);
                                                    mUpdateProfileInProgress = false;
                                                    return null;
                                                }
                                            },
                                            new Handler()
                                        );
                                        return null;
                                    }
                                });
                            }
                        } else {
                            // Yes. Sign out the current user and sign in again with the new
                            // password.
                            broadcastUserChangeStarted();
                            Timber.d("User changes password");
                            final Bundle args = new Bundle();
                            args.putString("user", data.getUserName());
                            args.putString("password", userData.newPassword);
                            // The flag stays set until sign-in has been started from the sign-out
                            // callback, which blocks a second update while the user is signed out.
                            handleSignOut(new Function<Void, Void>() {
                                @Override
                                public Void apply(Void input) {
                                    handleSignIn(args);
                                    mUpdateProfileInProgress = false;
                                    return null;
                                }
                            });
                        }
                    }
                });
            } else {
                Timber.d("Profile update is in progress");
            }
            // The avatar upload runs even when a profile update is already in progress, so it is
            // not guarded by mUpdateProfileInProgress and may overlap an earlier upload.
            if (userData.avatar != null) {
                Timber.d(String.format("updating avatar (file=%s)", userData.avatar.getName()));
                mClient.updateProfileAvatar(userData, new DataHandler<Author>() {
                    @Override
                    public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                        super.onFailure(retryLaterSeconds, errors);
                        if (retryLaterSeconds > 0) {
                            broadcastUserChangeFailed(errors);
                        } else {
                            broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                                getString(R.string.no_connectivity_dialog_message_profile_update)));
                        }
                    }

                    @Override
                    public void data(Author data) {
                        // The cached avatar for the returned URL is evicted from both the disk and
                        // memory caches before the new file is cached, so the image loader does
                        // not keep serving the old picture under the same URL.
                        Uri uri = ImageUtils.makeAvatarImageUri(AuthorsTable.make(data).getAsString("avatar_image_url"));
                        // When no avatar URL can be built from the response, nothing is evicted,
                        // stored or synced.
                        if (uri != null) {
                            DiskCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getDiskCache());
                            MemoryCacheUtils.removeFromCache(uri.toString(), ImageLoader.getInstance().getMemoryCache());
                            AvatarReference avatar = data.getAvatar();
                            mAuthorsRepo.updateAuthorsAvatar(data.getId(), avatar.getUrlRoot(),
                                avatar.getHash());
                            ImageUtils.cacheAvatarImage(ApiService.this, avatar, userData.avatar);
                            Bundle args = new Bundle();
                            args.putString("extra_avatar_hash", avatar.getHash());
                            // The new avatar hash is passed to the sync so that it can refer to
                            // the image that was just uploaded.
                            CurrentUser.requestImmediateSync(1, args);
                        }
                    }
                });
            }
        }

        /**
         * Responsible for creating a new notemap.
         *
         * @param args Expected keys are notemap_title and notemap_description.
         */
        private void handleCreateNotemap(Bundle args) {
            final String title = args.getString("notemap_title");
            final String description = args.getString("notemap_description");
            Tracking.categoryEvent("create", "notemap");
            mClient.createNotemap(title, description, new CreateNotemap());
        }

        /**
         * Responsible for updating an already existing notemap.
         *
         * @param args Expected keys are notemap_id, notemap_title and notemap_description.
         */
        private void handleUpdateNotemap(Bundle args) {
            final long id = args.getLong("notemap_id");
            final String title = args.getString("notemap_title");
            final String description = args.getString("notemap_description");
            mClient.updateNotemap(id, title, description, new DataHandler<Notemap>() {
                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    // The base onFailure is not called here, so the default handling is skipped
                    // and only the failure broadcast is sent.
                    broadcastAddUpdateNotemapFailed(errors);
                }

                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    // The follow-up sync is requested only while a user is signed in; the update
                    // is broadcast either way.
                    if (CurrentUser.signedIn()) {
                        Bundle args = new Bundle();
                        args.putInt("com.renmenix.findery.extras.API.general.TYPE", 0);
                        args.putLong("com.renmenix.findery.extras.API.general.API_ID", data.getId());
                        CurrentUser.requestImmediateSync(8, args);
                    }
                    broadcastAddUpdateNotemap(data.getId());
                }
            });
        }

        /**
         * Responsible for adding and removing a note to or from a notemap.
         *
         * @param args Expected keys are api_id and update_data.
         */
        private void handleUpdateNoteNotemaps(final Bundle args) {
            final long noteId = args.getLong("api_id");
            @SuppressWarnings("unchecked") HashMap<Long, Boolean> notemapIds =
                (HashMap<Long, Boolean>) args.getSerializable("update_data");
            // The map values choose the direction: the first handler receives notemaps the note
            // was added to, the second those it was removed from.
            mClient.updateNoteNotemaps(noteId, notemapIds, new DataHandler<Notemap>() {
                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    // The notemap row is refreshed before the association changes, so its counts
                    // match the new membership.
                    mNotemapsRepo.insertAssociation(noteId, data.getId());
                }

                @Override
                public void finish() {
                    super.finish();
                    // The sync is requested in finish so that it runs once after every added
                    // notemap has been handled, and also after a failure.
                    CurrentUser.requestImmediateSync(13);
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_add_to_notemap)));
                }
            }, new DataHandler<Notemap>() {
                @Override
                public void data(Notemap data) {
                    mNotemapsRepo.update(NotemapsTable.make(data));
                    mNotemapsRepo.deleteAssociation(noteId, data.getId());
                    // On removal, a sync is also requested for each notemap as well as once in
                    // finish, so removals can trigger several syncs.
                    CurrentUser.requestImmediateSync(13);
                }

                @Override
                public void finish() {
                    super.finish();
                    CurrentUser.requestImmediateSync(13);
                }

                @Override
                public void onFailure(int retryLaterSeconds, Collection<String> errors) {
                    super.onFailure(retryLaterSeconds, errors);
                    broadcastConnectionError(getString(R.string.no_connectivity_dialog_message,
                        getString(R.string.no_connectivity_dialog_message_note_remove_from_notemap)));
                }
            });
        }

        /**
         * Removes stored users whose accounts are no longer on the device and broadcasts each
         * deleted user.
         *
         * @param args The supplied bundle should expect an array of accounts associated with the
         *             current application.
         */
        private void handleAuthSync(Bundle args) {
            // Without an accounts key nothing is pruned, which is different from passing an empty
            // array.
            if (args.containsKey("accounts")) {
                Parcelable[] parcelables = args.getParcelableArray("accounts");
                // Parcelable arrays from a Bundle cannot be cast straight to Account[], so the
                // elements are copied into a typed array; each one must be an Account or the copy
                // throws ArrayStoreException.
                Account[] accounts = new Account[parcelables.length];
                System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);
                Set<String> usernames = Sets.newHashSet(Iterables.transform(Arrays.asList(accounts),
                    new Function<Account, String>() {
                    public String apply(Account acc) {
                        return acc.name;
                    }
                }));
                // Stored users whose names are not among the device accounts are removed; an empty
                // account array removes every stored user.
                Iterable<String> deletedUsers = mUserAuthorsRepo.prune(usernames);
                for (String n : deletedUsers) {
                    broadcastUserDeleted(n);
                }
            }
        }

        /**
         * Responsible for running the news request of the supplied category.
         *
         * @param args Expected keys are category and request_id
         */
        private void handleNews(Bundle args) {
            UUID nextId = (UUID) args.getSerializable("request_id");
            int category = args.getInt("category");
            // The UUID labels this request run; if no request is registered for the category, only
            // a warning is logged.
            if (!handleRequestFromCollection(NEWS, category, nextId)) {
                Timber.w(String.format("no IRequest for NEWS (category=%s)", category));
            }
        }

        /**
         * Responsible for updating the cover image choice on a notemap.
         *
         * @param args Expected keys are api_id, user (optional)
         */
        private void handleUpdateCoverImage(Bundle args) {
            final long notemapId = args.getLong("api_id");
            // The author ID is optional: it is boxed only when the key is present, so that absent
            // can be told apart from an ID of 0.
            final Long authorId = args.containsKey("user") ? new Long(args.getLong("user")) : null;
            mClient.getFirstNotemapNoteWithImage(notemapId, new DataHandler<Note>() {
                @Override
                public void data(Note n) {
                    // The cover image comes from the first note in the notemap that has an image;
                    // if no such note is returned, the cover is left unchanged.
                    mNotemapsRepo.maybeUpdateCoverImage(notemapId, n.getImage().getUrlRoot().toString(),
                        Optional.fromNullable(authorId));
                }
            });
        }

        /**
         * Responsible for executing search requests.
         *
         * @param args Expected keys are category and extras
         */
        private void handleSearch(Bundle args) {
            int category = args.getInt("category");
            // Search requests have no entity ID, so -1 is passed as the ID and the category
            // together with the extras picks the request.
            if (!handleRequestFromCollection(SEARCH, category, -1L, args.getBundle("extras"))) {
                Timber.w(String.format("no IRequest for SEARCH (category=%s)", category));
            }
        }
    }
}
