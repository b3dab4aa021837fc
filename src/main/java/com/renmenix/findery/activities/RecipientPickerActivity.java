/*
 * Lets the user choose one recipient and returns that recipient's API id as the activity result.
 * Each non-blank edit of the search field schedules a suggestions request through ApiServiceClient
 * after a short delay. The answer arrives as a local broadcast and fills the adapter, unless the
 * field has been blanked in the meantime. When the intent carries a note API id or a preselected
 * recipient id, a cursor loader reads that recipient and marks it as selected. Tapping a row sets
 * RESULT_OK with the row's id and finishes.
 */
package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.RecipientsAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.ui.RecipientItem;
import com.renmenix.findery.utils.UIUtils;

import java.util.List;

public class RecipientPickerActivity extends ChildActivity implements LoaderManager.LoaderCallbacks<Cursor>  {
	/**
	 * Delay in milliseconds before a suggestions request is sent. Each non-blank edit posts its
	 * own delayed request.
	 */
	private static final int ANTI_FLOODING_DELAY = 200;
	
	/**
	 * Used both ways: as input it holds a preselected author id read as a long, and as output it
	 * holds the picked recipient's id.
	 */
	public static final String EXTRA_PICKED_RECIPIENTS = "extra_picked_recipients";
	
	private RecipientsAdapter mAdapter;
	
	private EditText mSearch;
	private ListView mList;
	private Handler mHandler;
	
	private ApiServiceClient mClient;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so suggestions are only handled while
	 * the activity exists.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renmenix.findery.event.SUGGESTED_RECIPIENTS".equals(action)) {
				handleSuggestedRecipients(intent.getExtras());
			}
		}
	};
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_PICKED_RECIPIENTS, mAdapter.getItem(position).recipientApiId);
			setResult(RESULT_OK, intent); 
			finish();
		}
	};
	
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			// The term is captured when the edit happens, so the delayed runnable sends that text
			// even if the user keeps typing.
			final String term = mSearch.getText().toString();
			if (!term.trim().isEmpty()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mClient.getSuggestedRecipients(term);
					}
				}, ANTI_FLOODING_DELAY);
			} else {
				// A blank or whitespace-only field clears the list at once and sends no request.
				mAdapter.clear();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipients_picker);
		
		mClient = new ApiServiceClient(this);
		mHandler = new Handler();
		
		mList = (ListView) UIUtils.findViewById(this, R.id.list);
		mSearch = (EditText) UIUtils.findViewById(this, R.id.recipients_search);
		mAdapter = new RecipientsAdapter(this);
		
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(mOnItemClickListener);
		mSearch.addTextChangedListener(mTextWatcher);
		
		register();
		
		Bundle extras = getIntent().getExtras();
		// Loader 2024 reads the recipients of an existing note through UserContract, using the
		// note id from the same extras.
		if (extras != null && extras.containsKey("com.renmenix.findery.activities.extras.API_ID")) {
			// recipients of an existing note
			this.getSupportLoaderManager().initLoader(2024, null, this);
		}
		
		// Loader 2005 reads the author from TransientContract, while mClient.details is called
		// with the same id.
		if (extras != null && extras.containsKey(RecipientPickerActivity.EXTRA_PICKED_RECIPIENTS)) {
			// preselected author
			this.getSupportLoaderManager().initLoader(2005, null, this);
			mClient.details(8, extras.getLong(RecipientPickerActivity.EXTRA_PICKED_RECIPIENTS));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregister();
	}

	private void handleSuggestedRecipients(Bundle extras) {
		// This re-check drops suggestions that arrive after the field was blanked, so a late
		// answer cannot refill the list that afterTextChanged just cleared.
		if (!mSearch.getText().toString().trim().isEmpty()) {
			@SuppressWarnings("unchecked")
			List<RecipientItem> recipients = (List<RecipientItem>) extras.getSerializable("com.renmenix.findery.extra.SUGGESTED_RECIPIENTS");
			mAdapter.setSuggestedRecipients(recipients);
		}
	}
	
	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renmenix.findery.event.SUGGESTED_RECIPIENTS");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}
	
	private void unregister() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	/**
	 * Author id, username and image URL columns, which AuthorCursor reads back in onLoadFinished.
	 */
	private static final String[] PROJECTION_RECIPIENT = FinderyContract.buildIdentifiableProjection("authors_id", "authors_username", "authors_image_url");
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader rv = null;
		// Only ids 2005 and 2024 build a loader; any other id returns null.
		switch (id) {
		case 2005:
			// Extras are non-null here because onCreate starts these loaders only after finding
			// the matching key.
			long authorApiId = this.getIntent().getExtras().getLong(EXTRA_PICKED_RECIPIENTS);
			rv = new CursorLoader(this, TransientContract.instance().authorUri(authorApiId), PROJECTION_RECIPIENT, null, null, null);
			break;
		case 2024:
			long noteApiId = this.getIntent().getExtras().getLong("com.renmenix.findery.activities.extras.API_ID");
			rv = new CursorLoader(this, UserContract.instance().noteRecipientsUri(noteApiId), PROJECTION_RECIPIENT, null, null, null);
			break;
		default:
			break;
		}
		return rv;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 2024 || loader.getId() == 2005) {
			// Only the first row becomes the selected recipient; a null or empty cursor leaves the
			// adapter unchanged.
			if (data != null && data.moveToFirst()) {
				RecipientItem item = new RecipientItem();
				item.recipientApiId = AuthorCursor.getInstance().getId(data);
				item.recipientUsername = AuthorCursor.getInstance().getUserName(data);
				item.recipientAvatarUri = AuthorCursor.getInstance().getAvatarUri(data);
				mAdapter.setSelectedRecipient(item);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
