/*
 * Checks that server pushes become one summed-up notification and that tapping or dismissing it
 * behaves as expected. It also checks that the help screen reaches its FAQ, feedback and about
 * targets. push() delivers a payload through PushManager, waits until a new titled notification is
 * posted, and returns it while keeping it in sLast for the next call. Each test runs with mel
 * signed in, and with ann and one of ann's notes on the server.
 */
package com.renmenix.findery.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.common.collect.ImmutableMap;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.HelpActivity;
import com.renmenix.findery.activities.MainActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static com.renmenix.findery.friends.FindFriendsTest.open;
import static com.renmenix.findery.friends.FindFriendsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndHelpTest {
    /**
     * The last notification push returned. It is static so that the wait can tell a new
     * notification object from the one already seen.
     */
    private static Notification sLast;
    private long mAnn, mNote;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.server.addUser("mel", "mel@example.com", "secret1");
        mAnn = Host.server.addUser("ann", "ann@example.com", "secret1");
        mNote = Host.server.addNote(mAnn, "Ann's note", "Hello", 40.7, -74.0);
        // mel is signed in and receives the pushes; ann is their actor and the owner of the note
        // they point to.
        Host.signIn("mel", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Payload values are strings, so the ids are concatenated onto an empty string, and apiId
     * fills both news_item_id and api_id.
     */
    private static Notification push(String alert, long actor, long apiId, String type) {
        PushManager.shared().deliver(alert, ImmutableMap.of("actor_id", "" + actor, "news_item_id", "" + apiId,
                "api_id", "" + apiId, "news_type", type));
        // The summary is posted from the service's own thread once the sender's details are stored.
        Host.settleUntil(() -> !posted().isEmpty() && posted().get(0) != sLast && shadowOf(posted().get(0)).getContentTitle() != null);
        List<Notification> all = posted();
        // Exactly one notification is expected each time: later pushes replace the earlier one
        // instead of stacking.
        assertEquals(1, all.size());
        return sLast = all.get(0);
    }

    @Test
    public void pushesAreShownSummedUpOpenedAndCleared() throws Exception {
        Host.settle();
        Notification n = push("ann commented on your note", mAnn, mNote, "comment");
        assertEquals("ann", shadowOf(n).getContentTitle().toString());
        assertEquals("ann commented on your note", shadowOf(n).getContentText().toString());
        n = push("ann follows you", mAnn, mAnn, "follow");
        // After a comment and then a follow, the single notification's title switches to the
        // multiple form formatted with 2.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title_multiple, 2),
                shadowOf(n).getContentTitle().toString());
        // Tapping opens the profile for the newest push, the follow, whose api id is ann's user
        // id.
        n.contentIntent.send();
        Host.settle();
        assertEquals(mAnn, started(AuthorProfileActivity.class).getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));

        n = push("ann commented on your note", mAnn, mNote, "comment");
        // The title is back to ann, so opening the notification reset the count.
        assertEquals("ann", shadowOf(n).getContentTitle().toString());
        n.deleteIntent.send();
        Host.settle();
        n = push("ann commented on your note", mAnn, mNote, "comment");
        // The title is again single after the delete intent, so dismissing also resets the count.
        assertEquals("ann", shadowOf(n).getContentTitle().toString());
        n.contentIntent.send();
        Host.settle();
        // A comment push opens note details with the note's id.
        assertEquals(mNote, started(NoteDetailsActivity.class).getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));

        // a kind the code doesn't name opens the "You" feed
        n = push("ann mentioned you", mAnn, mNote, "mention");
        n.contentIntent.send();
        Host.settle();
        // The main activity is rebuilt from the intent the tap started, and it must land on pager
        // index 3.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void helpReachesFaqFeedbackAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        // Drawer item 0 opens help.
        shadowOf((ListView) main.findViewById(R.id.list_drawer_sections)).performItemClick(0);
        HelpActivity help = open(HelpActivity.class);
        help.findViewById(R.id.help_button_faq).performClick();
        help.findViewById(R.id.help_button_feedback).performClick();
        // The Helpshift calls are checked through log lines under the Helpshift tag, keeping only
        // those that start with show, in order.
        assertEquals(List.of("showFAQs", "showConversation"), ShadowLog.getLogsForTag("Helpshift").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("show")).collect(Collectors.toList()));
        help.findViewById(R.id.help_button_about).performClick();
        Intent about = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // About opens a view intent whose URL ends in /about.
        assertTrue(about.getDataString().endsWith("/about"));
    }
}
