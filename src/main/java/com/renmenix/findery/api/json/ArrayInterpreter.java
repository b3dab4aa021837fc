/*
 * Reads the response's "data" member as a JSON array, builds one model per element with the given
 * builder and passes each to the handler in array order. The base Interpreter decides when these
 * steps run.
 */
package com.renmenix.findery.api.json;

import com.renmenix.findery.api.data.Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ArrayInterpreter<T extends Data> extends Interpreter<T, JSONArray> {
    @Override
    protected void interpretContents(JSONArray contents, DataHandler<T> handler, DataBuilder<T> builder) {
        final int length = contents.length();
        for (int i=0; i<length; i++) {
            try {
                // An element that is not a JSON object throws here; it is logged and skipped, so
                // the remaining elements are still delivered.
                handler.data(builder.make(contents.getJSONObject(i)));
            }
            catch (JSONException e) {
                Timber.w("failed to coerce into object: " + i);
            }
        }
    }

    @Override
    protected JSONArray getContents(final JSONObject o) {
        JSONArray  contents = null;

        try {
            contents = o.getJSONArray("data");
        } catch (JSONException e) {
            Timber.w("failed to get data section as JSONArray", e);
        }


        // Null when "data" is absent or not an array, which makes interpret call dataMissing
        // instead of start's follow-up steps.
        return contents;
    }
}
