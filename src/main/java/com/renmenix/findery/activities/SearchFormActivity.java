/*
 * Collects a "find" term and a "near" place and hands both to Interactions to open the search
 * results. The Go button starts disabled, and a shared text watcher enables it once either field
 * holds at least two characters. The near field can be prefilled from EXTRA_NEAR_FIELD.
 */
package com.renmenix.findery.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renmenix.findery.R;
import com.renmenix.findery.ui.Interactions;

public class SearchFormActivity extends ChildActivity {
	public static final String EXTRA_NEAR_FIELD = "extra_near_field";
	
	EditText mFind;
	EditText mNear;
	Button mGoButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_form);
		
		mGoButton = (Button) findViewById(R.id.btn_search_go);
		// Stays disabled until the watcher sees a field with two or more characters.
		mGoButton.setEnabled(false);
		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are passed as typed, so either one may be empty.
				String query = mFind.getText().toString();
				String near = mNear.getText().toString();
				Interactions.startSearchResultActivity(SearchFormActivity.this, query, near);
			}
		});
		mFind = (EditText) findViewById(R.id.edit_search_find);
		mFind.addTextChangedListener(mTextWatcher);
		mNear = (EditText) findViewById(R.id.edit_search_near);
		mNear.addTextChangedListener(mTextWatcher);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey(EXTRA_NEAR_FIELD)) {
			String near = extras.getString(EXTRA_NEAR_FIELD);
			// setText fires the watcher, so a prefilled place of two or more characters enables Go
			// right away.
			mNear.setText(near);
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			// Guards against the watcher running before both fields are assigned.
			if (mFind != null && mNear != null) {
				String find = mFind.getText().toString();
				String near = mNear.getText().toString();
				
				// Example: find "a" with an empty near leaves Go disabled, while find "ab" enables
				// it. The length check alone rules out empty text.
				if ((!TextUtils.isEmpty(find) && find.length() > 1) ||
					!TextUtils.isEmpty(near) && near.length() > 1 ) {
					
					mGoButton.setEnabled(true);
				} else {
					mGoButton.setEnabled(false);
				}
			}
			
		}
	};
}
