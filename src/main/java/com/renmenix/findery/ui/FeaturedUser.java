/*
 * Plain holder for one featured user's id, avatar, text and follow state.
 */
package com.renmenix.findery.ui;

import android.net.Uri;

public class FeaturedUser {
    public Long apiId;
    public Uri avatar;
    public String description;
    public String username;
    public boolean isFollowing;
}
