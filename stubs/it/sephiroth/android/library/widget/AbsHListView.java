// Stands in for it.sephiroth's AbsHListView: the scroll listener type.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public interface OnScrollListener {
        /**
         * Only the idle state exists here; the library also defines touch-scroll and fling states.
         */
        int SCROLL_STATE_IDLE = 0;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
