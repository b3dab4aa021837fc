/*
 * Android service that creates one authenticator when it starts and returns that authenticator's
 * binder from each bind request.
 */
package com.renmenix.findery.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import timber.log.Timber;

public class AuthenticationService extends Service {
    private FinderyAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("starting service");
        mAuthenticator = new FinderyAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("stopping service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having run first, which the Android service lifecycle ensures before
        // onBind.
        return mAuthenticator.getIBinder();
    }
}
