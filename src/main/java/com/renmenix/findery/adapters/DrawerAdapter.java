/*
 * Supplies navigation drawer rows, each drawn as one TextView with a title string and a left icon.
 * make builds the item list once from the fixed items, adding the extra items only for a signed-in
 * user. Sign-in state is therefore read only when the adapter is created, not while rows are
 * drawn.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;

import java.util.Arrays;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerItem> {

    /**
     * Shown to every user; ITEMS_SIGNED_IN_EXTRA is appended after these only when someone is
     * signed in.
     */
    private static final List<DrawerItem> ITEMS = Arrays.asList(
            new DrawerItem(R.string.title_section_help, R.drawable.ic_help_grey));

    private static final List<DrawerItem> ITEMS_SIGNED_IN_EXTRA = Arrays.asList(
            new DrawerItem(R.string.title_section_settings, R.drawable.ic_settings));

    public static DrawerAdapter make(Context ctx) {
        // A new mutable list is needed because Arrays.asList lists are fixed-size, and calling
        // addAll on one would throw.
        List<DrawerItem> items = Lists.newArrayList();
        items.addAll(ITEMS);
        if (CurrentUser.signedIn()) {
            items.addAll(ITEMS_SIGNED_IN_EXTRA);
        }
        return new DrawerAdapter(ctx, items);
    }

    private DrawerAdapter(Context ctx, List<DrawerItem> objects) {
        super(ctx, R.layout.item_drawer_section, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter's resource-only constructor needs the row layout's root to be a TextView,
        // which is what makes this cast hold.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        DrawerItem item = getItem(position);
        textView.setText(item.titleId);
        // The icon goes on the left; the zeros leave the top, right and bottom without a drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
        return textView;
    }

    public static class DrawerItem {
        public final int titleId;
        public final int iconId;

        public DrawerItem(int titleId, int iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }
    }

}
