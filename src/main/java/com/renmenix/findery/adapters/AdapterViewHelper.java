/*
 * Shared row-building helper that adapters create from a Context, keeping that context and an
 * inflater made from it for later calls. Its methods inflate row layouts, fill labels through
 * formatted string resources, and pass image loading on to ImageUtils. Several methods also set a
 * view's visibility from whether its text is empty, so rows collapse or keep their space depending
 * on the variant called.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.UIUtils;

public class AdapterViewHelper {
    protected final Context mContext;
    protected final LayoutInflater mInflater;

    public AdapterViewHelper(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Passing the parent with attachToRoot false applies the parent's layout params without adding
     * the row to it, leaving the list to place the row itself.
     */
    protected View newView(int layoutRes, ViewGroup viewGroup) {
        return mInflater.inflate(layoutRes, viewGroup, false);
    }

    public void setAuthorText(TextView v, String text) {
        v.setText(mContext.getString(R.string.format_author, text));
    }

    public void setLocationText(View container, String text) {
        setLocationText(container, text, View.INVISIBLE);
    }

    /**
     * Null or empty text gives the container emptyTextVisibility, otherwise VISIBLE. For example,
     * the two-argument overload passes INVISIBLE, so an empty address keeps its space, while GONE
     * would collapse it.
     */
    public void setLocationText(View container, String text, int emptyTextVisibility) {
        TextView tv = UIUtils.findViewById(container, R.id.label_part_address);
        UIUtils.setText(tv, text);
        container.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : emptyTextVisibility);
    }

    /**
     * Passes null as the last argument, so the caller gets only the default drawable and no extra
     * option.
     */
    protected void loadImage(ImageView v, Uri u, int defaultImageRes) {
        ImageUtils.loadImage(v, u, defaultImageRes, null);
    }

    public void loadImage(ImageView v, Uri uri) {
        ImageUtils.loadImage(v, uri);
    }

    public void loadAvatarImage(ImageView v, Uri uri, int sizeDimenRes) {
        ImageUtils.loadAvatarImage(v, uri, sizeDimenRes);
    }

    /**
     * The count is turned into a string before formatting, so 3 becomes "3" in the
     * format_note_count pattern.
     */
    public void setNoteCount(Context ctx, TextView v, int count) {
        String text = Integer.toString(count);
        v.setText(ctx.getString(R.string.format_note_count, text));
    }

    public void loadNotemapCoverImage(ImageView v, Uri uri) {
        loadImage(v, uri, R.drawable.placeholder_map_noimage);
    }

    /**
     * A null or empty name hides the view with GONE and leaves its old text unchanged, so the row
     * collapses and shows nothing stale.
     */
    public void setRealNameWithVisibility(TextView textView, String name) {
        if (!TextUtils.isEmpty(name)) {
            textView.setVisibility(View.VISIBLE);
            UIUtils.setText(textView, textView.getContext().getString(
                                R.string.format_user_real_name, name));
        }
        else {
            textView.setVisibility(View.GONE);
        }
    }

    public void loadDestinationImage(ImageView v, Uri u) {
        ImageUtils.loadDestinationImage(v, u);
    }
}
