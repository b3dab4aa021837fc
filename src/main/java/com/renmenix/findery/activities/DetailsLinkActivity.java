/*
 * Handles a view intent for a web link, resolving it to a note or notemap and opening that item's
 * details screen. onCreate checks the action and the URL prefix, then picks the details type from
 * the path. It asks the API client for details using the part of the URL after the host. The
 * answer comes back as a local broadcast, and the receiver opens note or notemap details according
 * to the type extra, then closes this activity. A progress bar is shown meanwhile; if nothing
 * arrives within ten seconds, it is hidden and the empty label is shown.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;

public class DetailsLinkActivity extends ChildActivity {
    private ApiServiceClient mApiClient;
    private int mDetailsType;
    private static final long PROGRESS_BAR_TIMEOUT = 10000; // 10s.

    protected Handler mHandler = new Handler();

    protected Runnable mProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgressBar();
            if (mEmptyListTextView != null) {
                mEmptyListTextView.setVisibility(TextView.VISIBLE);
            }
        }
    };

    protected TextView mEmptyListTextView;
    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_link);
        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        String action = intent.getAction();

        if(Intent.ACTION_VIEW.equals(action)) {
            // The receiver is registered before the request is sent, so a quick reply is not
            // missed; onDestroy unregisters it, which is why register runs even on paths that
            // later call finish.
            register();
            String url = getIntent().getDataString();
            if(url != null && (url.startsWith("https://map.example") || url.startsWith("http://map.example"))) {
                mProgressBar = (ProgressBar) findViewById(R.id.details_link_progress_bar);
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                mHandler.postDelayed(mProgressBarRunnable, PROGRESS_BAR_TIMEOUT);
                mEmptyListTextView = (TextView) findViewById(R.id.label_details_link_empty_list);
                // Any other path closes the activity; the two type values set here are the same
                // ones the receiver checks to choose which details screen to open.
                if(url.contains("/notes/")) {
                    mDetailsType = 1;
                } else if(url.contains("/notemaps/")) {
                    mDetailsType = 0;
                } else {
                    finish();
                    return;
                }

                mApiClient = new ApiServiceClient(this);
                // The 12 added to indexOf is the length of "map.example/", so the request gets
                // only the path after the host, for example notes/42 from a link to that note.
                mApiClient.details(mDetailsType, url.substring(url.indexOf("map.example/") + 12));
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

    private void hideProgressBar(){
        if(mProgressBar != null) {
            mProgressBar.setVisibility(ProgressBar.GONE);
        }
        if(mHandler != null && mProgressBarRunnable != null) {
            mHandler.removeCallbacks(mProgressBarRunnable);
        }
    }

    private void register(){
        //Register
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.BY_USERNAME");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregister(){
        //Unregister
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.renmenix.findery.event.BY_USERNAME".equals(act)) {
                // A missing type extra defaults to -1, which matches neither branch, so the
                // activity stays open and the timeout eventually shows the empty label.
                int type = intent.getIntExtra("com.renmenix.findery.extra.BY_USERNAME_TYPE", -1);
                if (type == 1) {
                    // The id defaults to 0 when the extra is absent.
                    long id = intent.getLongExtra("com.renmenix.findery.extra.BY_USERNAME_ID", 0);
                    Interactions.startNoteDetails(DetailsLinkActivity.this, id);
                    // Finishing after starting the details screen removes this screen from the
                    // back stack.
                    finish();
                } else if(type == 0) {
                    long id = intent.getLongExtra("com.renmenix.findery.extra.BY_USERNAME_ID", 0);
                    Interactions.startNotemapDetails(DetailsLinkActivity.this, id);
                    finish();
                }
            }
        }
    };
}
