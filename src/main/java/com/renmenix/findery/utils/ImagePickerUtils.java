package com.renmenix.findery.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class ImagePickerUtils {
	// CAMERA photo
	public static int REQUEST_CODE_CAMERA = 8001;
	// FILE photo
	public static int REQUEST_CODE_FILE = 8002;
	// The path where we save the photo from the CAMERA
	public static String PHOTO_TEMP_PATH = "/sdcard/tmp";
	
	public static String FILE_SCHEME = "file:///";
	
	// The maximum sample size we are willing to use for sub sampling the bitmap
	private static int MAX_IN_SAMPLE_SIZE = 10;

	private static final String[] sExifParamsAbove11 = { ExifInterface.TAG_F_NUMBER,
		ExifInterface.TAG_EXPOSURE_TIME,
		ExifInterface.TAG_ISO};
	
	private static final String[] sExifParamsAbove9 = { ExifInterface.TAG_GPS_ALTITUDE,
		ExifInterface.TAG_GPS_ALTITUDE_REF};
	
	private static final String[] sExifParamsAbove8 = { ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_GPS_DATESTAMP,
		ExifInterface.TAG_GPS_PROCESSING_METHOD,
		ExifInterface.TAG_GPS_TIMESTAMP};
	
	private static final String[] sExifParamsOther = { ExifInterface.TAG_DATETIME,
		ExifInterface.TAG_FLASH,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_MAKE,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_ORIENTATION,
		ExifInterface.TAG_WHITE_BALANCE};
	
	/**
	 * Show image picker dialog
	 * 
	 * @param activity
	 */
	public static void showImagePickerDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.edit_profile_photo_picker_dialog_title));
		CharSequence[] items = activity.getResources().getStringArray(R.array.edit_profile_photo_picker_dialog_items);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The item indexes follow the order of the edit_profile_photo_picker_dialog_items
		    	// array; any other index does nothing.
		    	switch (item)
		    	{
		    	// Open phone's camera app
		    	case 0:
		    		launchCamera(activity);
		    		break;
		    		
		    	// Open phone's gallery
		    	case 1:
		    		launchGallery(activity);
		    		break;
		    	}
		    }
		});
		builder.show();
	}


	/**
	 * Converts a file to a Uri
	 * 
	 * @param activity
	 * @param file
	 * @return Uri representing the file
	 */
	public static Uri getContentUriFromFile(Activity activity, File file)
	{
		Uri rv = null;

		BitmapFactory.Options bmp_opts = new BitmapFactory.Options();
		bmp_opts.inPreferredConfig = Bitmap.Config.RGB_565;
		bmp_opts.inDither = true;
		int sampleSize = 2;

		// Save the file into the MediaStore
		// Note that no EXIF data or location information is copied over by the insert; it is copied over afterwards.
		while (rv == null && sampleSize < MAX_IN_SAMPLE_SIZE)
		{
			try
			{
				// Use weak reference so that if we get OutOfMemoryError and therefore retry with a larger sample size,
				// the bitmap will be available for GC earlier, saving us some memory pressure
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmp_opts);
				WeakReference<Bitmap> bmp = new WeakReference<Bitmap>(bitmap);

				String inserted = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, null, null);
				if (inserted == null) break;
				rv = Uri.parse(inserted);

				// The size is read after the insert, so it is that of the decoded, possibly
				// subsampled bitmap and not that of the source file.
				int origImageWidth = bitmap.getWidth();
				int origImageHeight = bitmap.getHeight();

				bitmap.recycle();
				bmp.clear();
				
				// EXIF is written onto the MediaStore copy, which is found by turning the returned
				// content Uri back into a file path.
				copyExifData(file.getAbsolutePath(), getRealPathFromURI(activity, rv), origImageWidth, origImageHeight);
					
			}
			// if we ran out of memory get a smaller sized version of the file and try again
			catch (OutOfMemoryError ex)
			{
				Timber.e("Out of memory when trying to save image. Trying to use subsampled: " + sampleSize, ex);
				// sub sample the image
				// square the sample size to go from 2->4->16...
				sampleSize = (int)Math.pow(sampleSize, 2);
				bmp_opts.inSampleSize = sampleSize;
			}
		}

		return rv;
	}

	/**
	 * Copy exif data from a file to another. This method is meant for copying from a 
	 * jpeg to an inserted image in the MediaStore.
	 * 
	 * @param srcPath
	 * @param destPath
	 * @param origImageWidth
	 * @param origImageHeight
	 */
	private static void copyExifData(String srcPath, String destPath, int origImageWidth, int origImageHeight) {
		try
		{
			// Read EXIF params from original file
			ExifInterface origExif   = new ExifInterface(srcPath);
			ExifInterface curExif = new ExifInterface(destPath);

			// Copy over different parameters depending on API level
			if (Build.VERSION.SDK_INT >= 11)
			{
				for (String param : sExifParamsAbove11)
				{
					if (origExif.getAttribute(param) != null) curExif.setAttribute(param, origExif.getAttribute(param));
				}
			}

			if (Build.VERSION.SDK_INT >= 9)
			{
				for (String param : sExifParamsAbove9)
				{
					if (origExif.getAttribute(param) != null) curExif.setAttribute(param, origExif.getAttribute(param));
				}
			}

			if (Build.VERSION.SDK_INT >= 8)
			{
				for (String param : sExifParamsAbove8)
				{
					if (origExif.getAttribute(param) != null) curExif.setAttribute(param, origExif.getAttribute(param));
				}
			}

			for (String param : sExifParamsOther)
			{
				if (origExif.getAttribute(param) != null) curExif.setAttribute(param, origExif.getAttribute(param));
			}

			// Set image width/height params manually
			curExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(origImageHeight));
			curExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(origImageWidth));

			curExif.saveAttributes();
		}
		// if exif extraction fails, log it and leave the image as it is
		catch (IOException e)
		{
			Timber.e("Error while extracting Exif info.", e);
		}
	}

	/**
	 * Attempts to get a latitude, longitude pair from a file using the ExifInterface.
	 * 
	 * @param file
	 * @return LatLng representing the location. Null if the method fails to extract the location.
	 */
	public static LatLng getLocationFromFile(File file) {
		LatLng location = null;
		
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			float[] latlng = new float[2];
			
			// getLatLong returns false when the GPS tags are missing, and location then stays
			// null.
			if (exif.getLatLong(latlng)) {
				location = new LatLng(latlng[0], latlng[1]);
			}
			
		} catch (IOException e) {
			Timber.w("Exception while getting location from file exif interface : " + e);
		}
		
		return location;
	}


	public static String getRealPathFromURI (Activity activity, Uri contentUri) { 
		String rv = "";
		String id = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Uri imageUri = null;

		// Plain file Uris bypass the MediaStore lookup and return their path directly.
		if (contentUri.toString().startsWith(FILE_SCHEME)) {
			rv = contentUri.getPath();
		} else {
			// Try to extract ID from URI
			try {
				// Document-style ids of the form "type:number" give the part after the colon; a
				// segment without a colon throws here and falls back to querying contentUri
				// itself.
				id = contentUri.getLastPathSegment().split(":")[1];
				imageUri = getEnvironmentUri();
			} catch (Exception e) {
				Timber.w("Exception while extracting ID from uri : " + e);
			}

			Cursor cursor;

			// Try to use extracted id in order to find image
			if (!TextUtils.isEmpty(id) && imageUri != null) {
				// The id is looked up in the internal store when external storage is not mounted.
				cursor = activity.managedQuery(imageUri, proj, MediaStore.Images.Media._ID + "=?", new String[] { id }, null);
			} else {
				// Fall back to using contentUri if couldn't extract ID
				cursor = activity.managedQuery(contentUri, proj, null, null, null);
			}

			// Returns the empty string when the query finds no row.
			if(cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				rv = cursor.getString(column_index);
			}
		}

		return rv;
	}
	private static Uri getEnvironmentUri() {
		Uri rv = null;

		// Extract the external or internal storage Uri based on the media mounted state
		String l_ExternalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(l_ExternalStorageState))
		{
			rv = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}
		// Otherwise use the default external storage image store
		else
		{
			rv = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		return rv;
	}
	
	/**
	 * Launches a camera app 
	 * 
	 * @param activity
	 */
	public static void launchCamera (Activity activity)
	{
		Intent camera_app_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes its capture to the fixed PHOTO_TEMP_PATH, so each capture replaces
		// the previous one.
		camera_app_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImagePickerUtils.PHOTO_TEMP_PATH)));
		activity.startActivityForResult(camera_app_intent, ImagePickerUtils.REQUEST_CODE_CAMERA);
	}
	
	
	/**
	 * Launches the phone's gallery
	 * 
	 * @param activity
	 */
	public static void launchGallery(Activity activity)
	{
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		activity.startActivityForResult(galleryIntent, ImagePickerUtils.REQUEST_CODE_FILE);
	}
	
	

}
