// Stands in for the Facebook SDK 3.x Request: "me" is the device's Facebook user (GraphUser.sDevice) while the session is open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Runnable mCall;

    private Request(Runnable call) {
        mCall = call;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        // Nothing is requested over the network here, and executeAsync returns nothing, where the
        // SDK's executeAsync returns a RequestAsyncTask.
        return new Request(() -> callback.onCompleted(session.isOpened() ? GraphUser.sDevice : null, new Response()));
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(mCall);
    }
}
