/*
 * Checks that web links to the site open the matching screen inside the app, and that pages with
 * no screen of their own load in the app's web view. Each link goes through view(), which lets the
 * package manager pick the activity the way a tapped link would. webPage() then reads what a link
 * screen has loaded. Host's server is started before each test and stopped after it, and test data
 * is added before any link is opened.
 */
package com.renmenix.findery.links;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renmenix.findery.Host;
import com.renmenix.findery.R;
import com.renmenix.findery.activities.AuthorProfileActivity;
import com.renmenix.findery.activities.LaunchActivity;
import com.renmenix.findery.activities.NoteDetailsActivity;
import com.renmenix.findery.activities.NotemapDetailsCardListActivity;
import com.renmenix.findery.discover.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {
    /**
     * Intent extra key under which the profile and note screens carry the API id they were opened
     * for.
     */
    private static final String API_ID = "com.renmenix.findery.activities.extras.API_ID";

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Opens the link as the system does: the screen whose manifest filter takes it. */
    @SuppressWarnings("unchecked")
    private static Activity view(String url) throws Exception {
        // An implicit view intent with only an action and data, so the manifest's intent filters
        // alone decide where it goes.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no filter accepts the URL, so an unrouted link fails
        // the test here.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        // Making the intent explicit gives the built activity the same component a system launch
        // would give it.
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(r.activityInfo.name), i).setup().get();
        Host.settle();
        return a;
    }

    /** The web page the link shows, with no spinner over it. */
    private static String webPage(Activity link) {
        WebView web = link.findViewById(R.id.findery_link_webview);
        boolean spinning = link.findViewById(R.id.findery_link_progress_bar).getVisibility() == View.VISIBLE;
        // Returns null instead of a URL whenever the web view is hidden or the spinner is up, so
        // an assertEquals against the expected URL fails in those cases too.
        return web.getVisibility() == View.VISIBLE && !spinning ? shadowOf(web).getLastLoadedUrl() : null;
    }

    @Test
    public void siteAndDetailsLinksOpenTheirScreens() throws Exception {
        long bob = Host.server.addUser("bob", "b@x.com", "secret1");
        long note = Host.server.addNote(bob, "Old Mill", "m", 1, 1);
        long map = Host.server.addNotemap(bob, "Mills", "", note);

        // A bare username path opens that author's profile, and the profile's id extra must be
        // bob's.
        view("https://findery.com/bob");
        assertEquals(bob, Screen.open(AuthorProfileActivity.class).getIntent().getLongExtra(API_ID, 0));
        view("https://findery.com/bob/notes/" + note);
        assertEquals(note, Screen.open(NoteDetailsActivity.class).getIntent().getLongExtra(API_ID, 0));
        // A slug before the id, as in old-mill-<id>, must resolve to the same note as the plain
        // id.
        view("https://findery.com/bob/notes/old-mill-" + note);
        assertEquals(note, Screen.open(NoteDetailsActivity.class).getIntent().getLongExtra(API_ID, 0));
        view("https://findery.com/bob/notemaps/mills-" + map);
        // The notemap screen reads its id from a different extra key than the note and profile
        // screens.
        assertEquals(map, Screen.open(NotemapDetailsCardListActivity.class).getIntent().getLongExtra("extra_destination_api_id", 0));
        // A path with no screen, like faq, or an unknown username, like nobody, falls back to the
        // web view loading the very same URL.
        assertEquals("https://findery.com/faq", webPage(view("https://findery.com/faq")));
        assertEquals("https://findery.com/nobody", webPage(view("https://findery.com/nobody")));

        // The second host routes the same paths, over plain http as well as https.
        view("http://map.example/bob/notes/old-mill-" + note);
        assertEquals(note, Screen.open(NoteDetailsActivity.class).getIntent().getLongExtra(API_ID, 0));
        view("https://map.example/bob/notemaps/mills-" + map);
        assertEquals(map, Screen.open(NotemapDetailsCardListActivity.class).getIntent().getLongExtra("extra_destination_api_id", 0));
    }

    @Test
    public void theOnboardingsTermsAndPrivacyLinksOpenTheSitesPages() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView privacy = launch.findViewById(R.id.label_launch_privacy_policy);
        // The label's styled text must hold exactly two URL spans, terms first and privacy second.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            // Clicking a span starts a view intent, and its URL is fed back through view(), so the
            // app's own link routing must show it.
            links[i].onClick(privacy);
            String page = shadowOf(launch).getNextStartedActivity().getDataString();
            assertEquals(i == 0 ? "https://findery.com/terms" : "https://findery.com/privacy", webPage(view(page)));
        }
    }
}
