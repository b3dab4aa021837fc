/*
 * Html.ImageGetter that loads each image source into one wrapped ImageView through Universal Image
 * Loader instead of into the text itself. getDrawable starts a load with exact scaling and disk
 * caching and returns an empty placeholder; every call targets the same view, and when a load
 * completes the view's drawable is sized to the bitmap and the view is made visible.
 */
package com.renmenix.findery.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class URLImageParser implements Html.ImageGetter {
    private final ImageViewAware mImageViewAware;
    
    public URLImageParser(ImageViewAware imageViewAware) {
        mImageViewAware = imageViewAware;
    }
    
    @Override
    public Drawable getDrawable(String source) {
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

        ImageLoader.getInstance()
                .displayImage(source, mImageViewAware, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    	// Bounds are set to the bitmap's pixel size, e.g. 0, 0, 640, 480 for a 640
                    	// by 480 image.
                    	mImageViewAware.getWrappedView().getDrawable().
                                setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                        mImageViewAware.getWrappedView().setVisibility(View.VISIBLE);
                    }
                });

        return new BitmapDrawable();
    }
}
