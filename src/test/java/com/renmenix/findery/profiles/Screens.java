/*
 * Helpers the profile tests share to reach screens and read them without a device. Started screens
 * are taken from the application's queue of started intents and built through Robolectric. Texts
 * are read by laying out the root view at 1080 by 1920 and walking the visible views. until and
 * await retry with Host.settle at most ten times and then return without failing, so callers must
 * assert the result themselves.
 */
package com.renmenix.findery.profiles;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenix.findery.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives screens for the profile tests: the screen the app started last, visible texts. */
final class Screens {
    private Screens() {
    }

    /** Builds the last activity of the given type the app started, and settles. */
    static <T extends Activity> T open(Class<T> type) {
        // Drains the whole queue and keeps the last intent that matches. Other intents taken from
        // the queue are dropped, so a later open cannot find them.
        Intent i, found = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(type.getName())) found = i;
        }
        if (found == null) throw new AssertionError("not started: " + type.getSimpleName());
        // Building from the found intent gives the activity its extras, such as the author id
        // checked in AuthorProfileTest.
        T a = Robolectric.buildActivity(type, found).setup().get();
        Host.settle();
        return a;
    }

    /** The texts of the visible text views under v, laid out on a phone screen. */
    static List<String> texts(View v) {
        // Measures and lays out the root, not v, so views deep in the tree get bounds. A
        // RecyclerView shows no children until it has been laid out.
        v.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.getRootView().layout(0, 0, 1080, 1920);
        List<String> rv = new ArrayList<>();
        collect(v, rv);
        return rv;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts under v once it shows all the wanted ones (settling between looks), or at the last look. */
    static List<String> until(View v, String... wanted) {
        List<String> rv = texts(v);
        // Makes at most ten more looks. With no wanted texts the first look is returned at once.
        for (int i = 0; i < 10 && !rv.containsAll(java.util.Arrays.asList(wanted)); i++) {
            Host.settle();
            rv = texts(v);
        }
        return rv;
    }

    /** Settles until ok holds, at most ten times. */
    static void await(java.util.function.BooleanSupplier ok) {
        for (int i = 0; i < 10 && !ok.getAsBoolean(); i++) Host.settle();
    }

    static List<String> until(Activity a, String... wanted) {
        return until(a.getWindow().getDecorView(), wanted);
    }

    /** Clicks the view under v that shows the text, or its nearest clickable parent. */
    static void click(View v, String text) {
        until(v, text);
        // until runs first so the text has had time to appear before the search.
        View found = find(v, text);
        if (found == null) throw new AssertionError(text + " not in " + texts(v));
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
    }

    static View find(View v, String text) {
        // texts is called only to lay out the tree. Its result is discarded.
        texts(v);
        return findLaidOut(v, text);
    }

    private static View findLaidOut(View v, String text) {
        // Skips hidden subtrees, so text in a GONE or INVISIBLE view is never matched. The first
        // match in depth-first order wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findLaidOut(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View v, List<String> into) {
        // Texts are collected in depth-first order, and empty ones are included.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }
}
