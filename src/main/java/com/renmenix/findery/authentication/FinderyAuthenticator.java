/*
 * Implements the authenticator for the app's account type. Adding an account, or asking for a
 * token when none can be found, returns an intent for the sign-in screen instead of a result.
 * getAuthToken checks AccountManager's cached token first, then the local user repository, and
 * answers with the token and account identity. Editing properties, confirming or updating
 * credentials, token labels and feature checks all return null.
 */
package com.renmenix.findery.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import timber.log.Timber;

/**
 * Authenticator for the Findery account type; hands out stored tokens or
 * prompts for sign in.
 * 
 */
public class FinderyAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Type to use when creating an account.
	 * 
	 */
	public static final String TYPE = "com.renmenix.findery.account";

	private Context mContext;
	/**
	 * Reads stored user records; getAuthToken uses it as a fallback token source keyed by account
	 * name.
	 */
	private UserAuthorsRepository mRepo;

	public FinderyAuthenticator(Context context) {
		super(context);
		mContext = context;
		mRepo = new UserAuthorsRepository(mContext,
				UserContract.instance(), new UserOpenHelper(mContext));
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String tokenType, String[] features,
			Bundle options) throws NetworkErrorException {
		Bundle rv = new Bundle();
		Timber.d(String.format("add account (accountType=%s; tokenType=%s",
				accountType, tokenType));
		// No account is created here: the bundle carries only KEY_INTENT, so AccountManager hands
		// back the sign-in intent for the caller to launch. Every argument is logged but otherwise
		// unused.
		rv.putParcelable(AccountManager.KEY_INTENT,
				makeSignInIntent());
		return rv;
	}

	private Intent makeSignInIntent() {
		return new Intent(mContext, SignInActivity.class);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String type, Bundle options)
			throws NetworkErrorException {
		AccountManager am = AccountManager.get(mContext);

		// Cached token for this account and token type, read without prompting; it may be null.
		String token = am.peekAuthToken(account, type);
		Timber.d(String.format(
				"token requested (account=%s; type=%s; response=%s", account,
				type, response));
		Bundle rv = new Bundle();

		// If there is no token, look one up for the account
		// If we find one, thats great, we won't prompt.
		// if not, we will prompt.
		if (TextUtils.isEmpty(token)) {
			Timber.d("no stored token for user, looking it up internally");
			// Used only when the cache gave nothing, so a token stored locally avoids a sign-in
			// prompt.
			token = mRepo.lookupTokenForUser(account.name);
		}

		// isEmpty treats null and "" alike, so either result leads to the prompt.
		if (TextUtils.isEmpty(token)) {
			Timber.d("no token received, prompting");
			rv.putParcelable(AccountManager.KEY_INTENT,
					makeSignInIntent());
		} else {
			Timber.d("received a token, completing bundle");

			// this is where we get to return the result
			rv.putString(AccountManager.KEY_AUTHTOKEN, token);
			// Name and type go into the bundle along with the token, matching the result keys
			// AccountManager returns to its caller.
			rv.putString(AccountManager.KEY_ACCOUNT_NAME,
					account.name);
			rv.putString(AccountManager.KEY_ACCOUNT_TYPE,
					account.type);
		}
		return rv;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}
}
