package com.renmenix.findery;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps every sync the app requests, in order, so that the host can run each one through the
 * app's own SyncAdapter (Robolectric keeps only the last one).
 */
@Implements(ContentResolver.class)
public class SyncRequests extends ShadowContentResolver {
    static final Queue<Object[]> REQUESTS = new ArrayDeque<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        synchronized (REQUESTS) {
            REQUESTS.add(new Object[] {account, authority, extras});
        }
    }
}
