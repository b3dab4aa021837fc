/*
 * Lists venue suggestions, with each row showing a venue's name and address. The list starts empty
 * and is replaced as a whole by setSuggestions, which also refreshes the view. Rows are recycled
 * through a ViewHolder kept in each row view's tag.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.api.VenueObject;
import com.renmenix.findery.utils.UIUtils;

import java.util.ArrayList;

public class VenuesAdapter extends BaseAdapter implements ListAdapter {
    private final AdapterViewHelper mHelper;
    /**
     * Starts empty so that getCount is 0 before any suggestions arrive.
     */
    private ArrayList<VenueObject> mSuggestions = Lists.newArrayList();

    public VenuesAdapter(Context context) {
        mHelper = new AdapterViewHelper(context);
    }

    @Override
    public int getCount() {
        return mSuggestions.size();
    }

    @Override
    public VenueObject getItem(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder vh;

        // A row is inflated only when there is no recycled view; otherwise the cached holder skips
        // view lookups.
        if (convertView == null) {
            convertView = mHelper.newView(R.layout.item_venues, viewGroup);

            vh = new ViewHolder();
            vh.name = (TextView) UIUtils.findViewById(convertView, R.id.venue_name);
            vh.address = (TextView) UIUtils.findViewById(convertView, R.id.venue_address);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        VenueObject venue = getItem(i);
        // Both fields are rebound on every call, because a recycled row still shows the previous
        // venue's text.
        UIUtils.setText(vh.name, venue.name);
        UIUtils.setText(vh.address, venue.address);

        return convertView;
    }

    public void setSuggestions(ArrayList<VenueObject> suggestions) {
        // Null clears the list to empty. Any other list is kept by reference, not copied.
        mSuggestions = suggestions == null ? new ArrayList<VenueObject>() : suggestions;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView name;
        TextView address;
    }
}
