/*
 * Integer codes for search result kinds, plus a map from a type string to its code in which only
 * "note" is registered, mapped to TYPE_NOTE.
 */
package com.renmenix.findery.data.associations;

import com.google.common.collect.Maps;

import java.util.Map;

public class SearchTypes {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NOTE = 1;
    public static final int TYPE_NOTEMAP = 2;
    public static final int TYPE_USER = 3;
    public static final int TYPE_PLACE = 4;

    public static final Map<String, Integer> TYPES = Maps.newHashMap();
    static {
        TYPES.put("note", TYPE_NOTE);
    }
}
