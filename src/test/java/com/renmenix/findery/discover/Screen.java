/*
 * Static helpers for the discover tests. setLocation puts a fresh GPS fix into Robolectric's
 * shadow LocationManager as the last known location. texts walks a view tree and collects the text
 * of visible TextViews. open drains the started-activity queue and builds the last intent for the
 * requested class.
 */
package com.renmenix.findery.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenix.findery.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the discover, search, maps and links tests: the device's location, screens' texts and started screens. */
public final class Screen {

    public static void setLocation(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix carries the current time, not the default of zero.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The texts of the visible text views under v, one a line. */
    public static String texts(View v) {
        // Any view that is not VISIBLE hides its whole subtree, so a visible child inside a gone
        // parent adds nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Any TextView subclass counts, such as a Button. Each text ends with a newline, and
        // children follow their parent in order.
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Starts the last screen of this class that the app asked for (other ones dropped) and settles. */
    public static <T extends Activity> T open(Class<T> cls) {
        Intent i, last = null;
        // The whole queue is drained, so intents for other classes are dropped and a later open
        // cannot find them.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) last = i;
        }
        if (last == null) throw new AssertionError("not started: " + cls.getSimpleName());
        // Building from the queued intent keeps the extras the app put in it.
        T a = Robolectric.buildActivity(cls, last).setup().get();
        Host.settle();
        return a;
    }
}
