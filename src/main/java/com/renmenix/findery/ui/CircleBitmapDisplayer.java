/*
 * Displays a loaded bitmap as a rounded drawable with an optional stroked circle drawn over it,
 * for use as a Universal Image Loader displayer. display wraps the bitmap in a CircleDrawable
 * built from the inherited corner radius and margin plus the border settings, and accepts only
 * targets that wrap an ImageView.
 */
package com.renmenix.findery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class CircleBitmapDisplayer extends RoundedBitmapDisplayer {
    private int borderColor;
    private float borderWidth = 0;

    public CircleBitmapDisplayer(int radius, int margin, int borderColor, float borderWidth) {
        super(radius, margin);
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    /**
     * Same as the full constructor with a margin of zero.
     */
    public CircleBitmapDisplayer(int radius, int borderColor, float borderWidth) {
        this(radius, 0, borderColor, borderWidth);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any other kind of ImageAware fails with IllegalArgumentException instead of being
        // skipped.
        if (imageAware instanceof ImageViewAware) {
        	imageAware.setImageDrawable(new CircleDrawable(bitmap, cornerRadius, margin, borderColor, borderWidth));
        } else {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
    }
    
    public static class CircleDrawable extends RoundedDrawable {
        protected Paint borderPaint;
        protected float borderWidth;

        public CircleDrawable(Bitmap bitmap, int cornerRadius, int margin, int borderColor, float borderWidth) {
            super(bitmap, cornerRadius, margin);
            this.borderWidth = borderWidth;
            // borderPaint is created only for a positive width, and draw checks the same condition
            // before using it.
            if (this.borderWidth > 0) {
                borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setColor(borderColor);
                borderPaint.setStrokeWidth(this.borderWidth);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
        }
        
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The radius is half the width less half the stroke, rounded up, so the stroke, which
            // is centered on the path, stays inside the bounds; e.g. width 100 and border 3 give
            // 50 - ceil(1.5) = 48, so the stroke spans 46.5 to 49.5.
            if (borderWidth > 0)
                canvas.drawCircle(mRect.width() / 2f, mRect.height() / 2f, (float) (mRect.width() / 2f-Math.ceil(borderWidth/2)), borderPaint);
        }

    }
}
