/*
 * Builds a styled single-line tag TextView and renders any view offscreen into a BitmapDrawable,
 * so a tag chip can be placed inside text as an image. The two are meant to be chained: first
 * create the view, then convert it.
 */
package com.renmenix.findery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renmenix.findery.FinderyApplication;
import com.renmenix.findery.R;

/**
 * Builds views that are drawn into text as images.
 */
public class ViewFactory {

    /**
     * A single-line tag chip, no wider than availableWidth.
     */
    public static TextView createTextViewForNoteTags(Context ctx, String tagName, int availableWidth) {
        TextView tv = new TextView(ctx);
        tv.setText(tagName);
        tv.setTypeface(FinderyApplication.TYPEFACE_BOOK);
        tv.setBackgroundResource(R.drawable.background_rounded_corners);
        // This is 4dp converted to pixels. At density 2.0 it gives 8px of vertical and 16px of
        // horizontal padding.
        int padding = (int) (4 * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(2 * padding, padding, 2 * padding, padding);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        // The max width, single line and END ellipsis together cut a long tag name short with an
        // ellipsis instead of wrapping it.
        tv.setMaxWidth(availableWidth);
        return tv;
    }

    public static BitmapDrawable convertViewToDrawable(View view) {
        // UNSPECIFIED lets the view take its natural size. A TextView's max width still caps it.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A view that measures zero wide or high makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(view.getResources(), bitmap);
    }
}
