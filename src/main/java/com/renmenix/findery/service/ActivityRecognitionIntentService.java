/*
 * Receives activity recognition results as an IntentService, which runs each Intent on one
 * background worker thread, one at a time. For an Intent carrying a result it takes the most
 * probable detected activity, maps its type code to a lowercase name, and sends the confidence,
 * type code and name as extras of a local broadcast within the app's process. Intents that are
 * null or carry no result are dropped with no broadcast.
 */
package com.renmenix.findery.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import timber.log.Timber;

public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        // The string names the worker thread the IntentService creates; the no-argument
        // constructor lets the system instantiate the service.
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // Checked before extraction, so an Intent that reached the service without recognition
            // data produces no broadcast.
            if (ActivityRecognitionResult.hasResult(intent)) {

                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();

                int confidence = mostProbableActivity.getConfidence();
                int activityType = mostProbableActivity.getType();
                String activityName = getNameFromType(activityType);

                broadcastMotion(confidence, activityType, activityName);
            }
        }
    }

    private void broadcastMotion(int confidence, int type, String name) {
        Timber.d(String.format("sending motion event(confidence=%s; type=%s; name=%s)", confidence, type, name));
        // notify in-app listeners about the detected motion
        Intent i = new Intent();
        // The action and extra keys are literals, not constants from Actions, so any receiver must
        // register and read with these exact strings.
        i.setAction("com.renmenix.findery.event.USER_IN_MOTION");
        i.putExtra("com.renmenix.findery.extra.USER_IN_MOTION.CONFIDENCE", confidence);
        i.putExtra("com.renmenix.findery.extra.USER_IN_MOTION.TYPE", type);
        i.putExtra("com.renmenix.findery.extra.USER_IN_MOTION.NAME", name);

        // LocalBroadcastManager delivers only to receivers registered in this process, and nothing
        // leaves the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            // Any other DetectedActivity code not named above, such as WALKING or RUNNING, is
            // reported as "unknown", while the numeric type still goes out unchanged in the TYPE
            // extra.
            default:
                return "unknown";
        }
    }


}
