/*
 * ImageView that clips its drawing so only the top two corners are rounded. The radius comes from
 * the first attribute of the TopRoundedCornersImageView styleable and falls back to
 * DEFAULT_RADIUS. onDraw builds a clip path before letting ImageView draw the image inside it.
 */
package com.renmenix.findery.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.renmenix.findery.R;

public class TopRoundedCornersImageView extends ImageView {

    private static float DEFAULT_RADIUS = 18.0f;
    private float mRadius = DEFAULT_RADIUS;

    /**
     * Without attributes the radius stays at DEFAULT_RADIUS.
     */
    public TopRoundedCornersImageView(Context context) {
        super(context);
    }

    public TopRoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRadius(context, attrs);
    }

    public TopRoundedCornersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRadius(context, attrs);
    }

    private void setRadius(Context context, AttributeSet attrs) {

        TypedArray customAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TopRoundedCornersImageView, 0, 0);

        try {
            // getDimension returns pixels; the default is used as a pixel value as is.
            mRadius = customAttributes.getDimension(0, DEFAULT_RADIUS);
        } catch(Exception e) {
            // go with defaults
        } finally {
            customAttributes.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // flag needed for supporting path clipping on hardware accelerated canvas
        if(isHardwareAccelerated()) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Path clip = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Covers the lower half, using integer division, so for a 201 pixel tall view it starts at
        // y 100.
        RectF bottomRect = new RectF(0, getHeight() / 2, getWidth(), getHeight());
        clip.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);
        // Added to the same path as the rounded rectangle, the lower rectangle fills in the bottom
        // corners. They stay square as long as the radius is no more than half the height.
        clip.addRect(bottomRect.left, bottomRect.top, bottomRect.right, bottomRect.bottom, Path.Direction.CW);
        canvas.clipPath(clip);

        super.onDraw(canvas);
    }
}
