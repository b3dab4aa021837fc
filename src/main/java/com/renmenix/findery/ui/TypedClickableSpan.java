/*
 * Clickable text span that opens a screen chosen by its type code when tapped. Ids are fixed at
 * construction, except for the by-username type, which resolves the name through a local broadcast
 * round trip: it shows a spinner, registers a one-shot receiver for a found or invalid result,
 * asks ApiServiceClient to look the name up, then opens the profile or shows a toast.
 * updateDrawState drops the underline and applies a custom color when one was given.
 */
package com.renmenix.findery.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.renmenix.findery.R;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.service.ApiServiceClient;

import java.util.UUID;

public class TypedClickableSpan extends ClickableSpan {

    /**
     * Type codes switched on in onClick; a code with no matching case does nothing on click.
     */
    public static final int SPAN_TYPE_USER = 901;
    public static final int SPAN_TYPE_NOTE = 902;
    public static final int SPAN_TYPE_NOTEMAP = 903;
    public static final int SPAN_TYPE_TAG = 904;
    public static final int SPAN_TYPE_USER_BY_USER_NAME = 905;
    public static final int SPAN_TYPE_PLACE = 906;

    //TODO: proper init and logical check
    private int mSpanType = -1;
    /**
     * -1 marks no id; the username constructor keeps it until a successful lookup replaces it.
     */
    private long mApiId = -1;
    private String mUserName;
    /**
     * -1 means no custom color was given, so updateDrawState keeps the link color set by
     * ClickableSpan.
     */
    private int mColor = -1;
    private Context mContext;
    private ApiServiceClient mApiClient;

    public TypedClickableSpan(Context context, int type, long apiId) {
        mContext = context;
        mSpanType = type;
        mApiId = apiId;
        mApiClient = new ApiServiceClient(context);
    }

    public TypedClickableSpan(Context context, int type, long apiId, int color) {
        this(context, type, apiId);
        mColor = color;
    }

    /**
     * Stores a username with id -1; only the SPAN_TYPE_USER_BY_USER_NAME branch of onClick reads
     * the name.
     */
    public TypedClickableSpan(Context context, int type, String userName, int color) {
        this(context, type, -1);
        mColor = color;
        mUserName = userName;
    }

    @Override
    public void onClick(View view) {
        switch (mSpanType) {
            case SPAN_TYPE_NOTE:
                Interactions.startNoteDetails(mContext, mApiId);
                break;

            case SPAN_TYPE_USER:
                Interactions.startProfileActivity(mContext, mApiId);
                break;

            case SPAN_TYPE_NOTEMAP:
                Interactions.startNotemapDetails(mContext, mApiId);
                break;

            // Requests the tag's notes and passes the returned cursor id, together with the tag
            // notes URI, to the card list screen.
            case SPAN_TYPE_TAG:{
                UUID cursorId = mApiClient.getTagNotes(mApiId);
                Interactions.startNotesCardListActivity(mContext, TransientContract.instance().tagNotesUri(mApiId), cursorId, mContext.getString(R.string.title_activity_notes));
            }
                break;

            case SPAN_TYPE_USER_BY_USER_NAME:
                openProfileByUsername();
                break;

            default:
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies link color and underline; the underline is then removed and the
        // color replaced when one was set.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);

        if (mColor != -1)
            ds.setColor(mColor);
    }

    private void openProfileByUsername() {
        // The dialog is dismissed by the receiver below when either result arrives.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        // The message embeds the username formatted through format_username.
        progressDialog.setMessage(mContext.getResources().getString(R.string.dialog_look_up_user, mContext.getResources().getString(R.string.format_username, mUserName)));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        final BroadcastReceiver apiIdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressDialog.dismiss();
                // mApiId is updated, but the span type is unchanged, so each later click repeats
                // the lookup; a missing extra yields id 0.
                if (intent.getAction().equals("com.renmenix.findery.event.author_info.API_ID")) {
                    mApiId = intent.getLongExtra("com.renmenix.findery.extra.author_info.API_ID", 0);
                    Interactions.startProfileActivity(mContext, mApiId);
                } else if (intent.getAction().equals("com.renmenix.findery.event.author.INVALID_USERNAME")) {
                    Toast.makeText(context, context.getResources().getString(R.string.profile_no_user_with_username), Toast.LENGTH_LONG).show();

                }

                // Unregistering here makes the receiver one-shot; its filter admits only the two
                // actions, and both paths reach this line.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        };

        // Register to receive messages
        IntentFilter filt = new IntentFilter();
        filt.addAction("com.renmenix.findery.event.author_info.API_ID");
        filt.addAction("com.renmenix.findery.event.author.INVALID_USERNAME");

        // The receiver is registered before the request below is sent, so the reply has a listener
        // waiting.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(apiIdReceiver, filt);

        mApiClient.authorApiId(mUserName);
    }
}
