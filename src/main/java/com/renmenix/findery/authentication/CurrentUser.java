package com.renmenix.findery.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.resolvers.CurrentUserResolver;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Right now this is really a wrapping for the AccountManager stuffs.  All
 * we really need is this:
 * 
 * As current user _____
 * 
 */
public class CurrentUser implements OnAccountsUpdateListener {

	/**
	 * Type of sync to perform.
	 * 
	 */
	public static final int SYNC_TYPE_UNKNOWN = -1;

	/**
	 * Sync everything.
	 * 
	 */
	public static final int SYNC_TYPE_ALL = 0;

	/**
	 * Only sync user's profile info.
	 * 
	 */
	public static final int SYNC_TYPE_USER_ONLY = 1;

	/**
	 * Only sync self profile info.
	 * 
	 */
	public static final int SYNC_TYPE_PROFILE_ONLY = 2;

	/**
	 * Only sync news for user.
	 * 
	 */
	public static final int SYNC_TYPE_ALL_NEWS_ONLY = 3;

	/**
	 * Only sync news for following noterooms.
	 * 
	 */
	public static final int SYNC_TYPE_FOLLOWING_NEWS_ONLY = 4;

	/**
	 * Only sync news for you noterooms.
	 * 
	 */
	public static final int SYNC_TYPE_YOU_NEWS_ONLY = 5;

	/**
	 * Sync all private notes for user.
	 * 
	 */
	public static final int SYNC_TYPE_PRIVATE_NOTES_ONLY = 6;

	/**
	 * Sync all preferences.
	 * 
	 */
	public static final int SYNC_TYPE_PREFS_ONLY = 7;

	/**
	 * Sync Single relationship - Favorited, followed, etc.
	 * 
	 */
	public static final int SYNC_TYPE_SINGLE_RELATIONSHIP_ONLY = 8;

	/**
	 * Remove a Note.
	 * 
	 */
	public static final int TYPE_REMOVE_NOTE = 9;

	/**
	 * Remove a Noteroom.
	 * 
	 */
	public static final int TYPE_REMOVE_NOTEMAP = 10;

	/**
	 * Add following.
	 * 
	 */
	public static final int TYPE_ADD_FOLLOWING = 11;

	/**
	 * Remove following.
	 * 
	 */
	public static final int TYPE_REMOVE_FOLLOWING = 12;

	/**
	 * Sync private NoteMaps.
	 * 
	 */
	public static final int SYNC_TYPE_PRIVATE_NOTEMAPS_ONLY = 13;

	/**
	 * Sync following news continuation
	 * 
	 */
	public static final int SYNC_TYPE_FOLLOWING_NEWS_CONTINUATION = 14;

	/**
	 * Sync you news continuation.
	 * 
	 */
	public static final int SYNC_TYPE_YOU_NEWS_CONTINUATION = 15;

	/**
	 * Sync user's public notes - has next.
	 * 
	 */
	public static final int SYNC_TYPE_USER_NOTES_NEXT = 16;

	/**
	 * Sync user's noterooms - has next.
	 * 
	 */
	public static final int SYNC_TYPE_USER_NOTEMAPS_NEXT = 17;

	/**
	 * Sync user's favorite notes - has next.
	 * 
	 */
	public static final int SYNC_TYPE_USER_FAVORITE_NOTES_NEXT = 18;

	/**
	 * Sync user's followed noterooms - has next.
	 * 
	 */
	public static final int SYNC_TYPE_USER_FOLLOWED_NOTEMAPS_NEXT = 19;

	/**
	 * Extra to use to specify an ApiID to use for syncing.
	 * 
	 */
	public static final String EXTRA_USER_API_ID = "extra_user_api_id";

	/**
	 * Extra to specify what type of sync to perform.
	 * 
	 */
	public static final String EXTRA_CUSTOM_SYNC_TYPE = "extra_custom_sync_type";

	/**
	 * Extra to specify avatar hash to sync.
	 * 
	 */
	public static final String EXTRA_AVATAR_HASH = "extra_avatar_hash";

	/**
	 * App-wide listener to changes in the current user.
	 * 
	 */
	public interface IListener {
		void userChangeStarted(Account account);

		void userChanged(Account account);

		void userProfileUpdated(Account account);
	}

