/*
 * A Robolectric test that MainActivity builds its drawer and four-page pager, and starts
 * onboarding only on the first run. startedActivities takes every queued start request from
 * Robolectric and returns the short class names. That also empties the queue between the two
 * starts.
 */
package com.renmenix.findery.activities;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static List<String> startedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        Intent next;
        // Each call removes one intent from the queue, so the loop leaves it empty. Names are
        // relative to the app package, for example ".activities.LaunchActivity".
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            names.add(next.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void startsToTabsAndDrawerAndOnboardsOnlyOnTheFirstRun() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.findViewById(R.id.navigation_drawer));
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // A count of 2 means two onboarding starts (LaunchActivity or WalkthroughActivity) were
        // requested by the first start.
        assertEquals(2, startedActivities().stream()
                .filter(n -> n.equals(".activities.LaunchActivity") || n.equals(".activities.WalkthroughActivity")).count());

        // Building a second MainActivity stands for a later run. The first call already emptied
        // the queue, so any onboarding start counted here came from this start alone.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        assertEquals(0, startedActivities().stream()
                .filter(n -> n.equals(".activities.LaunchActivity") || n.equals(".activities.WalkthroughActivity")).count());
    }
}
