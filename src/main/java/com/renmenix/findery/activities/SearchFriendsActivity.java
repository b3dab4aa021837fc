/*
 * Searches users by text as it is typed and opens a profile when a result is tapped. Each edit
 * that leaves at least two characters calls ApiServiceClient.searchUsers at once. Results return
 * as a local broadcast, and each broadcast replaces the adapter content, so the last one to arrive
 * is what the list shows. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.SearchUsersAdapter;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.ui.SearchUser;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

public class SearchFriendsActivity extends ChildActivity {
	
	private EditText mSearchString; 
	private ApiServiceClient mClient;
	private SearchUsersAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friends);
		
		getActionBar().setTitle(getString(R.string.search_friends_actionbar_title));
		
		mClient = new ApiServiceClient(this);
		// Registered before the text watcher is attached, so the receiver is listening before any
		// search can be sent.
		register();
		
		mSearchString = (EditText) UIUtils.findViewById(this, R.id.edit_search_friends_text);
		mSearchString.addTextChangedListener(mTextWatcher);
		
		mAdapter = new SearchUsersAdapter(this);
		
		ListView listView = (ListView) UIUtils.findViewById(this, R.id.list_search_friends_result);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregister();
	}
	
	private void register() {
		IntentFilter filter = new IntentFilter("com.renmenix.findery.event.SEARCH_USERS");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}
	
	private void unregister() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	private void handleSearchUsersResult(Bundle bundle) {
		@SuppressWarnings("unchecked")
		ArrayList<SearchUser> users = (ArrayList<SearchUser>) bundle.getSerializable("com.renmenix.findery.extra.SEARCH_USERS");
		// A missing list keeps the current results; otherwise clearing first means the new list
		// replaces the old one instead of adding to it.
		if (users != null) {
			mAdapter.clearUsers();
			mAdapter.setSearchUsers(users);
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renmenix.findery.event.SEARCH_USERS".equals(action)) {
				handleSearchUsersResult(intent.getExtras());
			}
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (mSearchString != null) {
				String search = mSearchString.getText().toString();
				// Example: "a" sends nothing, while "ab" and every longer edit each send a
				// request, with no delay.
				if (search != null && search.length () > 1) {
					mClient.searchUsers(search);
				}
			}
		}
	};
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			SearchUser user = mAdapter.getItem(position);
			// Opens the profile for the tapped row's apiId.
			Interactions.startProfileActivity(SearchFriendsActivity.this, user.apiId);
		}
	};
}
