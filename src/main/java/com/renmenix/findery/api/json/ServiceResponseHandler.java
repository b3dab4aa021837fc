/*
 * Connects the async HTTP client's JSON callbacks to the interpreter: a successful object body is
 * passed, with the stored handler, builder and continuation, to the interpreter, while a failure
 * collects the strings in the error body's meta.errors array and reports them with the status
 * code. Array-shaped bodies are only logged.
 */
package com.renmenix.findery.api.json;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.renmenix.findery.api.data.Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServiceResponseHandler<T extends Data, OT> extends JsonHttpResponseHandler {
    /**
     * Implemented by callers that can fetch a follow-up URL; interpret wraps it in a
     * DataContinuation when meta supplies a next URL.
     */
    public interface IContinuation {
        public void next(final String nextUrl);
    }

    private static final String TAG = "JsonResponseHandler";

    private final DataHandler<T> mHandler;
    private final DataBuilder<T> mBuilder;
    private final Interpreter<T, OT> mInterpreter;
    private final IContinuation mContinuation;
    private final String mTag;

    public ServiceResponseHandler(final String url, final DataHandler<T> handler, final DataBuilder<T> builder, final Interpreter<T, OT> interpreter) {
        // Without a continuation, handlers always receive the plain finish.
        this(url, handler, builder, interpreter, null);
    }
    public ServiceResponseHandler(final String url, final DataHandler<T> handler, final DataBuilder<T> builder, final Interpreter<T, OT> interpreter, final IContinuation continuation) {
        mHandler = handler;
        mInterpreter = interpreter;
        mBuilder = builder;
        mContinuation = continuation;
        // The tag prefixes each log line with the URL, since the URL is not stored in any other
        // field.
        mTag = String.format("%s (url: %s)", TAG, url);
    }


    @Override
    public void onSuccess(JSONObject o) {
        Timber.d(mTag + " Success");
        mInterpreter.interpret(o, mHandler, mBuilder, mContinuation);
    }


    @Override
    public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
        Timber.e(mTag + String.format(" failure to downloaded (statusCode=%s; o=%s)", statusCode, errorResponse));

        final ArrayList<String> errors = new ArrayList<String>();

        if (errorResponse != null) {

            try {
                final JSONObject jsonMeta = errorResponse.optJSONObject("meta");

                if (jsonMeta != null) {

                    // A missing or non-array "errors" throws here and is logged below, leaving the
                    // list empty.
                    final JSONArray jsonErrors = jsonMeta.getJSONArray("errors");

                    if (jsonErrors != null) {
                        for (int i = 0; i < jsonErrors.length(); i++) {
                            errors.add(jsonErrors.getString(i));
                        }
                    }

                }

            }
            catch (JSONException je) {
                Timber.e(mTag + " " + je.getMessage());
            }
        }



        // With no parsable error body the handler still gets an empty list, not null.
        if (mHandler != null) {
            mHandler.onFailure(statusCode, errors);
        }
    }

    @Override
    public void onSuccess(JSONArray arr) {
        Timber.w(mTag + " unsupported: array response");
    }
}