	/**
	 * Interface that acknowledges that something is acting as the current
	 * user.
	 * 
	 */
	public interface IAsCurrentUser {
		void active(long apiId, String token);
	}

	/**
	 * Set once by init and never cleared; every static entry point below checks it for null and
	 * quietly does nothing before init has run.
	 */
	private static CurrentUser INSTANCE;

	private final Context mContext;
	private Account mAccount;
	/**
	 * -1 means no user is known yet; apiId() returns the same -1 before init.
	 */
	private long mApiId = -1;
	private CurrentUserResolver mResolver;
	private Handler mUpdatesHandler;
	/**
	 * Pending interactive sign-in callbacks keyed by a random UUID, run and then cleared when
	 * USER_CHANGED arrives.
	 */
	private HashMap<String, Function<Account, Void>> mCallbacks = new HashMap<String, Function<Account, Void>>();
	/**
	 * Copy-on-write so a listener may call listen or forget from inside a notification without
	 * upsetting the loop over it.
	 */
	private Set<IListener> mListeners = Sets.newCopyOnWriteArraySet();
	private ApiServiceClient mClient;

	/**
	 * Account updates and AccountManager callbacks run on this background looper, not on the
	 * caller's thread.
	 */
	private Handler makeHandler() {
		HandlerThread th = new HandlerThread("ApiService.Client.Thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		th.start();
		return new Handler(th.getLooper());
	}

	private CurrentUser(Context ctx) {
		mContext = ctx;
		mResolver = new CurrentUserResolver(mContext, UserContract.instance());
		mUpdatesHandler = makeHandler();
		mClient = new ApiServiceClient(mContext);

		// Loads the last known account from the content resolver before the broadcast receiver and
		// accounts listener are attached.
		getMostRecentAccount();
		register(mContext);
		// The false flag means the listener is not invoked immediately with the current accounts,
		// only on later changes.
		AccountManager.get(mContext).addOnAccountsUpdatedListener(this,
				mUpdatesHandler, false);
	}

	/**
	 * Must call init somewhere to set up the instance.
	 * 
	 */
	public static void init(Context ctx) {
		// Only the first call builds the instance; later contexts are ignored.
		if (INSTANCE == null) {
			INSTANCE = new CurrentUser(ctx);
		}
	}

	/**
	 * When you no longer need to wait for an interactive sign in to complete,
	 * call this to cancel the operation.
	 * 
	 */
	public static void unregisterFromInteractiveLogIn(String id) {
		if (INSTANCE != null) {
			INSTANCE.unregisterFromInteractiveTokenListener(id);
		}
	}

	/**
	 * Get the token for the current user.  Will launch an Activity for login if 
	 * there isn't one already created.
	 * 
	 */
	public static void acquireTokenInteractivelyForCurrent(Context ctx,
			final IAsCurrentUser asCurrentUser) {
		if (INSTANCE != null) {
			// A fresh UUID per request lets unregisterFromInteractiveLogIn drop this caller's
			// callback alone.
			INSTANCE.token(ctx, UUID.randomUUID().toString(), asCurrentUser);
		}
	}

	/**
	 * Get the token for the current user.  Will launch an Activity for login if 
	 * there isn't one already created.
	 * 
	 */
	public static void acquireTokenInteractivelyForCurrent(Context ctx,
			final Function<String, Void> func) {
		acquireTokenInteractivelyForCurrent(ctx, new IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				func.apply(token);
			}
		});
	}

	/**
	 * Can be an expensive call, try to minimize.
	 * 
	 */
	public static void acquireTokenForCurrent(
			final Function<String, Void> func) {
		acquireTokenForCurrent(new IAsCurrentUser() {
			@Override
			public void active(long apiId, String token) {
				func.apply(token);
			}
		});
	}

	/**
	 * Can be an expensive call, try to minimize.
	 * 
	 */
	public static void acquireTokenForCurrent(IAsCurrentUser asCurrentUser) {
		if (INSTANCE != null) {
			INSTANCE.token(asCurrentUser);
		}
	}

	/**
	 * Can be an expensive call, try to minimize.
	 * 
	 */
	public static void acquireTokenForAccount(Account acc,
			IAsCurrentUser asCurrentUser) {
		if (INSTANCE != null) {
			INSTANCE.token(acc, asCurrentUser);
		}
	}

	/**
	 * Can be an expensive call, try to minimize.
	 * 
	 */
	public static void acquireTokenForAccount(Account acc,
			final Function<String, Void> func) {
		if (INSTANCE != null) {
			INSTANCE.token(acc, new IAsCurrentUser() {
				@Override
				public void active(long apiId, String token) {
					func.apply(token);
				}
			});
		}
	}

	/**
	 * Invalidate the current token.
	 * 
	 * @param func
	 *            Function returns once the token has been invalidated.
	 * 
	 */
	public static void invalidateCurrentToken(Function<Void, Void> func) {
		if (INSTANCE != null) {
			INSTANCE.invalidateToken(func);
		}
	}

	/**
	 * Get the current user's username.
	 * 
	 * @return Current user's username; null by default.
	 * 
	 */
	public static String username() {
		return (INSTANCE != null) ? INSTANCE.getUsername() : null;
	}

	/**
	 * Get the current user's password.
	 * 
	 * @return Current user's password; null by default.
	 * 
	 */
	public static String password() {
		return (INSTANCE != null) ? INSTANCE.getPassword() : null;
	}

	/**
	 * Is there a current user?
	 * 
	 * @return true if they are logged in.
	 * 
	 */
	public static boolean signedIn() {
		// Signed in means only that an account object is held, not that a valid token exists.
		return INSTANCE != null && INSTANCE.mAccount != null;
	}

	public static void listen(IListener listener) {
		if (INSTANCE != null) {
			INSTANCE.mListeners.add(listener);
		}
	}

	public static void forget(IListener listener) {
		if (INSTANCE != null) {
			INSTANCE.mListeners.remove(listener);
		}
	}

	/**
	 * Get the current user's API ID.
	 * 
	 * @return ID of the user in the database.
	 * 
	 */
	public static long apiId() {
		return (INSTANCE != null) ? INSTANCE.mApiId : -1;
	}

	/**
	 * Request an immediate manual sync using particular sync options.
	 * 
	 * @param syncType
	 *            Type of sync to perform as specified in CurrentUser.
	 * 
	 */
	public static void requestImmediateSync(int syncType) {
		if (INSTANCE != null) {
			requestImmediateSync(syncType, new Bundle());
		}
	}

	/**
	 * Request an immediate manual sync.
	 * 
	 * @param syncType
	 *            Type of sync to perform as specified in CurrentUser.
	 * 
	 * @param extras
	 *            Bundle of key/values to pass along for the sync.
	 * 
	 */
	public static void requestImmediateSync(int syncType, Bundle extras) {
		if (INSTANCE != null) {
			INSTANCE.syncNow(syncType, extras);
		}
	}

	private void register(Context ctx) {
		IntentFilter filt = new IntentFilter();
		filt.addAction("com.renmenix.findery.event.account.USER_CHANGED");
		filt.addAction("com.renmenix.findery.event.account.USER_DELETED");
		filt.addAction("com.renmenix.findery.event.account.USER_CHANGE_STARTED");
		filt.addAction("com.renmenix.findery.event.account.USER_PROFILE_UPDATED");
		LocalBroadcastManager.getInstance(ctx).registerReceiver(mLocalReceiver,
				filt);
	}

	private void getMostRecentAccount() {
		mResolver.lookupCurrentUser(new Function<ContentValues, Void>() {
			@Override
			public Void apply(ContentValues u) {
				// Assumes both columns are present; a null authors_id would fail on unboxing and a
				// null username on toLowerCase.
				String name = u.getAsString("authors_username");
				long apiId = u.getAsLong("authors_id");
				Timber.d(String.format(
						"updated current account (name=%s; api_id=%s)", name,
						apiId));
				// The name is lowercased so it matches the case-insensitive comparison done on
				// USER_DELETED.
				mAccount = new Account(name.toLowerCase(),
						FinderyAuthenticator.TYPE);
				mApiId = apiId;
				return null;
			}
		});
	}

	/**
	 * The current token has to be fetched first because invalidateAuthToken needs the token string
	 * itself.
	 */
	private void invalidateToken(final Function<Void, Void> resultFunc) {
		final AccountManager am = AccountManager.get(mContext);
		final Function<String, Void> func = new Function<String, Void>() {
			@SuppressWarnings("deprecation")
			@Override
			public Void apply(String token) {
				am.invalidateAuthToken(FinderyAuthenticator.TYPE, token);
				// resultFunc runs only on success; on cancellation or an error it is only logged
				// and never called.
				resultFunc.apply(null);
				return null;
			}
		};

		// notifyAuthFailure is true, so if no token exists the system may show a notification
		// asking the user to sign in.
		am.getAuthToken(mAccount, FinderyAuthenticator.TYPE, null, true,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle resp = future.getResult();
							func.apply(resp
									.getString(AccountManager.KEY_AUTHTOKEN));
						} catch (OperationCanceledException e) {
							Timber.w("operation was canceled", e);
						} catch (IOException e) {
							Timber.w("general io exception", e);
						} catch (AuthenticatorException e) {
							Timber.w("authentication problem", e);
						}
					}
				}, mUpdatesHandler);
	}

	private void requestToken(Account acc, final IAsCurrentUser asCurrentUser) {
		AccountManager am = AccountManager.get(mContext);
		am.getAuthToken(acc, FinderyAuthenticator.TYPE, null, true,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle resp = future.getResult();
							// Reports the current mApiId even when a token was requested for some
							// other account.
							asCurrentUser.active(mApiId,
									resp.getString(AccountManager.KEY_AUTHTOKEN));
						} catch (OperationCanceledException e) {
							Timber.w("operation was canceled", e);
						} catch (IOException e) {
							Timber.w("general io exception", e);
						} catch (AuthenticatorException e) {
							Timber.w("authentication problem", e);
						}
					}
				}, mUpdatesHandler);
	}

	private void token(Context ctx, String id, IAsCurrentUser asCurrentUser) {
		token(ctx, id, mAccount, asCurrentUser);
	}

	private void token(Account acc, IAsCurrentUser asCurrentUser) {
		// No context is passed, so a null account cannot start sign-in and the request is just
		// logged and dropped.
		token(null, UUID.randomUUID().toString(), acc, asCurrentUser);
	}

	private void token(IAsCurrentUser asCurrentUser) {
		token(mAccount, asCurrentUser);
	}

	private String getUsername() {
		if (mAccount == null) {
			return null;
		}
		return mAccount.name;
	}

	private String getPassword() {
		if (mAccount == null) {
			return null;
		}
		AccountManager am = AccountManager.get(mContext);
		return am.getPassword(mAccount);
	}

	private void unregisterFromInteractiveTokenListener(String id) {
		if (mCallbacks.containsKey(id)) {
			mCallbacks.remove(id);
		}
	}

	@SuppressWarnings("deprecation")
	private void token(Context ctx, String id, Account acc,
			final IAsCurrentUser asCurrentUser) {
		// Interactive path: a sign-in activity is started and the token request waits until
		// USER_CHANGED supplies mAccount.
		if (acc == null && ctx != null) {
			Timber.d("requesting signin to get an account");

			mCallbacks.put(id, new Function<Account, Void>() {
				@Override
				public Void apply(Account acc) {
					// Uses mAccount rather than the lambda argument; by then the receiver has
					// already set mAccount from the broadcast.
					requestToken(mAccount, asCurrentUser);
					return null;
				}
			});
			Interactions.startSignIn(ctx, id);
		} else if (acc == null && ctx == null) {
			Timber.w("cannot acquire an account without a context");
		} else {
			Timber.d("requesting token for provided account");
			requestToken(acc, asCurrentUser);
		}
	}

	private void tellUserChanged() {
		for (IListener l : mListeners) {
			l.userChanged(mAccount);
		}
	}

	private void tellUserProfileUpdated() {
		for (IListener l : mListeners) {
			l.userProfileUpdated(mAccount);
		}
	}

	public void tellUserChangeStarted() {
		for (IListener l : mListeners) {
			l.userChangeStarted(mAccount);
		}
	}

	private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("com.renmenix.findery.event.account.USER_CHANGED".equals(act)) {
				// Both the API id and the account come from the broadcast extras; a missing id
				// leaves mApiId at -1.
				mApiId = intent.getLongExtra(
						"com.renmenix.findery.event.USER_CHANGED.API_ID", -1);
				mAccount = intent
						.getParcelableExtra("com.renmenix.findery.event.USER_CHANGED.ACCOUNT");

				// Pending sign-in callbacks run before the clear below, so each one fires once for
				// this change.
				for (Function<Account, Void> callback : mCallbacks.values()) {
					callback.apply(mAccount);
				}

				// always sync this account
				ContentResolver.setSyncAutomatically(mAccount,
						UserContract.instance().authority(), true);
				// Clearing after the loop stops an old callback from firing again on a later user
				// change.
				mCallbacks.clear();
				// Sync is started before listeners are told, so they can count on a sync already
				// being queued.
				initSync();
				tellUserChanged();
			} else if ("com.renmenix.findery.event.account.USER_DELETED".equals(act)) {
				String name = intent
						.getStringExtra("com.renmenix.findery.event.USER_DELETED.USERNAME");
				// Only the current user's deletion matters here; deletions of other accounts are
				// ignored.
				if (mAccount != null && mAccount.name.equalsIgnoreCase(name)) {
					Timber.d("current user was deleted");
					ContentResolver.setSyncAutomatically(mAccount,
							UserContract.instance().authority(), false);
					// mApiId is left as it is, so apiId() may still return the deleted user's id.
					mAccount = null;
					tellUserChanged();
				}
			} else if ("com.renmenix.findery.event.account.USER_CHANGE_STARTED"
					.equals(act)) {
				tellUserChangeStarted();
			} else if ("com.renmenix.findery.event.account.USER_PROFILE_UPDATED"
					.equals(act)) {
				tellUserProfileUpdated();
			}
		}
	};

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Only accounts of this app's type go to the API client, whatever else the device holds.
		mClient.syncAccounts(filterFinderyAccounts(accounts));
	}

	private Account[] filterFinderyAccounts(Account[] accounts) {
		Iterable<Account> all = Iterables.filter(Arrays.asList(accounts),
				new Predicate<Account>() {
					@Override
					public boolean apply(Account a) {
						return a.type.equals(FinderyAuthenticator.TYPE);
					}
				});
		return Iterables.toArray(all, Account.class);
	}

	private void initSync() {
		if (mAccount != null) {
			// A new user gets the user and profile syncs queued at once, then a periodic sync.
			syncNow(SYNC_TYPE_USER_ONLY, new Bundle());
			syncNow(SYNC_TYPE_PROFILE_ONLY, new Bundle());
			schedulePeriodicSync();
		}
	}

	private void syncNow(int type, Bundle extras) {
		if (mAccount != null) {
			Timber.d(String.format("syncing now (name=%s)", mAccount.name));

			Bundle b = new Bundle();
			// Manual plus expedited asks the sync framework to run now, ahead of its usual backoff
			// and scheduling.
			b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			b.putInt(EXTRA_CUSTOM_SYNC_TYPE, type);
			b.putLong(EXTRA_USER_API_ID, mApiId);

			// Caller extras are copied key by key, so only these three reach the sync adapter and
			// other keys are dropped.
			b.putInt(
					"com.renmenix.findery.extras.API.general.TYPE",
					extras.getInt("com.renmenix.findery.extras.API.general.TYPE",
							-1));
			b.putLong(
					"com.renmenix.findery.extras.API.general.API_ID",
					extras.getLong("com.renmenix.findery.extras.API.general.API_ID",
							-1L));
			b.putString(EXTRA_AVATAR_HASH,
					extras.getString(EXTRA_AVATAR_HASH));

			// Does nothing without a current account; the sync type and API id travel in the
			// bundle.
			ContentResolver.requestSync(mAccount,
					UserContract.instance().authority(), b);
		} else {
			Timber.i("no current user, not syncing");
		}
	}

	private void schedulePeriodicSync() {
		long period = Preferences.getDefaultSyncPeriodInMinutes(mContext);
		Timber.i(String.format(
				"scheduling periodic sync (period=%s minutes)", period));
		// The period comes from preferences in minutes and is passed on in seconds, which
		// addPeriodicSync takes: 60 gives 3600.
		ContentResolver.addPeriodicSync(mAccount,
				UserContract.instance().authority(), new Bundle(),
				TimeUnit.MINUTES.toSeconds(period));
	}

	public static boolean isCurrent(long apiId) {
		// Unlike the other static methods there is no null check here, so calling this before init
		// throws.
		return apiId == INSTANCE.mApiId;
	}
}
