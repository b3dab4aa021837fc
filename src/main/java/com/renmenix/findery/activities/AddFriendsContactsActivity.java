/*
 * Shows the device's address-book contacts alongside the ones the service matches as users. After
 * onCreate, two paths run independently. A CursorLoader feeds contact ids and display names,
 * sorted by name, into the adapter's cursor. Meanwhile GetEmailsTask gathers every contact email
 * off the main thread and sends the list to the service. The reply returns as an
 * ADDRESSBOOK_FRIENDS local broadcast that updates the adapter's friends list; the receiver is
 * registered before the request is sent and removed in onDestroy.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.adapters.AddFriendsContactsAdapter;
import com.renmenix.findery.adapters.SocialAccountFriend;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

public class AddFriendsContactsActivity extends ChildActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id checked by both onCreateLoader and onLoadFinished, so any other id gets a null
     * loader and its results are ignored.
     */
    private static final int CONTACTS_LOADER_ADDRESSBOOK_CONTACTS = 2037;

    private ApiServiceClient mClient;
    private AddFriendsContactsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends_contacts);

        getActionBar().setTitle(
                getResources().getString(R.string.find_friends_actionbar_title));

        mClient = new ApiServiceClient(this);
        // Created without a cursor; the loader supplies one in onLoadFinished.
        mAdapter = new AddFriendsContactsAdapter(this, null);

        register();

        ListView listView = (ListView) UIUtils.findViewById(this, R.id.contacts_friends_list);
        listView.setAdapter(mAdapter);

        getSupportLoaderManager().initLoader(CONTACTS_LOADER_ADDRESSBOOK_CONTACTS, null, this);

        new GetEmailsTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregister();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> rv = null;

        if (CONTACTS_LOADER_ADDRESSBOOK_CONTACTS == id) {
            rv =
                    new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI,
                            PROJECTION, null, null,
                            ContactsContract.Contacts.DISPLAY_NAME
                                    + " ASC");
        }
        return rv;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == CONTACTS_LOADER_ADDRESSBOOK_CONTACTS) {
            // The loader keeps ownership of the cursor and closes it itself, so the adapter only
            // swaps references.
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }


    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renmenix.findery.event.ADDRESSBOOK_FRIENDS");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mReceiver);
    }


    /**
     * Runs on GetEmailsTask's background thread. One query lists all contacts, then one email
     * query runs per contact id, so cost grows with the number of contacts. Empty addresses are
     * skipped, duplicates across contacts are kept, and each inner cursor is closed before the
     * next contact.
     */
    private ArrayList<String> getEmails() {
        ArrayList<String> emails = Lists.newArrayList();
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emailCursor = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                + " = ?", new String[] { id }, null);


                while (emailCursor.moveToNext()) {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.DATA));

                    if (!TextUtils.isEmpty(email)) {
                        emails.add(email);
                    }
                }
                emailCursor.close();
            }
        }
        cursor.close();
        return emails;
    }

    private void handleAddressBookFriends(Bundle extras) {
        @SuppressWarnings("unchecked")
        ArrayList<SocialAccountFriend> friends =
                (ArrayList<SocialAccountFriend>) extras
                        .getSerializable("com.renmenix.findery.extra.ADDRESSBOOK_FRIENDS");

        // A reply without the extra leaves the current friends list unchanged.
        if (friends != null) {
            mAdapter.updateFriendsList(friends);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renmenix.findery.event.ADDRESSBOOK_FRIENDS".equals(intent.getAction())) {
                handleAddressBookFriends(intent.getExtras());
            }
        }
    };

    private class GetEmailsTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Kept off the main thread because getEmails issues one query per contact.
            return getEmails();
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Runs on the main thread once every email is gathered; an empty list is still sent.
            mClient.getFriendsByAddressBook(result);
        }
    }

    /**
     * Columns fetched by the contacts loader. Being a static field, it is set when the class
     * loads, before onCreateLoader uses it.
     */
    private static final String[] PROJECTION =
            new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };
}
