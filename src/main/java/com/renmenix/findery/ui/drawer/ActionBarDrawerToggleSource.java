/*
 * Defines the drawer operations a toggle needs (open, close, state queries by gravity or view,
 * posting, a listener) so that different layouts can stand behind one toggle.
 */
package com.renmenix.findery.ui.drawer;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

public interface ActionBarDrawerToggleSource {
    void openDrawer(int gravity);

    void closeDrawer(int gravity);

    void closeDrawer(View drawerView);

    boolean isDrawerOpen(int drawerGravity);

    boolean isDrawerOpen(View drawer);

    boolean isDrawerVisible(int drawerGravity);

    void post(Runnable action);

    void setDrawerListener(DrawerLayout.DrawerListener listener);
}
