/*
 * Drives the app under Robolectric the way a device would. startServer resets shared state and
 * points the app at a new ApiServer. settle pumps the main looper, started services and queued
 * sync requests until things go quiet. stop destroys the services and the server. SERVICES, server
 * and baseUrl are static and shared by every test in the JVM, so each run must begin with
 * startServer before signIn, get or settle, and end with stop.
 */
package com.renmenix.findery;

import android.app.Application;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.Preferences;
import com.renmenix.findery.data.helpers.TransientOpenHelper;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.server.ApiServer;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.sync.SyncAdapter;
import com.renmenix.findery.utils.geocoderplus.GeocoderV3;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric doesn't do on its own, shared by the start and the tests:
 * the stand-in API server behind the app's settings, the services the app starts, the syncs it
 * requests, and waiting until the app's background work is done.
 */
public final class Host {
    /**
     * Keyed by service class name, so each service is created once per run and later intents reach
     * the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    public static ApiServer server;
    /**
     * Set by startServer without a trailing slash. The API preference gets baseUrl + "/", and
     * geocoding gets baseUrl + "/geocode/json".
     */
    public static String baseUrl;

    private Host() {
    }

    /** Starts a new stand-in server and points the app's API and geocoder settings at it. */
    public static ApiServer startServer() throws Exception {
        // Cleared first so that controllers and sync requests from an earlier test do not carry
        // into this one.
        SERVICES.clear();
        // Locked because app threads may add requests through SyncRequests.requestSync at the same
        // time.
        synchronized (SyncRequests.REQUESTS) {
            SyncRequests.REQUESTS.clear();
        }
        // first opens copy the databases from the assets: done here, before the app's threads race to do it
        new TransientOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        new UserOpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Done after the databases exist and before the server starts, so CurrentUser and local
        // broadcasts belong to this test's application.
        resetCurrentUser();
        server = new ApiServer();
        String base = server.start();
        baseUrl = base;
        // Written before any request, so the app's first call already reaches this server.
        Preferences.setStringPreference(RuntimeEnvironment.getApplication(), "preferences.findery.api.BASE_URL", base + "/");
        // A static field, so it redirects every GeocoderV3 until it is set again.
        GeocoderV3.BASE_URL = base + "/geocode/json";
        return server;
    }

    /** Ends the run: the services the app started stop, as when its process ends, then the server. */
    public static void stop() {
        // Each service gets onDestroy once, however many intents it handled.
        for (ServiceController<? extends Service> controller : SERVICES.values()) controller.destroy();
        SERVICES.clear();
        server.stop();
    }

    /** Signs a user of the stand-in server in through the app's own service. */
    public static void signIn(String username, String password) {
        new ApiServiceClient(RuntimeEnvironment.getApplication()).signIn(username, password);
        // signIn only starts the request. settleUntil stops trying after 20 settles, so the check
        // below turns a timeout into a clear failure.
        settleUntil(CurrentUser::signedIn);
        if (!CurrentUser.signedIn()) throw new IllegalStateException("sign-in failed for " + username);
        try {
            // Storing the tokens lets peekAuthToken, and so get and the Authenticators shadow,
            // find them without asking the authenticator again.
            keepTokens();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Runs the work the sign-in set off, such as syncs, before the caller goes on.
        settle();
    }

    /** Runs the main looper, started services and requested syncs until nothing has happened for a while. */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        // Ends after 50 quiet passes in a row, at least one second given the 20 ms sleep. If work
        // never stops, it ends after 1500 passes, at least 30 seconds.
        for (int i = 0; i < 1500 && quiet < 50; i++) {
            // Read before idle, because idle empties the queue and would hide that there was work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Services started while another service handles its intent are picked up by this same
            // loop.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                startService(intent);
            }
            Object[] sync;
            while ((sync = nextSync()) != null) {
                busy = true;
                runSync((Account) sync[0], (String) sync[1], (Bundle) sync[2]);
            }
            // Any work resets the count. Only a pass with no work and no app thread running counts
            // as quiet.
            quiet = busy || appThreadsRunning() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether another thread is running the app's or the server's code, or an HTTP request is in flight. */
    private static boolean appThreadsRunning() {
        // Stack traces are used so that any thread inside app or server code counts, whoever
        // created it.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            // A waiting thread in app code, such as an idle pool worker, counts only when an HTTP
            // request is on its stack.
            boolean running = e.getKey().getState() == Thread.State.RUNNABLE;
            for (StackTraceElement f : e.getValue()) {
                // a request in flight, even while the HTTP client waits to retry it
                if (f.getClassName().startsWith("com.loopj.android.http.AsyncHttpRequest")) return true;
                if (running && f.getClassName().startsWith("com.renmenix")) return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = SERVICES.get(name);
        try {
            if (controller == null) {
                // The service is created but not started here. onStartCommand below is called
                // directly for every intent, with startId 1 each time.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        controller.get().onStartCommand(intent, 0, 1);
    }

    private static Object[] nextSync() {
        synchronized (SyncRequests.REQUESTS) {
            // poll returns null on an empty queue, which ends the loop in settle.
            return SyncRequests.REQUESTS.poll();
        }
    }

    private static void runSync(Account account, String authority, Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The sync runs on the calling thread with a new SyncAdapter and a SyncResult that is then
        // dropped.
        ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(authority);
        new SyncAdapter(app, true).onPerformSync(account, extras, authority, provider, new SyncResult());
        provider.close();
    }

    /** The stand-in server's JSON answer to a GET of path, as the signed-in user (token kept by keepTokens) if any. */
    public static String get(String path) throws java.io.IOException {
        java.net.URLConnection c = new java.net.URL(baseUrl + "/" + path).openConnection();
        android.accounts.AccountManager am = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        String type = com.renmenix.findery.authentication.FinderyAuthenticator.TYPE;
        // Every account of the app's type sets the same header, so with several accounts the last
        // one's token is sent. With no account, no Authorization header is sent.
        for (Account a : am.getAccountsByType(type)) c.setRequestProperty("Authorization", "Bearer " + am.peekAuthToken(a, type));
        // An HTTP error status makes getInputStream throw IOException instead of returning the
        // body.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Gives this test's application its own CurrentUser and local broadcasts (statics outlive an earlier test's app). */
    public static void resetCurrentUser() {
        // A null INSTANCE lets init build a new CurrentUser. Clearing mInstance makes
        // LocalBroadcastManager bind to the current application on its next use.
        ReflectionHelpers.setStaticField(CurrentUser.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        CurrentUser.init(RuntimeEnvironment.getApplication());
    }

    /** The system's part of AccountManager.getAuthToken: keeps the token the app's authenticator gives each account. */
    public static void keepTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.accounts.AccountManager am = android.accounts.AccountManager.get(app);
        String type = com.renmenix.findery.authentication.FinderyAuthenticator.TYPE;
        for (Account a : am.getAccountsByType(type)) {
            // The authenticator is called directly, outside AccountManager and with no response
            // object. The KEY_AUTHTOKEN value from its bundle is what gets stored.
            am.setAuthToken(a, type, new com.renmenix.findery.authentication.FinderyAuthenticator(app)
                    .getAuthToken(null, a, type, null).getString(android.accounts.AccountManager.KEY_AUTHTOKEN));
        }
    }

    /** Settles until done holds (an HTTP reply may come after a quiet spell, e.g. the first in a run). */
    public static void settleUntil(java.util.function.BooleanSupplier done) {
        // Runs at most 20 settles and returns quietly if done still fails, so callers check done
        // themselves.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) settle();
    }
}
