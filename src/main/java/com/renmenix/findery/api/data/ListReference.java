/*
 * Describes a paged list from its "meta" block: the URL of the next page and the total count.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class ListReference extends Data {
    public ListReference(JSONObject object) {
        super(object);
    }

    public String getNextUrl() {
        return getString("nextUrl");
    }

    /**
     * Returns 0 when "count" is missing or not numeric.
     */
    public long getCount() {
        Long count = getLong("count");
        return count == null ? 0 : count;
    }

    @Override
    public String toString() {
        return String.format("ListReference[nextUrl=%s; count=%s]", this.getNextUrl(), this.getCount());
    }
}
