/*
 * Compound view showing a provider's icon, name and connection status, inflated from
 * item_providers into this RelativeLayout. Every constructor funnels into the three-argument one.
 * That constructor stores the context, inflates the children and then applies XML attributes, in
 * that order because makeAttrs writes into the views that init looks up. After construction,
 * setConnected and setNotConnected only change the status text.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmenix.findery.R;
import com.renmenix.findery.utils.UIUtils;

public class ProviderView extends RelativeLayout {

    private TextView mName, mStatus;
    private ImageView mIcon;
    private final Context mContext;

    public ProviderView(Context context) {
        this(context, null);
    }

    public ProviderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProviderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Stored before init, which inflates with it.
        mContext = context;
        init();
        makeAttrs(attrs);
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_providers, this);

        mIcon = (ImageView) UIUtils.findViewById(view, R.id.provider_icon);
        mName = (TextView) UIUtils.findViewById(view, R.id.provider_name);
        mStatus = (TextView) UIUtils.findViewById(view, R.id.provider_status);
    }

    public void setNotConnected() {
        mStatus.setText(R.string.label_not_connected);
    }

    /**
     * The email address fills the format argument of label_connected_as.
     */
    public void setConnected(String emailAddress) {
        mStatus.setText(mContext.getString(R.string.label_connected_as, emailAddress));
    }

    /**
     * Indices 0, 1 and 2 of the ProviderView styleable are read as resource ids for icon, name and
     * status. A value of 0 means the attribute is absent, and that view keeps its inflated
     * content.
     */
    public void makeAttrs(AttributeSet attrs) {
        TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.ProviderView, 0, 0);
        try {
            if (a.getResourceId(0, 0) != 0) mIcon.setImageResource(a.getResourceId(0, 0));
            if (a.getResourceId(1, 0) != 0) mName.setText(a.getResourceId(1, 0));
            if (a.getResourceId(2, 0) != 0) mStatus.setText(a.getResourceId(2, 0));
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            a.recycle();
        }
    }
}
