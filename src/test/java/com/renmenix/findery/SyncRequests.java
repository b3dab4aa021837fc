/*
 * A ContentResolver shadow that queues every requestSync call for Host.settle to run through
 * SyncAdapter. It also widens notifyChange so observers registered on paths below the changed uri
 * are told too. REQUESTS is shared with Host and guarded by locking on the queue itself.
 */
package com.renmenix.findery;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Keeps every sync the app requests, in order, so that the host can run each one through the
 * app's own SyncAdapter (Robolectric keeps only the last one).
 */
@Implements(ContentResolver.class)
public class SyncRequests extends ShadowContentResolver {
    /**
     * Each entry is {account, authority, extras}, kept in request order. Duplicates are kept, so a
     * sync requested twice runs twice.
     */
    static final Queue<Object[]> REQUESTS = new ArrayDeque<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        synchronized (REQUESTS) {
            REQUESTS.add(new Object[] {account, authority, extras});
        }
    }

    /** Tells the observers of the uri's descendants too, as Android does (Robolectric tells only the uri's and its ancestors'). */
    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        // super still tells the uri itself and its ancestors. The loop below adds only strict
        // descendants, so no registration is told twice.
        super.notifyChange(uri, observer, flags);
        for (Object e : ReflectionHelpers.<List<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
            Uri u = ReflectionHelpers.getField(e, "uri");
            ContentObserver o = ReflectionHelpers.getField(e, "observer");
            if (o != observer && uri.getAuthority().equals(u.getAuthority()) && u.getPath().startsWith(uri.getPath() + "/")) {
                // dispatchChange passes the observer's own uri and false for selfChange.
                o.dispatchChange(false, u);
            }
        }
    }
}
