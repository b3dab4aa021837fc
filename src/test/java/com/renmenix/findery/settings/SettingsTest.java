/*
 * Drives the settings screens against the server and checks that each change lasts: notification
 * choices, password, email, profile name, avatar, and the walkthrough. Each test starts the server
 * and signs in as mel. The helpers build settings, type into fields and click, and click always
 * settles afterwards so assertions can follow it directly. Results are read back from the server
 * through Host.get, from the sign-in state, or from the activities' finishing flags and result
 * codes.
 */
package com.renmenix.findery.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.ChangeEmailActivity;
import com.renmenix.findery.activities.ChangePasswordActivity;
import com.renmenix.findery.activities.EditProfileActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NotificationsActivity;
import com.renmenix.findery.activities.PasswordResetActivity;
import com.renmenix.findery.activities.SettingsActivity;
import com.renmenix.findery.activities.UserProfileActivity;
import com.renmenix.findery.activities.WalkthroughActivity;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.renmenix.findery.friends.FindFriendsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private long mMe;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mMe = Host.server.addUser("mel", "mel@example.com", "secret1");
        Host.signIn("mel", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Builds and sets up a new settings activity, then waits for its startup work before handing
     * it back.
     */
    private static SettingsActivity settings() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.settle();
        return s;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    @Test
    public void notificationSettingsAreSavedAndReadBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // Drawer item 1 opens settings.
        shadowOf((ListView) main.findViewById(R.id.list_drawer_sections)).performItemClick(1);
        click(open(SettingsActivity.class), R.id.button_notifications);
        NotificationsActivity n = open(NotificationsActivity.class);
        CheckBox box = n.findViewById(R.id.checkbox_email_follows);
        // Email for new followers starts checked. One click turns it off and sends the change to
        // the server, where the stored value becomes 0.
        assertTrue(box.isChecked());
        box.performClick();
        Host.settle();
        assertTrue(Host.get("users/" + mMe + "/settings").contains("\"send_new_follower_emails\":0"));

        // Clearing the default preferences removes any local copy, so the new activity below can
        // only show what it loads from the server: follows off and leaves still on.
        PreferenceManager.getDefaultSharedPreferences(n).edit().clear().commit();
        n = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Host.settle();
        assertFalse(((CheckBox) n.findViewById(R.id.checkbox_email_follows)).isChecked());
        assertTrue(((CheckBox) n.findViewById(R.id.checkbox_email_leaves)).isChecked());
    }

    @Test
    public void changedPasswordSignsInAfterSignOutAndTheOldOneFails() {
        click(settings(), R.id.button_change_password);
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        // A wrong current password keeps the screen open and raises an alert dialog; the second
        // try, with the right password, finishes it.
        type(change, R.id.edit_change_password_current, "wrong1");
        type(change, R.id.edit_change_password_new, "secret2");
        click(change, R.id.button_change_password_save);
        assertFalse(change.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        type(change, R.id.edit_change_password_current, "secret1");
        click(change, R.id.button_change_password_save);
        assertTrue(change.isFinishing());

        SettingsActivity s = settings();
        click(s, R.id.button_sign_out);
        // Sign-out goes ahead only through the positive button of its confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(CurrentUser.signedIn());
        assertTrue(s.isFinishing());

        new ApiServiceClient(s).signIn("mel", "secret1");
        // A plain settle is used instead of settleUntil, because signing in with the old password
        // must leave the user signed out.
        Host.settle();
        assertFalse(CurrentUser.signedIn());
        new ApiServiceClient(s).signIn("mel", "secret2");
        Host.settleUntil(CurrentUser::signedIn);
        assertTrue(CurrentUser.signedIn());
    }

    @Test
    public void changedEmailIsTheOneAPasswordResetFinds() {
        click(settings(), R.id.button_change_email);
        ChangeEmailActivity change = open(ChangeEmailActivity.class);
        type(change, R.id.edit_change_email, "mel2@example.com");
        click(change, R.id.button_change_email_save);
        assertTrue(change.isFinishing());

        // The old address is passed in as the EMAIL extra. Submitting with it leaves the screen
        // open, and only the changed address finishes it with RESULT_OK.
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class,
                new Intent().putExtra("com.renmenix.findery.activities.extras.EMAIL", "mel@example.com")).setup().get();
        click(reset, R.id.button_password_reset);
        assertFalse(reset.isFinishing());
        type(reset, R.id.edit_password_reset_email, "mel2@example.com");
        click(reset, R.id.button_password_reset);
        assertTrue(reset.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
    }

    @Test
    public void editedNameShowsOnTheProfile() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile is opened for the signed-in user's own id, which gives UserProfileActivity
        // with its edit button.
        Interactions.startProfileActivity(main, mMe);
        UserProfileActivity profile = open(UserProfileActivity.class);
        click(profile, R.id.profile_button_edit_profile);
        EditProfileActivity edit = open(EditProfileActivity.class);
        type(edit, R.id.edit_profile_name, "Mel Newname");
        click(edit, R.id.button_edit_profile_save);
        assertTrue(edit.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself. The edit screen's
        // result code and intent are therefore handed to the profile, along with the intent the
        // profile started for result.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.settle();
        assertEquals("Mel Newname", ((TextView) profile.findViewById(R.id.profile_label_full_name)).getText().toString());
    }

    @Test
    public void avatarPickedBeforeARotationIsSaved() throws Exception {
        // ImageIO writes an 8 by 8 RGB PNG on the JVM, giving a real image file that the picker's
        // result can point to.
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        Host.settle();
        click(edit.get(), R.id.edit_profile_avatar);
        // Item 1 of the avatar dialog is chosen, and the activity it starts for result is answered
        // with the photo's file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // recreate destroys and rebuilds the activity as a rotation does. The save after it must
        // still upload the picked photo, which the server then reports as hasAvatar true.
        edit.recreate();
        click(edit.get(), R.id.button_edit_profile_save);
        Host.settleUntil(() -> edit.get().isFinishing());
        assertTrue(Host.get("usernames/mel").contains("\"hasAvatar\":true"));
    }

    @Test
    public void walkthroughPagesToItsEndAndCloses() {
        WalkthroughActivity w = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        ViewPager pager = w.findViewById(R.id.walkthrough_pager);
        // Pages are moved one at a time from index 1, and the main looper is idled after each
        // move.
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Ending on index 3 means the adapter holds four pages.
        assertEquals(3, pager.getCurrentItem());
        // The last fragment the manager holds is taken as the final page, and its get started
        // label closes the walkthrough.
        w.getSupportFragmentManager().getFragments().get(w.getSupportFragmentManager().getFragments().size() - 1)
                .getView().findViewById(R.id.label_walkthrough_getstarted).performClick();
        assertTrue(w.isFinishing());
    }
}
