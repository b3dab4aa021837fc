// Stands in for the Facebook SDK 3.x LoginButton: a click logs in at once (see Session).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
    }

    public void setFragment(Fragment fragment) {
    }

    /**
     * Ignored here, where the SDK's button asks for these permissions at login.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    @Override
    public boolean performClick() {
        Context c = getContext();
        while (!(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        Session.openActiveSession((Activity) c);
        return super.performClick();
    }
}
