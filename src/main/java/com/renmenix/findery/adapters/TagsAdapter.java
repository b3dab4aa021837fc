/*
 * Shows one scrolling list built from two tag lists, with selected tags first and suggested tags
 * after them, numbered across both. A selected row shows a checked box, and unchecking it removes
 * that tag. A suggested row shows clickable text: clicking it moves the tag into the selected
 * list, clears every suggestion and then calls the subclass hook onSuggestedTagSelected. Both
 * lists are held by reference and changed in place. The setters and clearSuggestedTags do not
 * refresh the view themselves.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TagsAdapter extends BaseAdapter {
    private final AdapterViewHelper mHelper;
    private List<String> mSelectedTags;
    private List<String> mSuggestedTags;

    public TagsAdapter(Context context, List<String> selected, List<String> suggested) {
        mHelper = new AdapterViewHelper(context);
        // A null list becomes an empty ArrayList, so later code needs no null checks. A non-null
        // list is kept as given and later gets add, remove and clear calls, so it must be mutable.
        mSelectedTags = selected == null ? new ArrayList<String>() : selected;
        mSuggestedTags = suggested == null ? new ArrayList<String>() : suggested;
    }

    @Override
    public int getCount() {
        return mSelectedTags.size() + mSuggestedTags.size();
    }

    @Override
    public String getItem(int position) {
        String name;

        // Example: with 2 selected and 3 suggested tags, position 1 gives selected[1], and
        // position 3 gives suggested[3 - 2] = suggested[1].
        if (position < mSelectedTags.size()) {
            name = mSelectedTags.get(position);
        } else {
            name = mSuggestedTags.get(position - mSelectedTags.size());
        }

        return name;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a tag is added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder vh;

        // A row is inflated only when there is no recycled view to reuse; its ViewHolder is cached
        // in the view's tag to skip repeated lookups.
        if (convertView == null) {
            convertView = mHelper.newView(R.layout.item_tag, viewGroup);

            vh = new ViewHolder();
            vh.name = (TextView) UIUtils.findViewById(convertView, R.id.tag_name);
            vh.cbTag = (CheckBox) UIUtils.findViewById(convertView, R.id.cb_tag);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        String name = getItem(position);
        UIUtils.setText(vh.name, name);

        // A recycled row may have been used by either section before, so each branch resets
        // visibility and listeners. The click handler reads the tag name from the clicked view's
        // tag, so the name goes on the checkbox here and on the text in the suggested branch.
        if (position < mSelectedTags.size()) {
            vh.cbTag.setTag(name);
            vh.cbTag.setVisibility(View.VISIBLE);
            // Every selected tag is drawn checked. Unchecking one removes it, so it never comes
            // back unchecked after a refresh.
            vh.cbTag.setChecked(true);
            vh.cbTag.setOnClickListener(mOnClickListenerListener);
            // This stops a row that was recycled from the suggested section from still acting as a
            // suggestion.
            vh.name.setOnClickListener(null);
        } else {
            vh.name.setTag(name);
            vh.cbTag.setVisibility(View.GONE);
            vh.name.setOnClickListener(mOnClickListenerListener);
        }

        return convertView;
    }

    public List<String> getSelectedTags() {
        return mSelectedTags;
    }
    public void setSelectedTags(List<String> tags) { mSelectedTags = tags; }
    public List<String> getSuggestedTags() { return mSuggestedTags; }
    public void setSuggestedTags(List<String> tags) { mSuggestedTags = tags; }
    /**
     * Clears the shared list in place without notifying, so the caller must refresh the view.
     */
    public void clearSuggestedTags() { mSuggestedTags.clear(); }

    /**
     * Duplicates are ignored, and the view is refreshed only when the list actually grew.
     */
    public void addTag(String tag) {
        if (!mSelectedTags.contains(tag)) {
            mSelectedTags.add(tag);
            notifyDataSetChanged();
        }
    }

    /**
     * One shared listener serves both sections and picks its action by the clicked view's id.
     */
    private View.OnClickListener mOnClickListenerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            switch (v.getId()) {
                case R.id.tag_name: {
                    if (!mSelectedTags.contains(tag)) {
                        mSelectedTags.add(tag);
                    }
                    // Picking any suggestion clears all of them, so afterwards the list shows only
                    // the selected tags.
                    mSuggestedTags.clear();

                    onSuggestedTagSelected();
                    break;
                }
                case R.id.cb_tag: {
                    CheckBox cb = (CheckBox) v;
                    // The box has already toggled by the time the click is handled, so unchecked
                    // here means the user just cleared it.
                    if (!cb.isChecked()) {
                        mSelectedTags.remove(tag);
                    }
                    break;
                }
            }
            // Refreshes after either branch so rows move between sections or disappear.
            notifyDataSetChanged();
        }
    };

    /**
     * Runs after the picked suggestion is added and suggestions are cleared, and before the view
     * is refreshed.
     */
    public abstract void onSuggestedTagSelected();

    private static class ViewHolder {
        TextView name;
        CheckBox cbTag;
    }
}
