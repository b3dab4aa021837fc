// Stands in for Play services' PendingResult: the result is ready at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(mResult);
    }
}
