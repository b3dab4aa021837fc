// Stands in for Play services' GoogleAuthUtil: hands out the token made for this run (a run may set sToken).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String sToken = UUID.randomUUID().toString();

    /**
     * Ignores the account and scope and never throws here, where the library can fail with an auth
     * or I/O error.
     */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return sToken;
    }
}
