package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.renmenix.findery.R;
import com.renmenix.findery.content.cursors.BlogFeatureCursor;
import com.renmenix.findery.utils.UIUtils;

/**
 * Cursor adapter for binding blog features to list views.  Collects the title, body, and
 * images for each blog feature.
 */
public class BlogFeaturesAdapter extends CursorAdapter {

    private final AdapterViewHelper mHelper;
    /**
     * Gives access to the blog columns by name, so this adapter does not depend on column order.
     */
    private final BlogFeatureCursor mBlogCursor;

    /**
     * Contructor for BlogFeaturesAdapter.
     *
     * @param context context
     * @param c cursor object containing blog feature information
     */
    public BlogFeaturesAdapter(Context context, Cursor c) {
        super(context, c);
        mHelper = new AdapterViewHelper(context);
        mBlogCursor = BlogFeatureCursor.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        // new view, new holder
        View v = mHelper.newView(R.layout.item_blog_feature, viewGroup);

        if (v != null) {
            ViewHolder vh = new ViewHolder();
            vh.title = UIUtils.findViewById(v, R.id.label_item_blog_feature_title);
            vh.body = UIUtils.findViewById(v, R.id.label_item_blog_feature_body);
            vh.image = UIUtils.findViewById(v, R.id.image_item_blog_feature);
            v.setTag(vh);
        }

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // create view holder
        ViewHolder vh = (ViewHolder) view.getTag();

        // set generic fields
        UIUtils.setText(vh.title, mBlogCursor.getTitle(cursor));

        // hide the image; the html body may supply one
        vh.image.setVisibility(View.GONE);

        // set html text
        UIUtils.setHtmlWithImages(vh.body, mBlogCursor.getBody(cursor), new ImageViewAware(vh.image));
    }

    /**
     * Custom view holder class.
     */
    private static class ViewHolder {
        TextView title;
        TextView body;
        ImageView image;
    }
}
