package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.renmenix.findery.R;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.cursors.NotemapCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.ToastUtils;
import com.renmenix.findery.utils.UIUtils;

/**
 * Creates a notemap, or edits or deletes the one given by API_ID. Once the service reports the
 * notemap saved, it returns its id and title.
 */
public class EditNotemapActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private EditText mTitle;
    private EditText mDescription;
    private long mNotemapId;
    private ApiServiceClient mClient;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP".equals(intent.getAction())) {
                EditNotemapActivity.this.setResult(RESULT_OK, new Intent()
                        .putExtra(ActivityConstants.EXTRA_NOTEMAP_APIID, intent.getLongExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP", 0))
                        .putExtra(ActivityConstants.EXTRA_NOTEMAP_TITLE, mTitle.getText().toString()));
                finish();
            } else {
                ToastUtils.showToast(EditNotemapActivity.this, TextUtils.join("\n",
                        intent.getStringArrayListExtra("com.renmenix.findery.extra.ADD_UPDATE_NOTEMAP")), Toast.LENGTH_LONG);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_notemap);

        mClient = new ApiServiceClient(this);
        mTitle = UIUtils.findViewById(this, R.id.notemap_title);
        mDescription = UIUtils.findViewById(this, R.id.notemap_description);
        mNotemapId = getIntent().getLongExtra("com.renmenix.findery.activities.extras.API_ID", 0);

        IntentFilter filter = new IntentFilter("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP");
        filter.addAction("com.renmenix.findery.event.ADD_UPDATE_NOTEMAP_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        if (mNotemapId > 0 && savedInstanceState == null) {
            getSupportLoaderManager().initLoader(2003, null, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_notemap, menu);
        menu.findItem(R.id.action_delete).setVisible(mNotemapId > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                String title = mTitle.getText().toString().trim();
                if (!title.isEmpty()) {
                    if (mNotemapId > 0) {
                        mClient.updateNotemap(mNotemapId, title, mDescription.getText().toString());
                    } else {
                        mClient.createNotemap(title, mDescription.getText().toString());
                    }
                }
                return true;
            case R.id.action_delete:
                Interactions.displayAlertDialog(this, "EditNotemap", getString(R.string.delete_notemap_title),
                        getString(R.string.delete_notemap_message), getString(R.string.button_yes),
                        getString(R.string.button_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("com.renmenix.findery.bundle.arg.delete", mNotemapId);
                                mClient.delete(0, bundle);
                                finish();
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, TransientContract.instance().notemapUri(mNotemapId),
                FinderyContract.buildProjection("notemaps_name", "notemaps_description"), null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToFirst() && mTitle.length() == 0) {
            mTitle.setText(NotemapCursor.getInstance().getTitle(data));
            UIUtils.setText(mDescription, NotemapCursor.getInstance().getDescription(data));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
