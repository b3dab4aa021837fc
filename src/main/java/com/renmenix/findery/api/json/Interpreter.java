/*
 * Drives handling of one JSON response: it extracts the contents and meta sections, then calls the
 * handler in a fixed order of start, data per item, an optional nextMissing, then finish with or
 * without a continuation. Subclasses decide only how contents are found and walked. A
 * DataContinuation lets a handler request the next page once, blocking repeats until onFailure
 * resets it.
 */
package com.renmenix.findery.api.json;

import com.renmenix.findery.api.data.Data;
import com.renmenix.findery.api.data.Meta;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class Interpreter<DT extends Data, OT> {
    public void interpret(final JSONObject o, final DataHandler<DT> handler, final DataBuilder<DT> builder, final ServiceResponseHandler.IContinuation continuation) {

        final OT contents = getContents(o);

        final Meta meta = getMeta(o);

        // Meta is checked first: without meta neither start nor finish is called, even when data
        // is present.
        if (meta != null) {
            final String nextUrl = meta.getNextUrl();
            handler.start(meta.getHttpStatus(), meta.getCount());

            if (contents != null) {
                interpretContents(contents, handler, builder);
                // nextMissing fires just before finish when meta has no next URL, as on the last
                // page of a list.
                if (nextUrl == null) {
                    handler.nextMissing();
                }
                // A continuation is offered only when both a next URL and a continuation callback
                // exist; otherwise the plain finish is used.
                if (nextUrl == null || continuation == null) {
                    handler.finish();
                } else {
                    handler.finish(new DataContinuation(nextUrl, continuation));
                }
            }
            else {
                Timber.w("data was missing: " + o);
                handler.dataMissing();
            }
        }
        else {
            Timber.w("meta was missing: " + o);
            handler.metaMissing();
        }
    }

    protected abstract void interpretContents(final OT contents, final DataHandler<DT> handler, final DataBuilder<DT> builder);

    protected abstract OT getContents(final JSONObject o);

    protected Meta getMeta(final JSONObject o) {
        Meta rv = null;

        try {
            if (o.has("meta")) {
                rv = new Meta(o.getJSONObject("meta"));
            }
        } catch (JSONException e) {
            Timber.w(  "failed to find meta section", e);
        }

        return rv;
    }

    public static class DataContinuation {
        private String mNextUrl;
        private ServiceResponseHandler.IContinuation mContinuation;
        /**
         * Set by the first next() and cleared only by onFailure, so after a successful request it
         * stays true; each page's interpret creates a fresh DataContinuation.
         */
        private boolean mRequestInProgress;

        protected DataContinuation(String nextUrl, ServiceResponseHandler.IContinuation continuation) {
            mNextUrl = nextUrl;
            mContinuation = continuation;
        }

        public void next() {
            if (!mRequestInProgress) {
                mContinuation.next(mNextUrl);
                mRequestInProgress = true;
            }
            else {
                Timber.w("DataContinuation.next is called while the previous request is still in progress: " + mNextUrl);
            }
        }

        public String getNextUrl() {
            return mNextUrl;
        }

        public void onFailure() {
            mRequestInProgress = false;
        }
    }
}
