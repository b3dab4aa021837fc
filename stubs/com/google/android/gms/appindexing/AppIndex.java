// Stands in for Play services' AppIndex: records the calls to the log.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppIndex {
    public static final Object APP_INDEX_API = new Object();
    public static final Index AppIndexApi = new Index();

    public static class Index {
        /**
         * Only logs, and the result is always a success and ready at once; the real API reports
         * the action to Google and answers later.
         */
        private PendingResult<Status> record(String what, Action action) {
            Log.i("AppIndex", what + " " + action);
            return new PendingResult<>(new Status());
        }

        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            return record("start", action);
        }

        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return record("end", action);
        }
    }
}
