// Stands in for it.sephiroth's HListView: the adapter's views side by side; only visible ones are children (child i is position first + i).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {
    private final List<View> mViews = new ArrayList<>();
    private ListAdapter mAdapter;
    private View mEmptyView;
    private OnScrollListener mOnScrollListener;
    private int mDividerWidth;
    /**
     * Only smoothScrollToPositionFromLeft moves it, since this stub has no touch scrolling, unlike
     * the library, which scrolls on drag and fling.
     */
    private int mScrollX;
    private int mFirst = -1;
    private int mLast = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void fill() {
        mViews.clear();
        removeAllViewsInLayout();
        mFirst = mLast = -1;
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            final int position = i;
            // Every item's view is made up front with no recycled view passed in, unlike the
            // library, which builds views only for visible positions and reuses scrapped ones.
            View v = mAdapter.getView(i, null, this);
            if (v.getLayoutParams() == null) {
                v.setLayoutParams(generateDefaultLayoutParams());
            }
            // Item clicks go through listeners set on each item view, replacing any the adapter
            // set, while the library dispatches them from the list's own touch handling.
            v.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(this, view, position, mAdapter.getItemId(position));
                }
            });
            v.setOnLongClickListener(view -> mOnItemLongClickListener != null
                    && mOnItemLongClickListener.onItemLongClick(this, view, position, mAdapter.getItemId(position)));
            mViews.add(v);
        }
        if (mEmptyView != null) {
            boolean empty = mViews.isEmpty();
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        fill();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    /**
     * Does nothing, while the library draws its selector above the items when this is set.
     */
    public void setDrawSelectorOnTop(boolean onTop) {
    }

    /**
     * Does nothing, while the library loads this drawable as its selector.
     */
    public void setSelector(int resId) {
    }

    public int getCount() {
        return mViews.size();
    }

    public int getFirstVisiblePosition() {
        return Math.max(mFirst, 0);
    }

    public int getLastVisiblePosition() {
        return getFirstVisiblePosition() + getChildCount() - 1;
    }

    /** Scrolls at once, so the position's left edge is offset pixels from the list's left edge. */
    public void smoothScrollToPositionFromLeft(int position, int offset) {
        mScrollX = -offset;
        for (int i = 0; i < position && i < mViews.size(); i++) {
            mScrollX += mViews.get(i).getMeasuredWidth() + mDividerWidth;
        }
        requestLayout();
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (View v : mViews) {
            measureChild(v, widthMeasureSpec, heightMeasureSpec);
            width += v.getMeasuredWidth() + mDividerWidth;
            height = Math.max(height, v.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight(), total = -mDividerWidth;
        for (View v : mViews) {
            total += v.getMeasuredWidth() + mDividerWidth;
        }
        mScrollX = Math.max(0, Math.min(mScrollX, total - inner));
        int x = getPaddingLeft() - mScrollX, first = -1, last = -1;
        int[] lefts = new int[mViews.size()];
        for (int i = 0; i < lefts.length; i++) {
            lefts[i] = x;
            x += mViews.get(i).getMeasuredWidth();
            if (x > getPaddingLeft() && lefts[i] < r - l - getPaddingRight()) {
                first = first < 0 ? i : first;
                last = i;
            }
            x += mDividerWidth;
        }
        boolean moved = first != mFirst || last != mLast;
        if (moved) {
            removeAllViewsInLayout();
            for (int i = first; first >= 0 && i <= last; i++) {
                addViewInLayout(mViews.get(i), -1, mViews.get(i).getLayoutParams(), true);
            }
        }
        for (int i = first; first >= 0 && i <= last; i++) {
            View v = mViews.get(i);
            v.layout(lefts[i], getPaddingTop(), lefts[i] + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
        }
        mFirst = first;
        mLast = last;
        if (moved && mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
        }
    }
}
