/*
 * Plain holder for a recipient's avatar, id and username.
 */
package com.renmenix.findery.ui;

import android.net.Uri;

public class RecipientItem {
    public Uri recipientAvatarUri;
    public Long recipientApiId;
    public String recipientUsername;
}
