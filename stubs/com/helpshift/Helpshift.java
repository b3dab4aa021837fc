// Stands in for Helpshift: records the calls to the log and shows nothing.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class Helpshift {
    public static void install(Application application, String apiKey, String domain, String appId) {
        Log.i("Helpshift", "install " + domain + " " + appId);
    }

    /**
     * Only logs; no FAQ or conversation screen opens, as it would with Helpshift.
     */
    public static void showFAQs(Activity activity) {
        Log.i("Helpshift", "showFAQs");
    }

    public static void showConversation(Activity activity) {
        Log.i("Helpshift", "showConversation");
    }

    public static void showAlertToRateApp(String url, Object listener) {
        Log.i("Helpshift", "showAlertToRateApp " + url);
    }
}
