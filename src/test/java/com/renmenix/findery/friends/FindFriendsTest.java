/*
 * Robolectric tests of finding and following friends: featured users, user search, Facebook
 * connect and disconnect, address-book contacts, and contact invites. setUp starts Host's server,
 * creates users mel and ann with one note by ann, and signs in as mel. Each test then acts as mel
 * and checks the server's state through Host.get or Host.server. started and open take the first
 * queued start of a type and build that screen. row and text read list rows once the ListView's
 * children have been made.
 */
package com.renmenix.findery.friends;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AddFriendsActivity;
import com.renmenix.findery.activities.AddFriendsContactsActivity;
import com.renmenix.findery.activities.AddFriendsFacebookActivity;
import com.renmenix.findery.activities.PYKContactActivity;
import com.renmenix.findery.activities.PeopleActivity;
import com.renmenix.findery.activities.SearchFriendsActivity;
import com.renmenix.findery.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /**
     * Server ids from addUser, used to build server paths such as users/<id>/followers.
     */
    private long mMe, mAnn;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mMe = Host.server.addUser("mel", "mel@example.com", "secret1");
        mAnn = Host.server.addUser("ann", "ann@example.com", "secret1");
        Host.server.addNote(mAnn, "Ann's note", "Hello", 40.7, -74.0);
        Host.signIn("mel", "secret1");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    public static Intent started(Class<?> type) {
        Intent next;
        // Unlike Screen.open, this returns the first matching intent. Only the intents ahead of it
        // are dropped, and later ones stay queued.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    public static <T extends Activity> T open(Class<T> type) {
        T a = Robolectric.buildActivity(type, started(type)).setup().get();
        Host.settle();
        return a;
    }

    @Test
    public void featuredUsersAreListedAndFollowable() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        AddFriendsActivity add = open(AddFriendsActivity.class);
        ListView list = add.findViewById(R.id.featured_list);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // performClick returns true only when a click listener handled the tap, so this also
        // proves the follow button is wired.
        assertTrue(list.getChildAt(0).findViewById(R.id.button_item_featured_user_follow).performClick());
        Host.settle();
        // The follow is checked on the server by listing ann's followers for mel's username.
        assertTrue(Host.get("users/" + mAnn + "/followers").contains("\"username\":\"mel\""));
    }

    static View row(Activity a, int listId, int i) {
        ListView list = a.findViewById(listId);
        // ListView rows exist only after layout. populateItems creates them so getChildAt can
        // return row i, or null if i is past the last row.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsUsersByNameAndEmptiesOnNoMatch() {
        Robolectric.buildActivity(AddFriendsActivity.class).setup().get()
                .findViewById(R.id.label_add_friends_search_title).performClick();
        SearchFriendsActivity search = open(SearchFriendsActivity.class);
        EditText field = search.findViewById(R.id.edit_search_friends_text);
        ListView list = search.findViewById(R.id.list_search_friends_result);
        field.setText("an");
        // "an" matches ann. The wait ends once any result arrives.
        Host.settleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals("ann", text(row(search, R.id.list_search_friends_result, 0), R.id.label_item_search_user_username));
        field.setText("zzz");
        // The list must empty again for a query that matches nobody, so old results must not stay
        // behind.
        Host.settleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void facebookConnectsListsMatchedFriendsAndDisconnects() throws Exception {
        // Before connecting, ann is the only server user with a Facebook id, so she is the only
        // possible match in mel's friend list.
        Host.server.setFacebookId(mAnn, "200");
        AddFriendsActivity add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        Host.settle();
        add.findViewById(R.id.button_add_friends_facebook).performClick();
        Host.settle();
        AddFriendsFacebookActivity fb = open(AddFriendsFacebookActivity.class);
        // Connecting links mel's server record to the device's Facebook id, checked by looking
        // that id up on the server.
        assertTrue(Host.get("users/facebook?facebook_id=" + GraphUser.sDevice.getId()).contains("\"username\":\"mel\""));
        assertEquals("ann", text(row(fb, R.id.facebook_friends_list, 0), R.id.label_item_add_friends_social_name));

        add = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        Host.settle();
        // A fresh AddFriendsActivity must show the Facebook button as activated once mel is
        // connected, and tapping it still opens the friends list.
        assertTrue(add.findViewById(R.id.button_add_friends_facebook).isActivated());
        add.findViewById(R.id.button_add_friends_facebook).performClick();
        Host.settle();
        fb = open(AddFriendsFacebookActivity.class);
        assertEquals("ann", text(row(fb, R.id.facebook_friends_list, 0), R.id.label_item_add_friends_social_name));
        fb.findViewById(R.id.button_add_friends_facebook_disconnect).performClick();
        Host.settle();
        assertEquals(AddFriendsActivity.SOCIAL_ACCOUNT_DISCONNECT_RESULT_CODE, shadowOf(fb).getResultCode());
        // After disconnecting, looking up the device's Facebook id must throw
        // FileNotFoundException. Any response at all fails the test as still connected.
        try {
            Host.get("users/facebook?facebook_id=" + GraphUser.sDevice.getId());
            throw new AssertionError("still connected");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void contactsKnownToTheServerAreListedAndFollowed() throws Exception {
        // The contacts get ids 1 and 2 in this order, which matches rows 0 and 1 below.
        AddressBook.set(new String[]{"Ann A", "ann@example.com"}, new String[]{"Zed", "zed@example.com"});
        Robolectric.buildActivity(AddFriendsActivity.class).setup().get()
                .findViewById(R.id.button_add_friends_contacts).performClick();
        Host.settle();
        AddFriendsContactsActivity contacts = open(AddFriendsContactsActivity.class);
        View ann = row(contacts, R.id.contacts_friends_list, 0), zed = row(contacts, R.id.contacts_friends_list, 1);
        // ann's address belongs to a server user, so her row shows the username "ann" in the email
        // label. zed is unknown, so his row shows the raw address and an invite label.
        assertEquals("ann", text(ann, R.id.label_item_add_friends_contacts_email));
        assertEquals("zed@example.com", text(zed, R.id.label_item_add_friends_contacts_email));
        assertEquals(View.VISIBLE, zed.findViewById(R.id.label_item_add_friends_contacts_invite).getVisibility());
        ann.findViewById(R.id.button_item_add_friends_contacts_follow).performClick();
        Host.settle();
        assertTrue(Host.get("users/" + mAnn + "/followers").contains("\"username\":\"mel\""));
    }

    @Test
    public void aContactIsInvited() throws Exception {
        AddressBook.set(new String[]{"Zed", "zed@example.com"});
        Robolectric.buildActivity(PeopleActivity.class).setup().get()
                .findViewById(R.id.button_people_invite_contacts).performClick();
        PYKContactActivity pyk = open(PYKContactActivity.class);
        ListView list = pyk.findViewById(android.R.id.list);
        assertEquals("zed@example.com", text(row(pyk, android.R.id.list, 0), R.id.email_contact));
        // Clicking the only row invites zed, and the server records the invitation under mel's id.
        shadowOf(list).performItemClick(0);
        Host.settle();
        assertTrue(Host.server.invited(mMe).contains("zed@example.com"));
    }
}
