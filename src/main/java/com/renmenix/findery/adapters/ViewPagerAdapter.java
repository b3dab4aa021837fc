/*
 * Base pager adapter: subclasses supply newView and bindView, and each page is built fresh when
 * the pager asks for it, with no recycling. The page view itself is the key returned to the pager.
 * Clicks on a page are forwarded to an optional AdapterView.OnItemClickListener along with the
 * page position.
 */
package com.renmenix.findery.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public abstract class ViewPagerAdapter extends PagerAdapter {
    private AdapterView.OnItemClickListener mOnItemClickListener;

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The listener is looked up at click time, so one set after pages already exist still
        // receives clicks.
        View v = getView(position, container);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // There is no AdapterView here, so the parent is passed as null and the id as
                    // 0; listeners must rely only on the view and the position.
                    mOnItemClickListener.onItemClick(null, view, position, 0);
                }
            }
        });

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the View returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    public View getView(int position, ViewGroup parent) {
        // Each call creates a new view and then binds the data for that position to it.
        View convertView = newView(position, parent);
        bindView(position, convertView);
        return convertView;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all pages,
        // so data changes always show.
        return POSITION_NONE;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public abstract void bindView(int position, View view);
    public abstract View newView(int position, ViewGroup parent);
}
