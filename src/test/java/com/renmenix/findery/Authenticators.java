/*
 * A Robolectric shadow of AccountManager that answers getAuthToken by binding the app's
 * AuthenticationService and calling its authenticator, unless a token is already stored. The reply
 * is caught in a one-slot array that a hand-made future reads. The work runs on the main looper,
 * and is posted there when the caller is on another thread. Any callback is posted to the given
 * handler, or to the main looper, after the authenticator call returns.
 */
package com.renmenix.findery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renmenix.findery.authentication.AuthenticationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Asks the app's own authenticator (AuthenticationService, as the manifest registers it) for
 * tokens, as the device's account service does; Robolectric's AccountManager knows no authenticator.
 */
@Implements(AccountManager.class)
public class Authenticators extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // peekAuthToken sees tokens stored with setAuthToken, such as those Host.keepTokens
        // stores.
        if (peekAuthToken(account, type) != null) {
            // the account service answers from its own token cache without the authenticator
            return super.getAuthToken(account, type, options, notifyAuthFailure, callback, handler);
        }
        // A one-element array lets the lambda and the anonymous classes write the result through
        // an effectively final variable.
        Bundle[] result = new Bundle[1];
        AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean b) { return false; }
            public boolean isCancelled() { return false; }
            // getResult does not wait: it returns null until onResult has stored the reply,
            // whatever timeout is given.
            public boolean isDone() { return result[0] != null; }
            public Bundle getResult() { return result[0]; }
            public Bundle getResult(long timeout, TimeUnit unit) { return result[0]; }
        };
        // services are built on the main thread
        Runnable ask = () -> {
            try {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
                // A new service is created for every request, and its binder is wrapped as the
                // IAccountAuthenticator interface, as the system would see it.
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                        .buildService(AuthenticationService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
                // Null options are replaced by an empty Bundle before the authenticator sees them.
                authenticator.getAuthToken(new IAccountAuthenticatorResponse.Default() {
                    @Override
                    public void onResult(Bundle value) {
                        result[0] = value;
                    }
                }, account, type, options == null ? new Bundle() : options);
            } catch (Exception e) {
                // Remote and checked exceptions come out as RuntimeException on whichever thread
                // runs ask.
                throw new RuntimeException(e);
            }
            // The callback is posted rather than called, so it runs only once the current
            // main-looper message has finished.
            if (callback != null) {
                (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(() -> callback.run(future));
            }
        };
        // On the main thread the work runs at once. From another thread it waits until the main
        // looper is idled, for example by Host.settle.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ask.run();
        } else {
            new Handler(Looper.getMainLooper()).post(ask);
        }
        return future;
    }
}
