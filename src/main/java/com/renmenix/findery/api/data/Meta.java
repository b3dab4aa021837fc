/*
 * Wraps a response's meta block.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class Meta extends Data {
    public Meta(JSONObject object) {
        super(object);
    }

    /**
     * A missing status is taken as 200, and a missing count is -1 so that it stays distinct from a
     * real 0.
     */
    public int getHttpStatus() {
        return getInt("http_status", 200);
    }

    public String getNextUrl() {
        return getString("nextUrl");
    }

    public int getCount() {
        return getInt("count", -1);
    }
}
