/*
 * Wraps the Universal Image Loader singleton for the app's image handling. It builds display
 * options, checks and clears cache entries by URI, and loads images into views with placeholder
 * and fallback resources. It also builds sized image URIs by appending a size segment to a base
 * URI, pre-fills the disk cache from a local file under every size URI, and writes bitmaps to
 * temporary JPEG files. The three DEFAULT_*_IMAGE_SIZE fields are shared static state that stays
 * null until init runs, so init has to come before makeAvatarImageUri is used.
 */
package com.renmenix.findery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renmenix.findery.R;
import com.renmenix.findery.api.data.AvatarReference;
import com.renmenix.findery.api.data.ImageReference;
import com.renmenix.findery.ui.CircleBitmapDisplayer;
import com.renmenix.findery.ui.widget.CancellingImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class ImageUtils {

	
	private static final int FADEIN_DURATION = 400;


	/**
	 * Reads the size path segments from string resources; makeAvatarImageUri appends
	 * DEFAULT_AVATAR_IMAGE_SIZE as it stands, so calling it before this leaves that field null.
	 */
	public static void init(Context ctx)
	{
		DEFAULT_NOTE_IMAGE_SIZE = ctx.getString(R.string.default_note_image_size);
		DEFAULT_NOTEMAP_IMAGE_SIZE = ctx.getString(R.string.default_notemap_image_size);
		DEFAULT_AVATAR_IMAGE_SIZE = ctx.getString(R.string.default_avatar_image_size);
	}

	/**
	 * Defaults: resource id 0 for the fail image, no loading placeholder, the built-in fade-in
	 * displayer and memory caching on.
	 */
	public static DisplayImageOptions makeDisplayOptions(){
		return makeDisplayOptions(0, false, null, true);
	}

	public static DisplayImageOptions makeDisplayOptions(int defaultResId, boolean useDefaultOnLoading){
		return makeDisplayOptions(defaultResId, useDefaultOnLoading, null, true);
	}


	/**
	 * Every option set is disk-cached, decodes to RGB_565 (2 bytes per pixel instead of 4), scales
	 * EXACTLY to the target size and applies the EXIF orientation. With
	 * resetViewBeforeLoading(false) the old image stays visible until the new one fades in over
	 * 400 ms, and the fade runs only for network loads.
	 */
	public static  DisplayImageOptions makeDisplayOptions(int defaultResId, boolean useDefaultOnLoading,
			BitmapDisplayer displayer, boolean cacheInMem) {
		DisplayImageOptions.Builder bld = new DisplayImageOptions.Builder()
		.showImageOnFail(defaultResId)
		.cacheOnDisk(true)
		.cacheInMemory(cacheInMem)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.considerExifParams(true)
		.resetViewBeforeLoading(false)
		.displayer(new FadeInBitmapDisplayer(FADEIN_DURATION, true, false, false));

		// Callers pass true only when the image is not cached yet, so a cached image never flashes
		// the placeholder first.
		if(useDefaultOnLoading){
			bld.showImageOnLoading(defaultResId);
		}
		// The fade-in displayer set above is replaced only when a non-null displayer is given, as
		// for the round avatars.
		if(displayer != null){
			bld.displayer(displayer);
		}
		return bld.build();
	}

	/**
	 * Memory-cache keys carry a size suffix, so the URI can map to several keys; any one of them,
	 * or a disk file, counts as cached. A null or empty URI gives false.
	 */
	public static boolean hasCachedImage(String uri){
		if(!TextUtils.isEmpty(uri)) {
			File diskCachedFile = DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());

			List<String> memCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(uri, ImageLoader.getInstance().getMemoryCache());

			if(diskCachedFile != null || (memCacheKeys != null && !memCacheKeys.isEmpty())) {
				return true;
			}
		}
		return false;
	}
	
	 /**
	  * Removes the URI from both caches, but only when at least one of them holds it.
	  */
	 public static void clearFromCache(String uri) {
        if (hasCachedImage(uri)) {
            DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
            MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
        }
    }

	/**
	 * Fetches the bitmap without binding it to the view as the display target, sized by
	 * getTargetImageSize; the listener sets the bitmap once loading ends. A null view or URI does
	 * nothing.
	 */
	public static void loadImage(final ViewAware v, Uri uri) {

		if(v == null || uri == null)
			return;

		ImageSize size = getTargetImageSize(v.getWrappedView());
		ImageLoader.getInstance().loadImage(uri.toString(), 
				size, 
				makeDisplayOptions(), 
				new CancellingImageLoadingListener(v) {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				v.setImageBitmap(loadedImage);
			}
		});

	}	

	/**
	 * Each dimension takes the measured size first, then the laid-out size. Only when both end at
	 * zero is the screen size used. Example: measured 0x0 with width 300 and height 0 gives 300x0,
	 * while a view not laid out at all gives the full screen, e.g. 1080x1920.
	 */
	public static ImageSize getTargetImageSize(View view){
		int targetImageWidth = view.getMeasuredWidth() == 0 ? view.getWidth() : view.getMeasuredWidth();
		int targetImageHeight = view.getMeasuredHeight() == 0 ? view.getHeight() : view.getMeasuredHeight();
		if (targetImageWidth == 0 && targetImageHeight == 0) {
			targetImageWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
			targetImageHeight = view.getContext().getResources().getDisplayMetrics().heightPixels;
		}
		return new ImageSize(targetImageWidth, targetImageHeight);
	}


	/**
	 * The view is cleared first so a recycled view does not show a stale image, unless the new URI
	 * is already cached. Then any pending task for the view is cancelled so an earlier request
	 * cannot overwrite this one.
	 */
	public static void loadImage(final ImageView v, final Uri uri, final int failResourceId, final SimpleImageLoadingListener listener) {

		if(v != null
				){
			// Load image, decode it to bitmap and display bitmap in ImageView
			if(uri == null || !ImageUtils.hasCachedImage(uri.toString())){
				// Clear the previous image unless the new one is already cached
				v.setImageDrawable(null);
			}
			ImageLoader.getInstance().cancelDisplayTask(v);
			// A null URI shows the fail resource straight away, or leaves the view empty when the
			// id is 0.
			if (uri == null) {
				// set default image  
				if (failResourceId != 0)
					v.setImageResource(failResourceId);
			} else {
				ImageLoader.getInstance().displayImage(uri.toString(), 
						new ImageViewAware(v), 
						failResourceId != 0 ? makeDisplayOptions(failResourceId, !ImageUtils.hasCachedImage(uri.toString())) : makeDisplayOptions(), 
								new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);				
						// The bitmap is also set here by hand.
						v.setImageBitmap(loadedImage);
						if(listener != null){
							listener.onLoadingComplete(imageUri, view, loadedImage);
						}
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						if(listener != null){
							listener.onLoadingCancelled(imageUri, view);
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						// The fail resource is set again here, and each callback is passed on to
						// the caller's listener when one was given.
						if(failResourceId != 0){
							v.setImageResource(failResourceId);
						}
						if(listener != null){
							listener.onLoadingFailed(imageUri, view, failReason);
						}
					}
				});
			}
		}
	}

	/**
	 * Passing 0 as the fail id means makeDisplayOptions() is used, with no fail image or
	 * placeholder.
	 */
	public static void loadImage(final ImageView v, Uri uri, final SimpleImageLoadingListener listener) {
		loadImage(v, uri, 0, listener);
	}

	public static void loadImage(final ImageView v, Uri uri) {
		loadImage(v, uri, 0, null);
	}

	/**
	 * Loads avatar
	 * @param v
	 * @param uri
	 * @param sizeDimenRes
	 */
	public static void loadAvatarImage(
			final ImageView v,
			final Uri uri,
			final int sizeDimenRes) {
		// No border (0) and memory caching on.
		loadAvatarImage(v, uri, sizeDimenRes, 0, true);
	}

	/**
	 * Loads avatar
	 * @param v
	 * @param uri
	 * @param sizeDimenRes
	 * @param borderSizeDimenRes set 0 for no border
	 * @param cacheInMem
	 */
	public static void loadAvatarImage(
			final ImageView v,
			final Uri uri,
			final int sizeDimenRes,
			final int borderSizeDimenRes,
			boolean cacheInMem) {

		if(v != null){
			if(uri == null || !ImageUtils.hasCachedImage(uri.toString())){
				// Clear the previous image unless the new one is already cached
				v.setImageDrawable(null);
			}
			// A null URI falls back to the small avatar drawable.
			if (uri == null) {
				// set default image  
				v.setImageResource(R.drawable.avatar_small);
			} else {
				ImageViewAware aware = new ImageViewAware(v);
				BitmapDisplayer displayer = null;
				// The radius is half the dimension, cast to int before dividing: 48.0 px gives 24,
				// while 1.9 px gives 1/2 = 0, and a zero radius falls back to AVATAR_DEFAULT_SIZE.
				int cornerRadius = (int)v.getContext().getResources().getDimension(sizeDimenRes)/2;
				int borderSize = borderSizeDimenRes > 0 ? v.getContext().getResources().getDimensionPixelSize(borderSizeDimenRes) : 0;
				
				// A border size above zero picks the circle displayer with a white ring of that
				// many pixels; otherwise the rounded displayer is used with no border.
				if(borderSize > 0) {
					displayer = new CircleBitmapDisplayer(cornerRadius > 0 ? cornerRadius : AVATAR_DEFAULT_SIZE, Color.WHITE, borderSize);
				} else {
					displayer = new RoundedBitmapDisplayer((cornerRadius > 0 ? cornerRadius : AVATAR_DEFAULT_SIZE));
				}
				ImageLoader.getInstance().displayImage(
						uri.toString(), 
						aware, 
						makeDisplayOptions(R.drawable.avatar_small, !ImageUtils.hasCachedImage(uri.toString()), 
								displayer,
								cacheInMem),
								new CancellingImageLoadingListener(aware));
			}
		}
	}

	public static final int AVATAR_DEFAULT_SIZE = 150;

	public static String DEFAULT_AVATAR_IMAGE_SIZE;

	public static String DEFAULT_NOTE_IMAGE_SIZE;
	public static String DEFAULT_NOTEMAP_IMAGE_SIZE;


	/**
	 * Makes a uri for avatar with default dimensions
	 * @param baseUri
	 * @return the avatar uri
	 */
	public static Uri makeAvatarImageUri(String baseUri) {
		return makeAvatarImageUri(Uri.parse(baseUri));
	}

	/**
	 * Makes a uri for avatar with default dimensions
	 * @param baseUri
	 * @return the avatar uri
	 */
	public static Uri makeAvatarImageUri(Uri baseUri) {
		return makeImageUri(baseUri, DEFAULT_AVATAR_IMAGE_SIZE);
	}

	/**
	 * Adds dimensionsUrl as one more path segment: a base with path /a and segment s gives path
	 * /a/s.
	 */
	public static Uri makeImageUri(Uri baseUri, String dimensionsUrl) {
		return Uri.withAppendedPath(baseUri, dimensionsUrl);
	}

	/**
	 * Makes image uri
	 * @param baseUri
	 * @param dimensionsUrl
	 * @return the image uri, or null if baseUri is empty
	 */
	public static Uri makeImageUri(String baseUri, String dimensionsUrl) {
		// A null or empty base gives null instead of parsing an empty URI.
		Uri uri = null;
		if(!TextUtils.isEmpty(baseUri)) {
			uri = makeImageUri(Uri.parse(baseUri), dimensionsUrl);
		}
		return uri;
	}

	/**
	 * Saves the same local file under all eight avatar-size URIs, so a later load at any of those
	 * sizes is found in the disk cache.
	 */
	public static void cacheAvatarImage(Context ctx, AvatarReference avatar, File imageFile) {
		cacheImages(ctx, avatar.getUrlRoot(), new int[]{
				R.string.avatar_size_32,
				R.string.avatar_size_40,
				R.string.avatar_size_48,
				R.string.avatar_size_64,
				R.string.avatar_size_75,
				R.string.avatar_size_80,
				R.string.avatar_size_150,
				R.string.avatar_size_190}, 
				imageFile);
	}

	/**
	 * Saves the same local file under the six note-image size URIs.
	 */
	public static void cacheNoteImage(Context ctx, ImageReference ir, File imageFile) {
		cacheImages(ctx, ir.getUrlRoot(), new int[]{
				R.string.image_size_60_60,
				R.string.image_size_100_N,
				R.string.image_size_288_N,
				R.string.image_size_488_N,
				R.string.image_size_576_N,
				R.string.image_size_900_N}, 
				imageFile);
	}


	/**
	 * Each size opens a new FileInputStream because save reads the stream to its end. An exception
	 * ends the loop: a missing file fails on the first open, and an IOException partway through
	 * leaves the earlier sizes cached.
	 */
	private static void cacheImages(Context ctx, Uri baseUri, int[] extensionResIds, File imageFile) {
		try {
			Timber.i(String.format("caching image (uri=%s; file=%s)", 
					baseUri,
					imageFile.getName()));
			for (int resId : extensionResIds) {
				String uri = Uri.withAppendedPath(baseUri, ctx.getString(resId)).toString();
				ImageLoader.getInstance().getDiskCache().save(uri, new FileInputStream(imageFile), null);
			}
		} catch(FileNotFoundException e) {
			Timber.w(String.format("failed to cache image, file not found (uri=%s; file=%s)", 
					baseUri,
					imageFile.getName()));
		} catch(IOException e){
			Timber.w(String.format("failed to cache image, general i/o exception (uri=%s; file=%s)", 
					baseUri,
					imageFile.getName()), e);
		}
	}

	/**
	 * Returns the disk-cache file for the URI, or null when it is not cached or the lookup throws,
	 * since every exception is swallowed here.
	 */
	public static File getCachedFile(String noteUri) {
		File imgFile = null;
		try {
			imgFile = DiskCacheUtils.findInCache(noteUri, ImageLoader.getInstance().getDiskCache());

		} catch (Exception e) {

		}
		return imgFile;

	}

	/**
	 * Follows the same clear, cancel and fallback steps as loadImage, with the rounded card
	 * background as loading, fail and null-URI image. ImageScaleType.NONE keeps the decoded size
	 * unscaled, and memory caching is always on.
	 */
	public static void loadDestinationImage(final ImageView v, Uri uri) {
		if(v != null){
			if(uri == null || !ImageUtils.hasCachedImage(uri.toString())){
				// Clear the previous image unless the new one is already cached
				v.setImageDrawable(null);
			}
			ImageLoader.getInstance().cancelDisplayTask(v);
			if (uri == null) {
				v.setImageResource(R.drawable.background_card_rounded_corners);
			} else {
				DisplayImageOptions.Builder tempBuilder = new DisplayImageOptions.Builder();
				tempBuilder.showImageOnFail(R.drawable.background_card_rounded_corners)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.NONE)
				.considerExifParams(true)
				.resetViewBeforeLoading(false)
				.displayer(new FadeInBitmapDisplayer(FADEIN_DURATION, true, false, false));

				if(!ImageUtils.hasCachedImage(uri.toString())){
					tempBuilder.showImageOnLoading(R.drawable.background_card_rounded_corners);
				}

				DisplayImageOptions options = tempBuilder.build();

				ImageLoader.getInstance().displayImage(uri.toString(), 
						new ImageViewAware(v), 
						options, 
						new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);				
						v.setImageBitmap(loadedImage);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);				
						v.setImageResource(R.drawable.background_card_rounded_corners);
					}


				});            
			}
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 into a new temp file in the cache directory and
	 * returns that file.
	 */
	public static File saveBitmap(Context context, Bitmap bitmap) throws IOException {
		File imageFile = getTempFile(context);
		FileOutputStream fos = new FileOutputStream(imageFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.close();
		return imageFile;
	}

	/**
	 * Returns a new empty .jpg in the app cache directory, or null when creation throws; the
	 * exception is only printed.
	 */
	private static File getTempFile(Context context){
		// Temp jpg file in the app's cache dir
		final File path =
				context.getCacheDir();
		File file = null;
		try {
			// The millisecond timestamp is the prefix, well over the three characters
			// createTempFile requires, and createTempFile adds its own random part so calls in the
			// same millisecond still get distinct files.
			file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
}
