/*
 * Routes a link opened through a VIEW intent to the right screen. Listed site pages load in an
 * embedded web view, and a note link that ends in a numeric id opens note details at once. Other
 * note, notemap or profile links are resolved by an API call whose answer arrives as a local
 * broadcast. While waiting, a progress bar shows with a ten-second timeout. The receiver then
 * either starts the details or profile screen and finishes, or falls back to the web view when the
 * username is invalid.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;

public class FinderyLinkActivity extends ChildActivity {

    protected ProgressBar mProgressBar;
    protected TextView mEmptyListTextView;
    private WebView mWebView;
    /**
     * Holds 1 for a note lookup or 0 for a notemap lookup; the receiver reads the same two values
     * from the by-username type extra.
     */
    private int mDetailsType;
    private String mUrlData;
    private ApiServiceClient mApiClient;

    /**
     * Prefixes of site pages shown in the web view instead of native screens. Both schemes are
     * listed because matching is a plain lowercase prefix test. The notes/leave entry keeps that
     * page from being handled as a note link.
     */
    private String[] FINDERY_LINKS = {
            "https://findery.com/directory",
            "https://findery.com/faq",
            "https://findery.com/help",
            "https://findery.com/about",
            "https://findery.com/press",
            "https://findery.com/jobs",
            "https://findery.com/community",
            "https://findery.com/terms",
            "https://findery.com/privacy",
            "https://findery.com/copyright",
            "https://findery.com/developer",
            "https://findery.com/search",
            "https://findery.com/places",
            "https://findery.com/notes/leave",
            "https://findery.com/destinations",
            "https://findery.com/map",
            "https://findery.com/settings",
            "https://findery.com/reset_password",
            "http://findery.com/directory",
            "http://findery.com/faq",
            "http://findery.com/help",
            "http://findery.com/about",
            "http://findery.com/press",
            "http://findery.com/jobs",
            "http://findery.com/community",
            "http://findery.com/terms",
            "http://findery.com/privacy",
            "http://findery.com/copyright",
            "http://findery.com/developer",
            "http://findery.com/search",
            "http://findery.com/places",
            "http://findery.com/notes/leave",
            "http://findery.com/destinations",
            "http://findery.com/map",
            "http://findery.com/settings",
            "http://findery.com/reset_password"};
    /**
     * Milliseconds (10 s) before a pending lookup is given up: the progress bar hides and the
     * empty label shows.
     */
    private static final long PROGRESS_BAR_TIMEOUT = 10000;
    protected Handler mHandler = new Handler();
    /**
     * Posted with the timeout when a lookup starts; hideProgressBar removes it, so it runs only
     * when no answering broadcast has hidden the bar in time.
     */
    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mEmptyListTextView != null) {
                mEmptyListTextView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findery_link);
        mWebView = (WebView) findViewById(R.id.findery_link_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.findery_link_progress_bar);
        mEmptyListTextView = (TextView) findViewById(R.id.label_findery_link_empty_list);
        mApiClient = new ApiServiceClient(this);

        // Anything other than a VIEW intent with a non-empty data string closes the activity
        // straight away.
        final String action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            mUrlData = getIntent().getDataString();
            if (!TextUtils.isEmpty(mUrlData)) {
                if (isWebviewLink(mUrlData)) {
                    loadUrlToWebView();
                } else {
                    // Registered before any request is sent, so the answering broadcast has a
                    // listener.
                    register();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
                    if (mUrlData.contains("/notes/")) {
                        // The last path segment decides. For a link ending in notes/12345, the
                        // segment 12345 parses as a long, so note details open with id 12345 and
                        // no API call is made. A slug, or the empty segment after a trailing
                        // slash, fails the parse and goes to a lookup.
                        if (isNumeric(mUrlData.substring(mUrlData.lastIndexOf("/") + 1))) {
                            long noteApiId = Long.parseLong(mUrlData.substring(mUrlData.lastIndexOf("/") + 1));
                            Interactions.startNoteDetails(this, noteApiId);
                            this.finish();
                        } else {
                            mDetailsType = 1;
                            // Adding 12 skips the 12-character host-and-slash prefix, so the API
                            // gets the path after the host, for example notes/some-slug.
                            mApiClient.details(mDetailsType, mUrlData.substring(mUrlData.indexOf("findery.com/") + 12));
                        }
                    } else if (mUrlData.contains("/notemaps/")) {
                        mDetailsType = 0;
                        mApiClient.details(mDetailsType, mUrlData.substring(mUrlData.indexOf("findery.com/") + 12));
                    } else {
                        // Any other link is taken as a profile: its last segment is sent as a
                        // username. The receiver opens the profile on API_ID or falls back to the
                        // web view on INVALID_USERNAME.
                        String userName = mUrlData.substring(mUrlData.lastIndexOf("/") + 1);
                        mApiClient.authorApiId(userName);
                    }
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
    }

    /**
     * Case-insensitive prefix match against the list; the first match stops the scan, and no match
     * returns false.
     */
    private boolean isWebviewLink(String dataLink) {
        boolean result = false;
        String dataLinkLower = dataLink.toLowerCase();
        for (String link : FINDERY_LINKS) {
            if (dataLinkLower.startsWith(link)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.author_info.API_ID");
        filter.addAction("com.renmenix.findery.event.author.INVALID_USERNAME");
        filter.addAction("com.renmenix.findery.event.BY_USERNAME");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Handles answers to the lookups started in onCreate. A by-username answer whose type is
     * neither 0 nor 1 is ignored, which leaves the progress bar to its timeout.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            if ("com.renmenix.findery.event.author_info.API_ID".equals(act)) {
                hideProgressBar();
                if (intent.getAction().equals("com.renmenix.findery.event.author_info.API_ID")) {
                    FinderyLinkActivity.this.finish();
                    // A missing id extra reads as 0, which is still passed on to the profile
                    // screen.
                    long apiId = intent.getLongExtra("com.renmenix.findery.extra.author_info.API_ID", 0);
                    Interactions.startProfileActivity(FinderyLinkActivity.this, apiId);
                }
            } else if ("com.renmenix.findery.event.BY_USERNAME".equals(act)) {
                int type = intent.getIntExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", -1);
                if (type == 1) {
                    long apiId = intent.getLongExtra("com.renmenix.findery.extra.BY_USERNAME_ID", 0);
                    Interactions.startNoteDetails(FinderyLinkActivity.this, apiId);
                    finish();
                } else if (type == 0) {
                    long apiId = intent.getLongExtra("com.renmenix.findery.extra.BY_USERNAME_ID", 0);
                    Interactions.startNotemapDetails(FinderyLinkActivity.this, apiId);
                    finish();
                }
            } else if ("com.renmenix.findery.event.author.INVALID_USERNAME".equals(act)) {
                hideProgressBar();
                // mUrlData is still the original link here, so the site page opens in the web view
                // in place of a native profile.
                loadUrlToWebView();
            }
        }
    };

    private void loadUrlToWebView() {
        if (!TextUtils.isEmpty(mUrlData)) {
            // JavaScript is turned on before the page loads; an empty URL hides the web view
            // instead.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(mUrlData);
            mWebView.setVisibility(View.VISIBLE);
        } else {
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Removing the pending timeout runnable keeps it from later showing the empty label after a
     * result has already arrived.
     */
    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mHandler != null && mProgressBarRunnable != null) {
            mHandler.removeCallbacks(mProgressBarRunnable);
        }
    }

    /**
     * True only when the whole string parses as a long, e.g. "123" or "-5"; "", "abc" and values
     * beyond the long range give false.
     */
    private boolean isNumeric(String str) {
        boolean numeric = false;
        try {
            Long.parseLong(str);
            numeric = true;
        } catch (NumberFormatException e) {
            numeric = false;
        }

        return numeric;
    }

}
