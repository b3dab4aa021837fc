/*
 * Hosts one SyncAdapter shared by every instance of the service. It is created under a lock in
 * onCreate and returned to the system as a binder. The service also holds the next-page URLs that
 * the adapter's continuation syncs read.
 */
package com.renmenix.findery.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

import timber.log.Timber;

/**
 * A service handing the shared {@link SyncAdapter} to the system.
 */
public class SyncService extends Service {

    // adapter
    private static SyncAdapter mAdapter = null;

    // lock guarding creation of the shared adapter
    private static final Object mAdapterLock = new Object();

    /**
     * Keyed by the SYNC_TYPE_*_NEXT constants. A missing key yields null, and SyncAdapter then
     * skips that request.
     */
    public static final HashMap<Integer, String> NEXT_URLS_MAP = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        Timber.i("starting service");

        synchronized (mAdapterLock) {
            if (mAdapter == null) mAdapter = new SyncAdapter(this, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("stopping service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAdapter.getSyncAdapterBinder();
    }
}
