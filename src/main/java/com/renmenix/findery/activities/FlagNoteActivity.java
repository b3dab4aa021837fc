/*
 * Lets the user pick a reason for flagging a note, with optional text, and sends it through the
 * API client. Checking a radio button invalidates the options menu, and its prepare step enables
 * the flag action only once a reason is chosen. Choosing that action checks connectivity, builds
 * the request bundle from the launching intent's note id and the form, posts it and closes.
 */
package com.renmenix.findery.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.renmenix.findery.R;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.UIUtils;
import com.renmenix.findery.utils.network.Status;

public class FlagNoteActivity extends ChildActivity {

    private ApiServiceClient mApiClient;
    private RadioGroup mRadioGroup;
    private EditText mEditReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flag_note);

        mApiClient = new ApiServiceClient(this);
        mEditReason = (EditText) UIUtils.findViewById(this, R.id.flag_note_edit_reason);
        mRadioGroup = (RadioGroup) UIUtils.findViewById(this, R.id.flag_note_radio_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Triggers onPrepareOptionsMenu again so the flag action's enabled state follows
                // the current selection.
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flag_note, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean actionEnabled = false;
        if (mRadioGroup != null) {
            // No selection gives -1, so the flag action stays disabled until a button is checked;
            // a null group also leaves it disabled.
            if (mRadioGroup.getCheckedRadioButtonId() > 0) {
                actionEnabled = true;
            } else {
                actionEnabled = false;
            }
        }
        menu.findItem(R.id.action_flag).setEnabled(actionEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_flag:
                // Without a connection nothing is sent and the screen stays open. Otherwise it
                // closes right after posting, without waiting for a result.
                if (Status.checkNetworkConnectivity(this, R.string.no_connectivity_dialog_message_flag)) {
                    final Bundle bundle = new Bundle();
                    // Requires the launching intent to carry an extras bundle; a missing id key
                    // reads as 0.
                    bundle.putLong("com.renmenix.findery.extras.API.general.API_ID", getIntent().getExtras().getLong(
                            "com.renmenix.findery.activities.extras.API_ID"));
                    bundle.putString("com.renmenix.findery.bundle.arg.type", getFlagType());
                    bundle.putString("com.renmenix.findery.bundle.arg.text", mEditReason.getText().toString());
                    mApiClient.post(15, bundle);
                    finish();
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Maps the checked button to the type string sent to the API. Any other id, including none
     * checked, gives an empty string, though the disabled menu item normally prevents that.
     */
    private String getFlagType() {
        String flagType = "";
        int checkedId = mRadioGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.flag_note_radio_button_place:
                flagType = "place";
                break;
            case R.id.flag_note_radio_button_policy:
                flagType = "policy";
                break;
            case R.id.flag_note_radio_button_other:
                flagType = "other";
                break;
        }
        return flagType;
    }

}
