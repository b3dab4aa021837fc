/*
 * An EditText whose constructor passes its XML attributes to TypefaceDecorator once super has
 * applied the layout attributes, so the named typeface takes effect.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the typeface its TypefaceTextView attribute names.
 */
public class TypefaceEditText extends EditText {

    public TypefaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceDecorator.applyTypeface(context, attrs, this);
    }
}
