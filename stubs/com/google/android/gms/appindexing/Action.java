// Stands in for Play services' App Indexing Action.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    private final String mText;

    private Action(String text) {
        mText = text;
    }

    public static Action newAction(String type, String name, Uri url) {
        return new Action(type + " " + name + " " + url);
    }

    @Override
    public String toString() {
        return mText;
    }
}
