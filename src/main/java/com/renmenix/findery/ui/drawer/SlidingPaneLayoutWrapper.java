/*
 * Lets a SlidingPaneLayout stand in for a drawer: open and close map to openPane and closePane,
 * every state query maps to isOpen, and the drawer listener is fed from pane slide events.
 */
package com.renmenix.findery.ui.drawer;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

public class SlidingPaneLayoutWrapper implements ActionBarDrawerToggleSource {
    private final SlidingPaneLayout mSlidingPaneLayout;

    public SlidingPaneLayoutWrapper(SlidingPaneLayout slidingPaneLayout) {
        assert slidingPaneLayout != null;
        mSlidingPaneLayout = slidingPaneLayout;
    }

    /**
     * The gravity is ignored because the layout has one pane; the same holds for the view argument
     * of closeDrawer.
     */
    @Override
    public void openDrawer(int gravity) {
        mSlidingPaneLayout.openPane();
    }

    @Override
    public void closeDrawer(int gravity) {
        mSlidingPaneLayout.closePane();
    }

    @Override
    public void closeDrawer(View drawerView) {
        mSlidingPaneLayout.closePane();
    }

    @Override
    public boolean isDrawerOpen(int drawerGravity) {
        return mSlidingPaneLayout.isOpen();
    }

    @Override
    public boolean isDrawerOpen(View view) {
        return mSlidingPaneLayout.isOpen();
    }

    /**
     * Visibility is reported as the open state, so this query answers the same as isDrawerOpen.
     */
    @Override
    public boolean isDrawerVisible(int drawerGravity) {
        return mSlidingPaneLayout.isOpen();
    }

    @Override
    public void post(Runnable action) {
        mSlidingPaneLayout.post(action);
    }

    @Override
    public void setDrawerListener(final DrawerLayout.DrawerListener listener) {
        // Wraps the listener in a PanelSlideListener that forwards slide, open and close;
        // onDrawerStateChanged is never called, and a null listener still installs an adapter
        // whose callbacks do nothing.
        mSlidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (listener != null) {
                    listener.onDrawerSlide(panel, slideOffset);
                }
            }

            @Override
            public void onPanelOpened(View panel) {
                if (listener != null) {
                    listener.onDrawerOpened(panel);
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                if (listener != null) {
                    listener.onDrawerClosed(panel);
                }
            }
        });
    }
}
