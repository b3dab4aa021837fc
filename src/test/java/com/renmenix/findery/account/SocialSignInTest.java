/*
 * Robolectric tests of Facebook and Google sign-up and sign-in, run against Host's server. setUp
 * installs a fixed Plus.sPerson whose picture URL points at the server, and the Facebook side uses
 * GraphUser.sDevice's id. Sign-up taps a launch button, waits until the sign-up button is enabled,
 * supplies a username and waits for sign-in. Sign-in first links a server user to the social id,
 * then taps the matching button on the sign-in screen.
 */
package com.renmenix.findery.account;

import android.widget.EditText;

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.LaunchActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.authentication.CurrentUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.renmenix.findery.account.SignInTest.next;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // googleSignsIn links a server user to this id. The image URL is served by Host, so
        // googleSignsUp can check that the picture became an avatar.
        Plus.sPerson = new Person("100000000000000000001", "Test User", Host.baseUrl + "/images/0");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Opens onboarding from the start, taps one of its buttons and returns the sign-in screen it opens. */
    private static SignInActivity fromLaunch(int button) {
        Robolectric.buildActivity(MainActivity.class).setup();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next(LaunchActivity.class)).setup().get();
        launch.findViewById(button).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup().get();
        Host.settle();
        return signIn;
    }

    private static void signUpAs(SignInActivity signIn, String username) {
        // Nobody may be signed in yet, so the wait on signedIn below can only be met by this
        // sign-up.
        assertFalse(CurrentUser.signedIn());
        // The username is typed only once the button is enabled. Tapping before then would not
        // start a sign-up, and the final wait would not end.
        Host.settleUntil(() -> signIn.findViewById(R.id.button_sign_up).isEnabled());
        ((EditText) signIn.findViewById(R.id.signup_username)).setText(username);
        signIn.findViewById(R.id.button_sign_up).performClick();
        Host.settleUntil(CurrentUser::signedIn);
    }

    private static void signInWith(int button) {
        SignInActivity signIn = fromLaunch(R.id.label_launch_sign_in);
        signIn.findViewById(button).performClick();
        Host.settleUntil(CurrentUser::signedIn);
        // A successful social sign-in must also close the sign-in screen.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void facebookSignsUp() {
        signUpAs(fromLaunch(R.id.button_launch_facebook_sign_up), "fbuser");
        assertEquals("fbuser", CurrentUser.username());
    }

    @Test
    public void facebookSignsIn() {
        Host.server.setFacebookId(Host.server.addUser("fbold", "fb@example.com", "pw1234"), GraphUser.sDevice.getId());
        signInWith(R.id.button_facebook_sign_in);
        assertEquals("fbold", CurrentUser.username());
    }

    @Test
    public void googleSignsUp() throws Exception {
        signUpAs(fromLaunch(R.id.button_launch_google_sign_up), "gpuser");
        assertEquals("gpuser", CurrentUser.username());
        // the Google picture becomes the new user's avatar
        Host.settle();
        Host.keepTokens();
        assertTrue(Host.get("usernames/gpuser").contains("\"hasAvatar\":true"));
    }

    @Test
    public void googleSignsIn() {
        // Links a fresh server user to the Google person's id, so tapping the Google button signs
        // in as gpold without a sign-up form.
        Host.server.setGoogleId(Host.server.addUser("gpold", "gp@example.com", "pw1234"), Plus.sPerson.getId());
        signInWith(R.id.button_google_sign_in);
        assertEquals("gpold", CurrentUser.username());
    }
}
