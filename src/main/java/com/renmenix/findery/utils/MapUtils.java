package com.renmenix.findery.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.renmenix.findery.R;

import java.io.File;

public class MapUtils {
    public static int MAP_VISIBLE_RECT_OFFSET = 100;
    /**
     * Width 150 and height 80 are used as the target size when decoding avatar images.
     */
    public static ImageSize AVATAR_TARGET_SIZE = new ImageSize(150, 80);

    /**
     * Provides a common set of display options for marker images.
     */
    public static DisplayImageOptions MARKER_DISPLAY_OPTIONS =
            new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.avatar_small)
                    .displayer(new SimpleBitmapDisplayer())
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .build();

    private static Bitmap sDefaultMarkerIcon;
    private static Bitmap sNotePointMarkerIcon;
    /**
     * Zero means "not loaded yet"; these sizes are resolved lazily on first use and then cached
     * for the process lifetime.
     */
    private static int sSelectedMarkerSize = 0;
    private static int sMarkerSize = 0;

    /**
     * Obtain the size of a marker that is selected.
     *
     * @param context {@link Context} to retrieve resources
     * @return size of a selected marker
     */
    public static int getSelectedMarkerSize(Context context) {
        if (sSelectedMarkerSize <= 0) {
            sSelectedMarkerSize =
                    (int) context.getResources().getDimension(R.dimen.map_marker_selected_size);
        }
        return sSelectedMarkerSize;
    }

    /**
     * Obtain the size of a regular (non-selected) map marker.
     *
     * @param context {@link Context} to retrieve resources
     * @return size of a regular map marker
     */
    public static int getMarkerSize(Context context) {
        if (sMarkerSize <= 0) {
            sMarkerSize = (int) context.getResources().getDimension(R.dimen.map_marker_size);
        }
        return sMarkerSize;
    }

    /**
     * Obtain the bitmap to be used as the default icon for a marker when the user avatar cannot be
     * loaded
     *
     * @param context {@link Context} to use for retrieving resources
     * @return bitmap to use in place of user/contact image
     */
    public static Bitmap getDefaultMarkerIcon(Context context) {
        // The decoded bitmap is cached statically and shared, so callers must not recycle or
        // modify it.
        if (sDefaultMarkerIcon == null) {
            sDefaultMarkerIcon = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.avatar_small);
        }
        return sDefaultMarkerIcon;
    }

    /**
     * Obtain the icon for note point map markers.
     *
     * @param context {@link Context} to use for retrieving resources
     * @return bitmap to use as icon
     */
    public static BitmapDescriptor getNotePointMarkerIcon(Context context) {
        if (sNotePointMarkerIcon == null) {
            sNotePointMarkerIcon = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.note_point_icon);
        }
        // A new BitmapDescriptor is made on every call, but it wraps the same cached bitmap.
        return BitmapDescriptorFactory.fromBitmap(sNotePointMarkerIcon);
    }

    /**
     * Create a marker icon from a provided bitmap and current size of the marker icons
     *
     * @param activity  to retrieve resources
     * @param source    bitmap to make a circle
     * @param isCurrent flag to determine if the marker should use the selected marker size
     * @return marker icon
     */
    public static BitmapDescriptor getMarkerIcon(Activity activity, Bitmap source,
                                                 boolean isCurrent) {
        // A null source, such as a failed file decode, falls back to the default avatar.
        if (source == null) {
            source = getDefaultMarkerIcon(activity);
        }
        int markerSize = isCurrent ? getSelectedMarkerSize(activity) : getMarkerSize(activity);
        return BitmapDescriptorFactory.fromBitmap(
                ImageCropUtil.cropToCircle(activity, source, markerSize));
    }

    public static BitmapDescriptor getMarkerIconFromFile(Activity activity, File file,
                                                         boolean isCurrent) {
        return getMarkerIcon(activity,
                BitmapFactory.decodeFile((file != null) ? file.getAbsolutePath() : null),
                isCurrent);
    }
}
