/*
 * Base for handlers that turn each received item into one ContentValues row through the subclass's
 * make, buffer it in mValues, and let the subclass store the batch. Subclasses set mUpdated in
 * their finish before calling this finish. When mUpdated is true, the buffer is cleared, and if
 * continueToNextUrl also returns true, the next page is requested instead of finishing.
 */
package com.renmenix.findery.api.handlers;

import android.content.ContentValues;

import com.google.common.collect.Lists;
import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.json.DataHandler;
import com.renmenix.findery.api.json.Interpreter;

import java.util.List;

import timber.log.Timber;

public abstract class AbstractUserHandler<T extends Data> extends DataHandler<T> {

    /**
     * Subclasses pass this buffer to their repositories. It is cleared only after a write they
     * report as successful.
     */
    protected List<ContentValues> mValues = Lists.newArrayList();
    protected boolean mUpdated = false;

    protected boolean continueToNextUrl() {
        return false;
    }

    @Override
    public void data(T data) {
        Timber.d(String.format("receiving data = %s", data));
        mValues.add(make(data));
    }

    @Override
    public void finish(Interpreter.DataContinuation continuation) {
        Timber.d("finish with continuation");
        // A failed write skips both the clear and the next page, so the rows stay buffered.
        if(mUpdated) {
            clear();
            if(continueToNextUrl()) {
                continuation.next();
                return;
            }
        }
        super.finish(continuation);
    }

    @Override
    public void finish() {
        Timber.d("finish without continuation");
        super.finish();
    }

    protected void clear() {
        mValues.clear();
    }

    protected abstract ContentValues make(T data);
}
