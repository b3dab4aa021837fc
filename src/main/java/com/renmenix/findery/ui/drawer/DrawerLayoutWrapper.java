/*
 * Adapts a DrawerLayout to ActionBarDrawerToggleSource by forwarding each call, with its arguments
 * unchanged, to the wrapped layout, which is fixed at construction.
 */
package com.renmenix.findery.ui.drawer;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class DrawerLayoutWrapper implements ActionBarDrawerToggleSource {
    private final DrawerLayout mDrawerLayout;

    public DrawerLayoutWrapper(DrawerLayout drawerLayout) {
        // The assert only runs when the VM has assertions enabled; otherwise a null layout is
        // accepted here and fails at the first forwarded call with a NullPointerException.
        assert drawerLayout != null;
        mDrawerLayout = drawerLayout;
    }

    @Override
    public void openDrawer(int gravity) {
        mDrawerLayout.openDrawer(gravity);
    }

    @Override
    public void closeDrawer(int gravity) {
        mDrawerLayout.closeDrawer(gravity);
    }

    @Override
    public void closeDrawer(View drawerView) {
        mDrawerLayout.closeDrawer(drawerView);
    }

    @Override
    public boolean isDrawerOpen(int drawerGravity) {
        return mDrawerLayout.isDrawerOpen(drawerGravity);
    }

    @Override
    public boolean isDrawerOpen(View drawer) {
        return mDrawerLayout.isDrawerOpen(drawer);
    }

    @Override
    public boolean isDrawerVisible(int drawerGravity) {
        return mDrawerLayout.isDrawerVisible(drawerGravity);
    }

    @Override
    public void post(Runnable action) {
        mDrawerLayout.post(action);
    }

    @Override
    public void setDrawerListener(final DrawerLayout.DrawerListener listener) {
        // Replaces any listener set earlier, since the layout holds a single drawer listener.
        mDrawerLayout.setDrawerListener(listener);
    }
}
