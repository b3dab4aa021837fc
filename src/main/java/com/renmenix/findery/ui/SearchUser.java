/*
 * Plain holder for one user search result with follow state.
 */
package com.renmenix.findery.ui;

import android.net.Uri;

public class SearchUser {
    public String name;
    public String username;
    public Long apiId;
    public Uri avatar;
    public boolean isFollowing;
}
