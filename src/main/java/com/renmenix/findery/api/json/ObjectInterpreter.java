/*
 * Treats the response's "data" member as a single JSON object and builds exactly one model from it
 * for the handler.
 */
package com.renmenix.findery.api.json;

import com.renmenix.findery.api.data.Data;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ObjectInterpreter<T extends Data> extends Interpreter<T, JSONObject> {

    @Override
    protected void interpretContents(final JSONObject contents, final DataHandler<T> handler, final DataBuilder<T> builder) {
        handler.data(builder.make(contents));
    }

    @Override
    protected JSONObject getContents(final JSONObject o) {
        JSONObject contents = null;

        try {
            contents = o.getJSONObject("data");
        } catch (JSONException e) {
            Timber.w("failed to find data section");
        }


        // Null when "data" is absent or not an object, which leads interpret to call dataMissing.
        return contents;
    }
}
