package com.renmenix.findery.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.PYKContactAdapter;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.cursor.PhoneContactCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * People you know: the address book's email addresses; tapping one sends that person an invite.
 */
public class PYKContactActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private PYKContactAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        mAdapter = new PYKContactAdapter(this);
        ListView listView = (ListView) UIUtils.findViewById(this, android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String email = PhoneContactCursor.getInstance().getEmail((Cursor) mAdapter.getItem(position));
                CurrentUser.acquireTokenInteractivelyForCurrent(PYKContactActivity.this, new CurrentUser.IAsCurrentUser() {
                    @Override
                    public void active(long apiId, String token) {
                        Bundle bundle = new Bundle();
                        bundle.putString("com.renmenix.findery.extras.API.invite.EMAIL", email);
                        bundle.putString("com.renmenix.findery.extras.API.invite.MESSAGE", getString(R.string.invite_friends_email_body));
                        new ApiServiceClient(PYKContactActivity.this).post(14, bundle);
                    }
                });
            }
        });

        getSupportLoaderManager().initLoader(2040, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{"_id", "contact_id", "data1"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
