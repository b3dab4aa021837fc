package com.renmenix.findery.notes;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AddCommentActivity;
import com.renmenix.findery.activities.EditCommentActivity;
import com.renmenix.findery.activities.FlagNoteActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.activities.NotesCardListActivity;
import com.renmenix.findery.activities.SignInActivity;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.TypedClickableSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteDetailsTest {
    /**
     * Server ids of ann, bob and ann's note, made anew for each test.
     */
    long mAnn, mBob, mNote;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAnn = Host.server.addUser("ann", "ann@x.org", "secret1");
        mBob = Host.server.addUser("bob", "bob@x.org", "secret1");
        long place = Host.server.addPlace("Cafe", "1 Main St", "Town", "US", 40.0, -70.0);
        // The #walk in the message becomes the note's one tag.
        mNote = Host.server.addNote(mAnn, "Hello", "A #walk by the sea", 40.0, -70.0, place, "public");
        Host.server.addNoteImage(mNote);
        // Three comments, one more than the note screen shows inline.
        for (String c : new String[] {"first", "second", "third"}) Host.server.addComment(mAnn, mNote, c);
        Host.server.addNotemap(mAnn, "Walks", "d", mNote);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Host.settle, again while another thread still runs the app's or its HTTP library's code. */
    static void settle() {
        // At most ten rounds, so a thread that never stops cannot hold the test forever.
        for (int i = 0; i < 10; i++) {
            Host.settle();
            // Done once no other thread is RUNNABLE with a frame from the app's package or from
            // com.loopj on its stack; blocked or waiting threads do not count.
            if (Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                    && e.getKey().getState() == Thread.State.RUNNABLE && Arrays.stream(e.getValue()).anyMatch(f ->
                    f.getClassName().startsWith("com.renmenix") || f.getClassName().startsWith("com.loopj")))) return;
        }
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // A note screen fills its title only after the note loads, so it is returned only once the
        // title is there.
        if (a instanceof NoteDetailsActivity) Host.settleUntil(() -> !text(a, R.id.label_note_title).isEmpty());
        return a;
    }

    static Intent next() {
        // Takes the oldest started intent not yet taken, or null if there is none; one call before
        // an action drops an earlier start, so the next call sees the one that action causes.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The options menu the activity's window holds. */
    static Menu panel(Activity a) {
        // Calls the window's hidden getPanelState for feature 0, the options panel, and reads the
        // menu field of the state it returns.
        Object state = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(state, "menu");
    }

    static List<String> menu(Activity a) {
        Menu m = panel(a);
        List<String> titles = new ArrayList<>();
        // Only visible items count, in menu order, which the exact list in the signed-out test
        // depends on.
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) titles.add(m.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void showsTheNoteOpenedFromALinkAListAndANotification() throws Exception {
        Host.signIn("bob", "secret1");
        NoteDetailsActivity a = open(NoteDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("findery://notes/" + mNote)));
        assertEquals("Hello", text(a, R.id.label_note_title));
        assertEquals("A #walk by the sea", text(a, R.id.label_note_message));
        assertEquals("by ann", text(a, R.id.label_note_author));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_note).getVisibility());
        assertEquals("Cafe", text(a, R.id.label_note_place_name));
        assertEquals("1 Main St", text(a, R.id.label_note_place_address));
        assertEquals("Walks", text(a, R.id.note_details_notemaps_list));
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_note_details_finders_container).getVisibility());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.list_note_details_finders)).getChildCount());
        ViewGroup comments = a.findViewById(R.id.comments_container);
        // Two of the three comments are shown inline, and the link counts the third as 1 more.
        assertEquals(2, comments.getChildCount());
        assertEquals("Show 1 more comments", text(a, R.id.show_all_comments));
        SupportMapFragment map = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.container_maps);
        // The mini map is centred on the note's latitude of 40, within 0.01.
        assertEquals(40.0, map.getMap().getCameraPosition().target.latitude, 0.01);

        TextView tags = a.findViewById(R.id.label_note_details_tags_list);
        // Each tag is followed by a space.
        assertEquals("walk ", tags.getText().toString());
        next();
        ((Spanned) tags.getText()).getSpans(0, 4, TypedClickableSpan.class)[0].onClick(tags);
        Activity list = open(NotesCardListActivity.class, next());
        RecyclerView cards = list.findViewById(R.id.items_list);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its first card
        // view.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1920);
        cards.getChildAt(0).findViewById(R.id.item_card).performClick();
        // Clicking the first card starts the note screen for mNote, the only note with that tag.
        Intent fromList = next();
        assertEquals(mNote, fromList.getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));
        assertEquals("Hello", text(open(NoteDetailsActivity.class, fromList), R.id.label_note_title));

        // The pending intent a notification for the note would carry; sending it must start a note
        // screen for the same id.
        Interactions.makePendingIntentForNote(list, mNote, false).send();
        Intent notified = next();
        assertEquals(mNote, notified.getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0));
        assertEquals("Hello", text(open(NoteDetailsActivity.class, notified), R.id.label_note_title));
    }

    @Test
    public void menuActsOnTheNoteForItsReader() throws Exception {
        // Menu titles are still compared in English with a French default locale.
        Locale.setDefault(Locale.FRENCH);
        Host.signIn("bob", "secret1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("findery://notes/" + mNote));
        NoteDetailsActivity a = open(NoteDetailsActivity.class, link);
        // Opening the note as bob leaves it found for him on the server, which is why Unfind is
        // offered.
        assertTrue(Host.server.noteAs(mNote, mBob).getJSONObject("currentUserData").getBoolean("isFound"));
        List<String> menu = menu(a);
        assertTrue(menu.contains("Favorite") && menu.contains("Unfind") && menu.contains("Flag"));
        // Bob has not favorited the note and is not its author, so Unfavorite and Delete stay
        // hidden.
        assertFalse(menu.contains("Unfavorite") || menu.contains("Delete"));

        shadowOf(a).clickMenuItem(R.id.action_favorite);
        settle();
        // The favoriters count becomes 1 and the menu swaps Favorite for Unfavorite; unfavoriting
        // hides the count again.
        assertEquals("1", text(a, R.id.list_note_details_favoriters_count));
        assertTrue(menu(a).contains("Unfavorite") && !menu(a).contains("Favorite"));
        shadowOf(a).clickMenuItem(R.id.action_unfavorite);
        settle();
        assertEquals(View.GONE, a.findViewById(R.id.list_note_details_favoriters_count).getVisibility());
        assertTrue(menu(a).contains("Favorite") && !menu(a).contains("Unfavorite"));
        assertFalse(Host.server.noteAs(mNote, mBob).getJSONObject("currentUserData").getBoolean("isFavorited"));

        shadowOf(a).clickMenuItem(R.id.action_unfind);
        settle();
        assertTrue(Host.server.noteAs(mNote, mBob).getJSONObject("currentUserData").getBoolean("isUnfound"));
        // Once unfound, the note no longer offers Unfind.
        assertFalse(menu(a).contains("Unfind"));

        next();
        shadowOf(a).clickMenuItem(R.id.action_share);
        // Share starts a chooser, and the intent it wraps in EXTRA_INTENT carries the note's
        // server link as its text.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Host.server.noteAs(mNote, mBob).getString("link"), share.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.label_note_translate).performClick();
        settle();
        // The translation comes from the server with its prefix and replaces the shown message.
        assertEquals("[translated] A #walk by the sea", text(a, R.id.label_note_message));

        shadowOf(a).clickMenuItem(R.id.action_flag);
        FlagNoteActivity flag = open(FlagNoteActivity.class, next());
        // The flag action stays disabled until a reason is chosen; idling the main looper lets the
        // screen enable it after the radio button is checked.
        assertFalse(panel(flag).findItem(R.id.action_flag).isEnabled());
        ((RadioButton) flag.findViewById(R.id.flag_note_radio_button_policy)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel(flag).findItem(R.id.action_flag).isEnabled());
        shadowOf(flag).clickMenuItem(R.id.action_flag);
        settle();
        // The server records the flag with type policy.
        assertEquals("policy", Host.server.noteAs(mNote, mBob).getJSONArray("flags").getJSONObject(0).getString("type"));
    }

    @Test
    public void signedOutActionsAskToSignInFirstThenCarryOn() throws Exception {
        NoteDetailsActivity a = open(NoteDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("findery://notes/" + mNote)));
        // Signed out, the menu offers neither Unfind, Delete nor Flag, and its items come in
        // exactly this order.
        assertEquals(Arrays.asList("Share", "Favorite", "Add to notemap", "Search", "Add note", "Add people", "Help"), menu(a));
        next();
        a.findViewById(R.id.comment_button_favorite).performClick();
        // The inline comment's favorite button starts sign-in, with action id 8, instead of
        // favoriting.
        assertEquals(8, next().getIntExtra(SignInActivity.EXTRA_ACTION_ID, 0));
        shadowOf(a).clickMenuItem(R.id.action_favorite);
        // The menu's favorite also asks for sign-in; after signing in there, the app carries out
        // the favorite for bob.
        SignInActivity signIn = open(SignInActivity.class, next());
        ((EditText) signIn.findViewById(R.id.signin_username_or_email)).setText("bob");
        ((EditText) signIn.findViewById(R.id.signin_password)).setText("secret1");
        signIn.findViewById(R.id.button_sign_in).performClick();
        settle();
        assertTrue(Host.server.noteAs(mNote, mBob).getJSONObject("currentUserData").getBoolean("isFavorited"));
    }

    @Test
    public void authorDeletesTheNoteAndItLeavesTheLists() {
        Host.signIn("ann", "secret1");
        NoteDetailsActivity a = open(NoteDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("findery://notes/" + mNote)));
        assertTrue(menu(a).contains("Delete"));
        shadowOf(a).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete asks for confirmation first; idling lets the dialog show, and its positive button
        // confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        // The server no longer returns the note, even to its author.
        assertEquals(null, Host.server.noteAs(mNote, mAnn));
        Cursor c = a.getContentResolver().query(TransientContract.instance().noteUri(mNote), null, null, null, null);
        // The note is also gone from the app's local store under its transient note URI.
        assertEquals(0, c.getCount());
    }

    @Test
    public void commentsArePagedPostedEditedDeletedAndFavorited() throws Exception {
        // With 22 more, the note has 25 comments, 23 more than the two shown inline.
        for (int i = 0; i < 22; i++) Host.server.addComment(mAnn, mNote, "more " + i);
        Host.signIn("bob", "secret1");
        NoteDetailsActivity a = open(NoteDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("findery://notes/" + mNote)));
        Host.settleUntil(() -> !text(a, R.id.show_all_comments).isEmpty());
        assertEquals("Show 23 more comments", text(a, R.id.show_all_comments));
        // The first such button in the screen belongs to the first inline comment; once favorited,
        // the unfavorite button shows in its place.
        a.findViewById(R.id.comment_button_favorite).performClick();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.comment_button_unfavorite).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.comment_button_favorite).getVisibility());

        next();
        a.findViewById(R.id.show_all_comments_section).performClick();
        AddCommentActivity comments = open(AddCommentActivity.class, next());
        ListView list = comments.findViewById(R.id.comments_listview);
        // The full comment screen lists all 25.
        assertEquals(25, list.getAdapter().getCount());
        // Posting with an empty text box sends nothing, so the server still has 25.
        comments.findViewById(R.id.btn_post).performClick();
        settle();
        assertEquals(25, Host.server.commentsAs(mNote, mBob).size());
        ((EditText) comments.findViewById(R.id.new_comment_text)).setText("nice");
        comments.findViewById(R.id.btn_post).performClick();
        settle();
        // The new comment is the 26th, at index 25, on the server and in the list, and the note
        // screen's link now says 24 more.
        assertEquals("nice", Host.server.commentsAs(mNote, mBob).get(25).getString("comment"));
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("Show 24 more comments", text(a, R.id.show_all_comments));

        // Favoriting from the full list works the same way on the top row's buttons.
        list.getChildAt(0).findViewById(R.id.comment_button_favorite).performClick();
        settle();
        assertTrue(Host.server.commentsAs(mNote, mBob).get(0).getJSONObject("currentUserData").getBoolean("isFavorited"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.comment_button_unfavorite).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.comment_button_favorite).getVisibility());

        // Long-clicking the new comment opens an action mode whose menu offers edit and delete.
        longClick(comments, list, 25).performIdentifierAction(R.id.edit, 0);
        EditCommentActivity edit = open(EditCommentActivity.class, next());
        ((EditText) edit.findViewById(R.id.comment_text)).setText("nicer");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        settle();
        assertEquals("nicer", Host.server.commentsAs(mNote, mBob).get(25).getString("comment"));
        longClick(comments, list, 25).performIdentifierAction(R.id.delete, 0);
        settle();
        // Deleting it brings both the server and the list back to 25.
        assertEquals(25, Host.server.commentsAs(mNote, mBob).size());
        assertEquals(25, list.getAdapter().getCount());
    }

    static Menu longClick(Activity a, ListView list, int position) {
        // Calls the long-click listener directly with no view, so the listener must work from the
        // position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        // The action mode the long click started is read from the action bar's private field.
        ActionMode mode = ReflectionHelpers.getField(a.getActionBar(), "mActionMode");
        return mode.getMenu();
    }
}
