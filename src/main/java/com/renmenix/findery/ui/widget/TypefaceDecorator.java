/*
 * Maps a typeface attribute declared in XML onto one of the application's shared Typeface
 * instances and applies it to a TextView. applyTypeface asks getStyledTypeface for the first entry
 * of the TypefaceTextView styleable, then switches on that index to pick the matching
 * FinderyApplication typeface.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renmenix.findery.FinderyApplication;
import com.renmenix.findery.R;

public class TypefaceDecorator {

    /**
     * These indices must match the integer values of the typeface attribute in the styleable.
     */
    private static final int INDEX_TYPEFACE_LIGHT = 0;
    private static final int INDEX_TYPEFACE_LIGHT_OBLIQUE = 1;
    private static final int INDEX_TYPEFACE_BLACK = 2;
    private static final int INDEX_TYPEFACE_ROMAN = 3;
    private static final int INDEX_TYPEFACE_BOOK = 4;
    private static final int INDEX_TYPEFACE_HEAVY = 5;

    public TypefaceDecorator() {
    }

    protected static void applyTypeface(Context ctx, AttributeSet attrs, TextView target) {
        int typefaceFromAttr = getStyledTypeface(ctx, attrs);
        // Values outside 0 to 5 match no case and leave the view's typeface unchanged.
        switch (typefaceFromAttr) {
            case INDEX_TYPEFACE_LIGHT:
                target.setTypeface(FinderyApplication.TYPEFACE_LIGHT);
                break;
            case INDEX_TYPEFACE_LIGHT_OBLIQUE:
                target.setTypeface(FinderyApplication.TYPEFACE_LIGHT_OBLIQUE);
                break;
            case INDEX_TYPEFACE_BLACK:
                target.setTypeface(FinderyApplication.TYPEFACE_BLACK);
                break;
            case INDEX_TYPEFACE_ROMAN:
                target.setTypeface(FinderyApplication.TYPEFACE_ROMAN);
                break;
            case INDEX_TYPEFACE_BOOK:
                target.setTypeface(FinderyApplication.TYPEFACE_BOOK);
                break;
            case INDEX_TYPEFACE_HEAVY:
                target.setTypeface(FinderyApplication.TYPEFACE_HEAVY);
                break;
        }
    }

    private static int getStyledTypeface(Context ctx, AttributeSet attrs) {
        int typefaceIndex = -1;
        TypedArray customAttributes = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, 0, 0);
        try {
            // A missing attribute reads as 0, so the light typeface is chosen by default.
            typefaceIndex = customAttributes.getInt(0, 0);
        } finally {
            // Recycled in finally so the array is released even if reading fails.
            customAttributes.recycle();
        }
        return typefaceIndex;
    }
}
