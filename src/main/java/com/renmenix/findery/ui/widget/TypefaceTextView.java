/*
 * A TextView that hands its attributes to TypefaceDecorator in every constructor, after super has
 * run, so views inflated from layouts and views built in code go through the same typeface step.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the typeface its TypefaceTextView attribute names.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context) {
        // A view built in code has no attributes, so the decorator is still called, with null.
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceDecorator.applyTypeface(context, attrs, this);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceDecorator.applyTypeface(context, attrs, this);
    }
}
