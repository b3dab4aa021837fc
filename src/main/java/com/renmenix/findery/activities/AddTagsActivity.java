package com.renmenix.findery.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.TagsAdapter;
import com.renmenix.findery.service.ApiServiceClient;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

/**
 * Chooses a note's tags among suggestions or as typed, and returns them under the key they came
 * in with.
 */
public class AddTagsActivity extends ChildActivity {
    private static final String EXTRA_TAGS = "findery.tags.selected";

    private TagsAdapter mAdapter;
    private EditText mSearch;
    private ApiServiceClient mClient;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply to a term since cleared is dropped.
            if (!TextUtils.isEmpty(mSearch.getText().toString().trim())) {
                mAdapter.setSuggestedTags(intent.getStringArrayListExtra("com.renmenix.findery.extra.SUGGESTED_TAGS"));
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tags);

        mClient = new ApiServiceClient(this);
        mSearch = UIUtils.findViewById(this, R.id.tags_search);
        mAdapter = new TagsAdapter(this, getIntent().getStringArrayListExtra(EXTRA_TAGS), null) {
            @Override
            public void onSuggestedTagSelected() {
                mSearch.setText("");
            }
        };
        ListView list = UIUtils.findViewById(this, R.id.list);
        list.setAdapter(mAdapter);

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String term = s.toString().trim();
                if (term.isEmpty()) {
                    mAdapter.clearSuggestedTags();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mClient.getSuggestedTags(term);
                }
            }
        });
        // The keyboard's action adds the typed text as a new tag.
        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String tag = mSearch.getText().toString().trim();
                if (!tag.isEmpty()) {
                    mAdapter.addTag(tag);
                    mSearch.setText("");
                }
                return true;
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.renmenix.findery.event.SUGGESTED_TAGS"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_tags, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_TAGS,
                    new ArrayList<String>(mAdapter.getSelectedTags())));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
