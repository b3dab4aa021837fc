/*
 * Lets the support drawer toggle work without a real drawer. The superclass is given a
 * DrawerLayout subclass that forwards its open and visible queries and its open and close calls to
 * the source. With a null source the drawer always reads as closed, and open and close requests do
 * nothing.
 */
package com.renmenix.findery.ui.drawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

/**
 * The support library's drawer toggle, driven by an ActionBarDrawerToggleSource (which may be
 * null) in place of a DrawerLayout.
 */
public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, final ActionBarDrawerToggleSource source,
                                 int drawerImageRes, int openDrawerContentDescRes,
                                 int closeDrawerContentDescRes) {
        // This DrawerLayout exists only to carry the overrides below; none of them use its own
        // drawer state.
        super(activity, new DrawerLayout(activity) {
            @Override
            public boolean isDrawerOpen(int gravity) {
                return source != null && source.isDrawerOpen(gravity);
            }

            @Override
            public boolean isDrawerVisible(int gravity) {
                return source != null && source.isDrawerVisible(gravity);
            }

            @Override
            public void openDrawer(int gravity) {
                if (source != null) {
                    source.openDrawer(gravity);
                }
            }

            @Override
            public void closeDrawer(int gravity) {
                if (source != null) {
                    source.closeDrawer(gravity);
                }
            }
        }, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
