/*
 * Binds a list of places, showing each row's name and address through the shared PlaceCursor
 * column reader. The adapter starts with no cursor. The protected setters let subclasses change
 * how either field is shown.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.PlaceCursor;
import com.renmenix.findery.utils.UIUtils;

public class PlacesAdapter extends CursorAdapter {
    protected final PlaceCursor mPlaceCursor;
    protected AdapterViewHelper mHelper;

    public PlacesAdapter(Context context) {
        // Passes a null cursor, so no rows appear until a cursor is supplied.
        super(context, null);
        mHelper = new AdapterViewHelper(context);
        mPlaceCursor = PlaceCursor.getInstance();
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mHelper.newView(R.layout.item_place, parent);

        ViewHolder vh = new ViewHolder();
        vh.title = (TextView) UIUtils.findViewById(v, R.id.label_note_title);
        vh.location = (TextView) UIUtils.findViewById(v, R.id.label_note_location);

        v.setTag(vh);
        return v;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        // Both fields are set on every bind, so a reused row never keeps the previous place's
        // text.
        setTitle(vh.title, cursor);
        setLocation(vh.location, cursor);
    }

    protected void setTitle(TextView v, Cursor cursor) {
        UIUtils.setText(v, mPlaceCursor.getName(cursor));
    }

    protected void setLocation(TextView v, Cursor cursor) {
        UIUtils.setText(v, mPlaceCursor.getAddress(cursor));
    }

    private static class ViewHolder {
        protected TextView title;
        protected TextView location;
    }

}
