// Stands in for Adjust's AdjustConfig.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String mText;

    /**
     * The context is ignored here, while Adjust's own config keeps it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        mText = appToken + " " + environment;
    }

    @Override
    public String toString() {
        return mText;
    }
}
