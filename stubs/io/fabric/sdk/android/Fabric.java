// Stands in for Fabric: records the kits to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    /**
     * Only logs, while Fabric initializes each kit and returns its instance.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
    }
}
