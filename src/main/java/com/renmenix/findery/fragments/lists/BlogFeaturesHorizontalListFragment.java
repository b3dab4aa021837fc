/*
 * Horizontal list of blog features from the transient contract, with a fixed title, a fixed item
 * height and a rounded selector drawn over the items. Tapping a feature opens its post URL in a
 * browser.
 */
package com.renmenix.findery.fragments.lists;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

import com.renmenix.findery.R;
import com.renmenix.findery.adapters.BlogFeaturesAdapter;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.cursors.BlogFeatureCursor;
import com.renmenix.findery.ui.Interactions;

public class BlogFeaturesHorizontalListFragment extends AbstractHorizontalListFragment {

    /**
     * The post URL column is requested along with the title and body columns.
     */
    private final static String[] PROJECTION = FinderyContract.buildIdentifiableProjection(
            "blog_features_id",
            "blog_features_title",
            "blog_features_body",
            "blog_post_url"
    );

    @Override
    protected String formatHeaderText(int resultCount) {
        return getString(R.string.discovery_blog_features_title);
    }

    @Override
    protected CursorAdapter makeAdapter() {
        return new BlogFeaturesAdapter(getActivity(), null);
    }

    @Override
    protected int getDataLoaderId() {
        return 2009;
    }

    @Override
    protected Uri getDataContentUri() {
        return TransientContract.instance().blogFeaturesUri();
    }

    @Override
    protected String[] getDataProjection() {
        return PROJECTION;
    }

    @Override
    protected LinearLayout.LayoutParams getListLayoutParams() {
        // A fixed height from blog_item_height replaces the base class's wrap-content height.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.blog_item_height));
    }

    @Override
    protected void onItemClick(long id, Cursor data) {
        BlogFeatureCursor cursor = BlogFeatureCursor.getInstance();
        String url = cursor.getPostUrl(data);

        // Rows whose URL is null or empty do nothing when tapped.
        if (!TextUtils.isEmpty(url)) {
            Interactions.startBrowser(getActivity(), url);
        }
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.empty_no_blog_features;
    }

    @Override
    protected int getFindingMessageResId() {
        return R.string.finding_blog_features;
    }

    @Override
    protected boolean getDrawSelectorOnTop() {
        return true;
    }

    @Override
    protected int getSelectorResId() {
        return R.drawable.selector_rounded_rect_list_item;
    }
}
