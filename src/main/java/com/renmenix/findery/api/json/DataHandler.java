/*
 * Default callback set for interpreted responses: each method only logs or does nothing, so
 * subclasses override just the events they need.
 */
package com.renmenix.findery.api.json;

import com.renmenix.findery.api.data.Data;

import java.util.Collection;

import timber.log.Timber;

public class DataHandler<T extends Data> {

    public void start(int status, int count) {
        Timber.d(String.format("start (status=%s)", status));
    }

    public void data(T data) {
        Timber.d(String.format("data (data=%s)", data));
    }

    public void finish() {
        Timber.d(String.format("finish"));
    }

    /**
     * The default ignores the continuation and falls back to the no-argument finish, so handlers
     * that want further pages must override this one.
     */
    public void finish(Interpreter.DataContinuation data) {
        finish();
    }

    public void nextMissing() {}
    public void dataMissing() { Timber.d("data missing"); }
    public void metaMissing() { Timber.d("meta missing"); }
    public void onFailure(int code, final Collection<String> errors) { Timber.d("failure"); }
}
