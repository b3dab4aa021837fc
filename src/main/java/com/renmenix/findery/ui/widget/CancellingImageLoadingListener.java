/*
 * Image-load listener that, on failure, logs a warning, cancels the display task of its ImageAware
 * when the image has no cached copy, then forwards the failure to an optional external listener.
 */
package com.renmenix.findery.ui.widget;

import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renmenix.findery.utils.ImageUtils;

import timber.log.Timber;

public class CancellingImageLoadingListener extends SimpleImageLoadingListener {
  private final ImageAware mAware;
  private SimpleImageLoadingListener mExternalListener = null;

  public CancellingImageLoadingListener(ImageAware aware) {
    super();
    mAware = aware;
  }

  public CancellingImageLoadingListener(ImageAware aware, SimpleImageLoadingListener listener) {
    super();
    mExternalListener = listener;
    mAware = aware;
  }

  @Override
  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    Timber.w(String.format("failed to load image (uri=%s)", imageUri));
    // With a cached copy present the display task is left running.
    if (!ImageUtils.hasCachedImage(imageUri)) ImageLoader.getInstance().cancelDisplayTask(mAware);
    // Only failures are forwarded; the external listener's start, complete and cancel callbacks
    // are never called through this class.
    if (mExternalListener != null) mExternalListener.onLoadingFailed(imageUri, view, failReason);
  }
}
