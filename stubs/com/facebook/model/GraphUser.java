// Stands in for the Facebook SDK 3.x GraphUser; sDevice is the device's Facebook user, which a run may set (email may be null).
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    /**
     * A class with a public constructor here, where the SDK's GraphUser is an interface over a
     * GraphObject.
     */
    public static GraphUser sDevice = new GraphUser("100000000000001", "Test User", "test.user@example.com");

    private final Map<String, Object> mProperties = new HashMap<>();

    public GraphUser(String id, String name, String email) {
        mProperties.put("id", id);
        mProperties.put("name", name);
        mProperties.put("email", email);
    }

    public String getId() {
        return (String) mProperties.get("id");
    }

    public String getName() {
        return (String) mProperties.get("name");
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
