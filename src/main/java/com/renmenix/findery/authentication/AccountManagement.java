/*
 * Keeps Android accounts of this app's account type in step with login credentials: a username is
 * stored lowercase, an existing account with the same name ignoring case has its password
 * replaced, otherwise a new account is added. Removal deletes each matching account asynchronously
 * and runs the given callback after each removal completes.
 */
package com.renmenix.findery.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Handler;

import com.google.common.base.Function;

public class AccountManagement {
    public static Account lookupOrCreateAccount(final Context ctx,
                                    final String userName,
                                    final String password) {

        final AccountManager am = AccountManager.get(ctx);
        Account rv = null;

        // Lowercasing maps "User1" and "user1" to one stored name; lookup also compares ignoring
        // case, so older mixed-case names still match.
        final String lowercaseUsername = userName.toLowerCase();

        rv = lookupAccount(am, lowercaseUsername);

        if (rv == null) {
            // Null when the account manager refuses the add, so callers receive null rather than
            // an account.
            rv = addAccount(am, lowercaseUsername, password);
        }
        else {
            am.setPassword(rv, password);
        }

        return rv;
    }

    public static void removeAccount(final Context ctx,
                                      final String userName,
                                      final Function<Void, Void> func,
                                      final Handler handler) {

        final AccountManager am = AccountManager.get(ctx);

        final Account[] accounts = am.getAccountsByType("com.renmenix.findery.account");

        for (int i=0; i<accounts.length; i++) {
            if (accounts[i].name.equalsIgnoreCase(userName)){
                // The callback runs once per removed account, posted through the given handler; it
                // receives null and ignores the removal result.
                am.removeAccount(accounts[i], new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
                                func.apply(null);
                            }
                        },
                        handler);
            }
        }
    }

    private static Account lookupAccount(AccountManager am,
                                         String userName) {

        final Account[] accounts = am.getAccountsByType("com.renmenix.findery.account");

        Account rv = null;

        // The loop stops at the first match, so among duplicate names only the first in the
        // manager's order is returned.
        for (int i=0; rv == null && i<accounts.length; i++) {
            if (accounts[i].name.equalsIgnoreCase(userName)){
                rv = accounts[i];
            }
        }
        return rv;
    }

    private static Account addAccount(AccountManager am,
                                      String userName,
                                      String password) {

        Account rv = null;
        final Account account = new Account(userName, "com.renmenix.findery.account");
        if (am.addAccountExplicitly(account,
                password,
                null)) {
            rv = account;
        }
        return rv;
    }
}
