/*
 * These Robolectric tests run the app's background pieces against Host's local server. One test
 * signs alice in and checks that sync stores her notes, notemap and settings in the user database
 * and schedules an hourly periodic sync. It then checks that a second profile sync stores each
 * association only once. Another test feeds a last known location and an activity-recognition
 * result and checks the shown address and the local broadcast. A third test checks that the
 * location service stops reporting fixes after it is destroyed. The last test checks
 * CurrentLocation's search-area updates directly, with no server. receive() collects local
 * broadcasts for one action into a list that the tests inspect.
 */
package com.renmenix.findery.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.SettingsActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.authentication.FinderyAuthenticator;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.helpers.UserOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void syncFillsUserDbAfterSignIn() {
        long alice = Host.server.addUser("alice", "alice@example.com", "pw1234");
        long bob = Host.server.addUser("bob", "bob@example.com", "pw1234");
        long mine = Host.server.addNote(alice, "Mine", "my note", 40.0, -74.0);
        Host.server.addNotemap(alice, "Trips", "my map", mine);
        long his = Host.server.addNote(bob, "His", "his note", 40.0, -74.0);
        Host.server.favorite(alice, his);
        Host.server.follow(bob, alice);
        Host.server.follow(alice, bob);
        // addNotemap returns the new notemap's id, which is passed straight to followNotemap.
        Host.server.followNotemap(alice, Host.server.addNotemap(bob, "Rides", "his map", his));

        new ApiServiceClient(mApp).signIn("alice", "pw1234");
        Host.settleUntil(CurrentUser::signedIn);
        Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup();
        SQLiteDatabase db = new UserOpenHelper(mApp).getReadableDatabase();
        String a = String.valueOf(alice);
        // The test waits until alice has a settings row, and the counts that follow assume sync
        // has stored her data by then.
        Host.settleUntil(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM settings WHERE author_id = ?", new String[]{a}) > 0);

        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM notes WHERE author_id = ? AND _id = ?", new String[]{a, String.valueOf(mine)}));
        // Only "Trips" belongs to alice; "Rides" is bob's, so exactly one row matches her id.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM notemaps WHERE author_id = ?", new String[]{a}));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM settings WHERE author_id = ?", new String[]{a}));
        Account account = AccountManager.get(mApp).getAccountsByType(FinderyAuthenticator.TYPE)[0];
        // The period of a periodic sync is in seconds, so 3600 means hourly. get(0) expects at
        // least one periodic sync to be registered for the account.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, UserContract.instance().authority()).get(0).period);

        // a second sync keeps each favorite, follower, followed author and followed notemap once
        CurrentUser.requestImmediateSync(CurrentUser.SYNC_TYPE_PROFILE_ONLY);
        Host.settle();
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM assoc_author_favorites WHERE author_id = ? AND note_id = ?", new String[]{a, String.valueOf(his)}));
        // There are two follow relations in all, bob to alice and alice to bob. After two syncs
        // the table must still hold 2 rows, not 4.
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM assoc_author_followers", null));
        // This is the row for alice as the followed author and bob as her follower.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM assoc_author_followers WHERE author_id = ? AND follower_id = ?", new String[]{a, String.valueOf(bob)}));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM assoc_notemap_followed WHERE author_id = ?", new String[]{a}));
    }

    @Test
    public void locationAndMotionReachTheApp() throws Exception {
        // The place sits at the same coordinates as the last known location set next, so looking
        // up that location gives this address.
        Host.server.addPlace("Cafe", "12 Main Street", "Springfield", "USA", 40.0, -74.0);
        setLastKnownLocation((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // The receiver is registered before the activity is built, so no early broadcast is
        // missed.
        List<Intent> motions = receive("com.renmenix.findery.event.USER_IN_MOTION");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertTrue(((TextView) main.findViewById(R.id.label_location_address)).getText().toString().startsWith("12 Main Street"));
        assertTrue(((TextView) main.findViewById(R.id.label_location_region)).getText().toString().contains("Springfield"));

        // With FLAG_NO_CREATE, only an existing PendingIntent for this service intent is returned,
        // and null otherwise. Calling send on null would throw, so the call below also shows that
        // the app registered activity recognition with this intent.
        PendingIntent recognition = PendingIntent.getService(mApp, 0,
                new Intent(mApp, ActivityRecognitionIntentService.class), PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent carries a result saying "in a vehicle" with confidence 90. The
        // assertions then expect these values as the event's name and confidence extras.
        recognition.send(mApp, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90))));
        Host.settle();
        assertEquals("in_vehicle", motions.get(0).getStringExtra("com.renmenix.findery.extra.USER_IN_MOTION.NAME"));
        assertEquals(90, motions.get(0).getIntExtra("com.renmenix.findery.extra.USER_IN_MOTION.CONFIDENCE", 0));
    }

    @Test
    public void locationUpdatesEndWhenTheLocationServiceStops() {
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        Location here = setLastKnownLocation(manager);
        List<Intent> fixes = receive("com.renmenix.findery.event.location.CONNECTED");
        // The service is created and sent the connect action, with flags 0 and start id 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                new Intent(mApp, LocationService.class).setAction("com.renmenix.findery.action.LOCATION.CONNECT")).create().startCommand(0, 1);
        Host.settle();
        // Fixes broadcast while connecting are dropped, so only later fixes are counted.
        fixes.clear();
        Location there = new Location(here);
        there.setLatitude(41.0);
        // the service stops while its thread looks the new fix's address up (the server held busy)
        synchronized (Host.server) {
            shadowOf(manager).simulateLocation(there);
            // Idling the main looper delivers the simulated fix before the service is destroyed,
            // so its address lookup is already under way.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
        Host.settle();
        // The fix whose lookup was running when the service stopped is still broadcast.
        assertFalse(fixes.isEmpty());
        fixes.clear();
        there.setLatitude(42.0);
        shadowOf(manager).simulateLocation(there);
        Host.settle();
        // A fix that arrives after destruction produces no broadcast, so the location updates have
        // ended.
        assertTrue(fixes.isEmpty());
    }

    /**
     * This sets only the GPS provider's fix, timestamped now, at 40.0, -74.0. The coordinates
     * match the place added in the motion test.
     */
    private static Location setLastKnownLocation(LocationManager manager) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0);
        here.setLongitude(-74.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    /**
     * Intents are appended in the order they are delivered. The returned list is the same one the
     * receiver fills, so later broadcasts show up in it.
     */
    private List<Intent> receive(String event) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(event));
        return received;
    }

    @Test
    public void walkingAwayInSmallStepsLeavesTheSearchArea() {
        List<LatLngBounds> areas = new ArrayList<>();
        CurrentLocation location = new CurrentLocation();
        // steps of about 200 m north: the third one is outside the first area's 500 m
        for (int step = 0; step <= 3; step++) {
            // The callback is given each new search area as it is chosen, and it returns null.
            location.update(new LatLng(40.0 + step * 0.0018, -74.0), bounds -> {
                areas.add(bounds);
                return null;
            });
        }
        // One area is made at the start point. The only other is made at step 3, about 600 m
        // (0.0054 degrees) north, which leaves the first area.
        assertEquals(2, areas.size());
        // The second area is built around the point reached at step 3.
        assertTrue(areas.get(1).contains(new LatLng(40.0054, -74.0)));
    }
}
