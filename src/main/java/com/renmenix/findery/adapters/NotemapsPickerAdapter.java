/*
 * Shows one checkbox list built from two lists, already selected notemaps first and then suggested
 * ones, and moves an entry between them when its box is tapped. Positions below the selected count
 * map to the selected list and the rest map to the suggestions, so getItem, getView and the click
 * listener all depend on that split. Entries are matched by API id through NotemapEntity.equals,
 * which lets remove and contains find them across lists. Suggested ids are kept separately, so an
 * unchecked entry goes back to the suggestions only if it was once suggested.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.ToastUtils;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class NotemapsPickerAdapter extends BaseAdapter {
    protected AdapterViewHelper mHelper;
    private List<NotemapEntity> mSelectedNotemaps;
    private List<NotemapEntity> mSuggestedNotemaps;
    /**
     * Ids of every entity passed in as a suggestion; checked on uncheck to decide whether the
     * entity goes back into the suggested list.
     */
    private List<Long> mSuggestedIds;

    private View.OnClickListener mOnCBClickLictener;

    public static class NotemapEntity {
        private String mTitle;
        private long mApiId;

        public NotemapEntity(long apiId, String title) {
            mTitle = title;
            mApiId = apiId;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public long getApiId() {
            return mApiId;
        }

        public void setApiId(long apiId) {
            mApiId = apiId;
        }

        @Override
        public boolean equals(Object object) {
            // Two entities are equal when their API ids match, whatever their titles; List.remove
            // and contains in this adapter rely on this.
            return object == this
                    || object instanceof NotemapEntity && ((NotemapEntity) object)
                    .mApiId == this.mApiId;
        }
    }

    public NotemapsPickerAdapter(final Context context, ArrayList<NotemapEntity> selecteds,
            List<NotemapEntity> suggestions) {
        mHelper = new AdapterViewHelper(context);

        // Null lists become empty ones, so getCount and getItem never meet null; a non-null list
        // is kept by reference, so changes made here also show in the caller's list.
        mSelectedNotemaps = selecteds == null ? new ArrayList<NotemapEntity>() : selecteds;
        mSuggestedNotemaps = suggestions == null ? new ArrayList<NotemapEntity>() : suggestions;
        mSuggestedIds = new ArrayList<Long>();

        mOnCBClickLictener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NotemapEntity notemap = (NotemapEntity) v.getTag();
                // Checking moves the entity from suggestions to selections; unchecking removes it
                // from selections, and an unchecked entity with id 7 goes back under suggestions
                // when 7 is among the suggested ids.
                if (((CheckBox) v).isChecked()) {
                    mSelectedNotemaps.add(notemap);
                    mSuggestedNotemaps.remove(notemap);
                } else {
                    mSelectedNotemaps.remove(notemap);
                    if (mSuggestedIds.contains(notemap.getApiId())) {
                        mSuggestedNotemaps.add(notemap);
                    }
                }
                ToastUtils.showToast(context, ((CheckBox) v).isChecked() ? R.string.toast_message_added : R.string.toast_message_removed, Toast.LENGTH_SHORT);
                // Redraws the list so the entry appears in its new section with the matching check
                // state.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return mSelectedNotemaps.size() + mSuggestedNotemaps.size();
    }

    @Override
    public NotemapEntity getItem(int position) {
        NotemapEntity notemap;
        if (position < mSelectedNotemaps.size()) {
            notemap = mSelectedNotemaps.get(position);
        } else {
            // For example, with 2 selected and 3 suggested entries, position 3 reads suggested
            // index 1.
            notemap = mSuggestedNotemaps.get(position - mSelectedNotemaps.size());
        }
        return notemap;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = mHelper.newView(R.layout.item_picker_notemap, parent);

        CheckBox cb = UIUtils.findViewById(itemView, R.id.checkBox);
        cb.setOnClickListener(mOnCBClickLictener);

        NotemapEntity notemap = getItem(position);
        UIUtils.setText(itemView.findViewById(R.id.label_note_title), notemap.getTitle());
        // The click listener reads the entity back from this tag.
        cb.setTag(notemap);
        // Rows in the selected section are drawn checked.
        if (position < mSelectedNotemaps.size()) {
            cb.setChecked(true);
        }
        return itemView;
    }

    public List<NotemapEntity> getSelectedNotemaps() {
        return mSelectedNotemaps;
    }

    public void setSelectedNotemaps(List<NotemapEntity> entitys) {
        this.mSelectedNotemaps = entitys;
    }

    public List<NotemapEntity> getSuggestedNotemaps() {
        return mSuggestedNotemaps;
    }

    public void setSuggestedNotemaps(List<NotemapEntity> entitys) {
        this.mSuggestedNotemaps = entitys;
        setSuggestedIds(entitys);
    }

    public void setSuggestedNotemapsWithoutSelecteds(List<NotemapEntity> entitys) {
        setSuggestedIds(entitys);
        // Rebuilds the suggestion list in place, skipping entries already selected, so the same
        // entity is not listed in both sections.
        mSuggestedNotemaps.clear();
        for (NotemapEntity ne: entitys) {
            if (!mSelectedNotemaps.contains(ne)) {
                mSuggestedNotemaps.add(ne);
            }
        }
    }

    public void addSelectedNotemap(NotemapEntity notemap) {
        mSelectedNotemaps.add(notemap);
    }

    private void setSuggestedIds(List<NotemapEntity> entitys) {
        for (NotemapEntity ne : entitys) {
            mSuggestedIds.add(ne.getApiId());
        }
    }
}
