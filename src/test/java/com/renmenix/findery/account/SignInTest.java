/*
 * An end-to-end test of the account flow against the API server. A wrong password shows the
 * failure dialog, whose button opens password reset. The email address with the right password
 * signs in, and signing out from settings removes the stored token. Activities are built by hand
 * from the intents the app starts, which next takes from Robolectric's queue, and Host.settleUntil
 * waits out the network work between steps. MainActivity stays alive throughout so its tabs can be
 * checked after each change.
 */
package com.renmenix.findery.account;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.LaunchActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.PasswordResetActivity;
import com.renmenix.findery.activities.SettingsActivity;
import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;
import com.renmenix.findery.fragments.SignInFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * JUnit builds a new instance for each test method, and Robolectric gives each one a new
     * application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so users added in one test are gone in the next.
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Discards other started intents until it finds one for c. The queue is consumed, so a second
     * call for the same activity needs a second start.
     */
    static Intent next(Class<?> c) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(c.getName())) return i;
        }
        throw new AssertionError("not started: " + c);
    }

    static Class<?> tab(MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Only the class of the item is compared, never an attached fragment.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getClass();
    }

    private String token() {
        // The test expects a non-empty token after sign-in and null after sign-out.
        return new UserAuthorsRepository(mApp, UserContract.instance(), new UserOpenHelper(mApp)).lookupTokenForUser("alice");
    }

    @Test
    public void signsInFailsResetsAndSignsOut() {
        Host.server.addUser("alice", "alice@example.com", "right1");
        // MainActivity is built first. With nobody signed in it starts LaunchActivity, which next
        // then takes from the queue.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next(LaunchActivity.class)).setup().get();
        launch.findViewById(R.id.label_launch_sign_in).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup().get();
        ((EditText) signIn.findViewById(R.id.signin_username_or_email)).setText("alice");
        ((EditText) signIn.findViewById(R.id.signin_password)).setText("wrong");
        // Resetting clears any earlier dialog, so the wait below ends only on a dialog this click
        // shows.
        ShadowAlertDialog.reset();
        signIn.findViewById(R.id.button_sign_in).performClick();
        // The server's reply arrives on another thread, so the test waits for a dialog to appear
        // rather than just for quiet.
        Host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(CurrentUser.signedIn());
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_message_sign_in_failed), shadowOf(failed).getMessage().toString());
        // The failure dialog's positive button leads to PasswordResetActivity. idle runs the
        // click's posted work before the queue is checked.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next(PasswordResetActivity.class));

        // the field takes the email address too
        ((EditText) signIn.findViewById(R.id.signin_username_or_email)).setText("alice@example.com");
        ((EditText) signIn.findViewById(R.id.signin_password)).setText("right1");
        signIn.findViewById(R.id.button_sign_in).performClick();
        Host.settleUntil(CurrentUser::signedIn);
        assertTrue(CurrentUser.signedIn());
        // A successful sign-in finishes the LaunchActivity that started the flow.
        assertTrue(launch.isFinishing());
        assertFalse(token().isEmpty());
        // Signed in, tab 2 is FollowingFragment. After sign-out, tab 3 is checked for
        // SignInFragment.
        assertEquals("FollowingFragment", tab(main, 2).getSimpleName());

        ListView drawer = main.findViewById(R.id.list_drawer_sections);
        // Position 1 of the drawer opens settings. The view argument can be null because only the
        // item-click listener is exercised.
        drawer.performItemClick(null, 1, 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(SettingsActivity.class)).setup().get();
        settings.findViewById(R.id.button_sign_out).performClick();
        // Confirms the sign-out prompt. idle then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-out may finish in the background, so the test waits until CurrentUser reports it.
        Host.settleUntil(() -> !CurrentUser.signedIn());
        assertFalse(CurrentUser.signedIn());
        assertTrue(settings.isFinishing());
        assertNull(token());
        assertEquals(SignInFragment.class, tab(main, 3));
        // after a sign-in and a sign-out the discover tab holds one set of lists
        Fragment home = ((FragmentStatePagerAdapter) ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter()).getItem(0);
        // The tab's child FragmentManager is read directly, so the count covers every list
        // fragment it holds.
        assertEquals(7, home.getChildFragmentManager().getFragments().size());
    }
}
