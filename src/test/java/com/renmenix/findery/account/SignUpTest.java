/*
 * Robolectric tests of email sign-up, run against the server that Host starts before each test and
 * stops after it. signUp walks from MainActivity through LaunchActivity to SignInActivity,
 * building each screen from the intent the one before it started (found with SignInTest.next).
 * fill types the three fields, taps sign up and settles until a user is signed in or an alert
 * dialog appears. The success test checks the stored account and token, the finished screens and
 * the main tab. The failure test reuses one SignInActivity for two attempts.
 */
package com.renmenix.findery.account;

import android.accounts.AccountManager;
import android.app.Application;
import android.widget.EditText;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.LaunchActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.authentication.FinderyAuthenticator;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.data.helpers.UserOpenHelper;
import com.renmenix.findery.data.repositories.UserAuthorsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.renmenix.findery.account.SignInTest.next;
import static com.renmenix.findery.account.SignInTest.tab;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept in fields so a test can later check that LaunchActivity finished and which tab
     * MainActivity shows.
     */
    private MainActivity mMain;
    private LaunchActivity mLaunch;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private SignInActivity signUp(String username, String email, String password) {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mLaunch = Robolectric.buildActivity(LaunchActivity.class, next(LaunchActivity.class)).setup().get();
        mLaunch.findViewById(R.id.label_launch_sign_up_email).performClick();
        return fill(Robolectric.buildActivity(SignInActivity.class, next(SignInActivity.class)).setup().get(), username, email, password);
    }

    private static SignInActivity fill(SignInActivity signIn, String username, String email, String password) {
        ((EditText) signIn.findViewById(R.id.signup_username)).setText(username);
        ((EditText) signIn.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signup_password)).setText(password);
        // Clearing the latest dialog means the settle condition and dialogMessage only see a
        // dialog raised by this tap, not one left over from an earlier attempt on the same screen.
        ShadowAlertDialog.reset();
        signIn.findViewById(R.id.button_sign_up).performClick();
        // Waiting for either outcome lets the success test and the error test share this helper;
        // without the dialog condition, a failed sign-up would never meet the wait.
        Host.settleUntil(() -> CurrentUser.signedIn() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return signIn;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signsUpWithEmailFromOnboarding() {
        SignInActivity signIn = signUp("newbie", "newbie@example.com", "secret1");

        assertTrue(CurrentUser.signedIn());
        assertEquals("newbie", AccountManager.get(mApp).getAccountsByType(FinderyAuthenticator.TYPE)[0].name);
        // The repository is built over the user database helper, so this confirms that a token for
        // newbie was stored locally, not just on the server.
        assertFalse(new UserAuthorsRepository(mApp, UserContract.instance(), new UserOpenHelper(mApp)).lookupTokenForUser("newbie").isEmpty());
        assertTrue(mLaunch.isFinishing());
        assertTrue(signIn.isFinishing());
        assertEquals("FollowingFragment", tab(mMain, 2).getSimpleName());
    }

    @Test
    public void emptyFieldOrTakenNameShowsTheError() {
        SignInActivity signIn = signUp("", "someone@example.com", "secret1");
        assertEquals(mApp.getString(R.string.dialog_message_username_blank), dialogMessage());

        // The user is added only after the first attempt, so the second attempt passes the local
        // blank check and fails with the server's taken-name message.
        Host.server.addUser("taken", "taken@example.com", "secret1");
        fill(signIn, "taken", "other@example.com", "secret1");
        assertTrue(dialogMessage().contains("Username has already been taken"));
        assertFalse(CurrentUser.signedIn());
        // getAccounts with no type filter must be empty, so neither failed attempt left an account
        // of any type.
        assertEquals(0, AccountManager.get(mApp).getAccounts().length);
    }
}
