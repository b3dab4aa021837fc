/*
 * Map fragment that shows notes as markers: notes come either from a Cursor, which updateNotes
 * copies into Bundles, or from a ready Bundle list, and placeNotesOnMap then adds one marker per
 * note, swaps in avatar images from cache or the image loader, and fits the camera once the map
 * loads. Markers are indexed by note id so the asynchronous image callbacks can find them. With
 * the go-to-full-map flag set, a map click opens NotesOnMapActivity with the Bundle list.
 */
package com.renmenix.findery.ui.widget;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renmenix.findery.activities.NotesOnMapActivity;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.utils.ImageUtils;
import com.renmenix.findery.utils.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class NotesOnMapFragment extends SupportMapFragment {
  private Cursor mNotesCursor;
  /**
   * Note data as Bundles keyed by the KEY_ constants; null until notes are set, and this same list
   * is passed to the full-map activity.
   */
  private ArrayList<Bundle> mNotes = null;
  /**
   * Marker per note id; image callbacks look markers up here, so a repeated id points at the
   * latest marker added for it.
   */
  private HashMap<Long, Marker> mNotesOnMap = new HashMap<Long, Marker>();
  private boolean mSetGoToFullMapOnClick = false;

  private static final String KEY_IMAGE_URL = "imageUrl", KEY_API_ID = "apiId",
      KEY_LATITUDE = "latitude", KEY_LONGITUDE = "longitude";

  public void setNotesCursor(Cursor notes) {
    mNotesCursor = notes;
    updateNotes();
    placeNotesOnMap();
    // The click listener is set only if setGoToFullMapOnClick(true) was called before the notes
    // arrived.
    if (mSetGoToFullMapOnClick && mNotes != null) setOnMapClickListener();
  }

  public void setNotes(ArrayList<Bundle> notes) {
    mNotes = notes;
    placeNotesOnMap();
    if (mSetGoToFullMapOnClick && mNotes != null) setOnMapClickListener();
  }

  /**
   * Returns whether a cached file existed; when it did, the marker for apiId takes its icon from
   * that file, so the marker must already be in mNotesOnMap.
   */
  private boolean trySetIconUsingCachedImage(final long apiId, final String imageUrl) {
    File avatarFile = ImageUtils.getCachedFile(imageUrl);
    if (avatarFile != null) {
      mNotesOnMap.get(apiId).setIcon(
          MapUtils.getMarkerIconFromFile(getActivity(), avatarFile, false));
    }

    return avatarFile != null;
  }

  public void setInteractive(boolean setInteractive) {
    // getMap returns null until the map is ready, in which case this call has no effect and is not
    // replayed later.
    GoogleMap map = getMap();
    if (map != null) {
      map.getUiSettings().setAllGesturesEnabled(setInteractive);
      map.getUiSettings().setZoomControlsEnabled(setInteractive);
    }
  }

  public void setGoToFullMapOnClick(boolean setOnClick) {
    mSetGoToFullMapOnClick = setOnClick;
  }

  private void setOnMapClickListener() {
    final GoogleMap map = getMap();
    if (map != null && mNotes != null) {
      map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
          Intent intent = new Intent(getActivity(), NotesOnMapActivity.class);
          intent.putExtra("com.renmenix.findery.activities.extras.NOTES", mNotes);
          startActivity(intent);
        }
      });
    }
  }

  /**
   * Reads from the cursor's current position onward and builds a new list; a null avatar URI is
   * stored as an empty string, which later skips image loading.
   */
  private void updateNotes() {
    if (mNotesCursor != null) {
      mNotes = new ArrayList<Bundle>();
      NoteCursor noteCursor = NoteCursor.getInstance();

      while (mNotesCursor.moveToNext()) {
        String imageUrl =
            noteCursor.getAvatarUri(mNotesCursor) == null ? "" : noteCursor
                .getAvatarUri(mNotesCursor).toString();
        long id = noteCursor.getId(mNotesCursor);
        double latitude = noteCursor.getLatitude(mNotesCursor);
        double longitude = noteCursor.getLongitude(mNotesCursor);

        Bundle note = new Bundle();
        note.putString(KEY_IMAGE_URL, imageUrl);
        note.putLong(KEY_API_ID, id);
        note.putDouble(KEY_LATITUDE, latitude);
        note.putDouble(KEY_LONGITUDE, longitude);

        mNotes.add(note);
      }
    }
  }

  private void placeNotesOnMap() {
    final LatLngBounds.Builder llbBuilder = new LatLngBounds.Builder();
    int llCount = 0;
    // A null map or note list skips all placement, and nothing retries once the map becomes
    // available.
    final GoogleMap map = getMap();

    if (map != null && mNotes != null) {
      for (Bundle note : mNotes) {
        final String imageUrl = note.getString(KEY_IMAGE_URL);
        final long apiId = note.getLong(KEY_API_ID);
        double latitude = note.getDouble(KEY_LATITUDE);
        double longitude = note.getDouble(KEY_LONGITUDE);

        MarkerOptions noteMarker = new MarkerOptions();
        LatLng latLng = new LatLng(latitude, longitude);
        noteMarker.position(latLng);
        llbBuilder.include(latLng);
        ++llCount;

        // Every marker starts with the default icon so it shows while any avatar is being fetched.
        noteMarker.icon(MapUtils.getMarkerIcon(getActivity(), null, false));
        Marker marker = map.addMarker(noteMarker);
        mNotesOnMap.put(apiId, marker);

        if (!TextUtils.isEmpty(imageUrl)) {
          // A cached file is used at once; only without one does the image loader fetch the avatar
          // asynchronously.
          if (!trySetIconUsingCachedImage(apiId, imageUrl)) {
            ImageLoader.getInstance().loadImage(imageUrl, MapUtils.AVATAR_TARGET_SIZE,
                MapUtils.MARKER_DISPLAY_OPTIONS, new SimpleImageLoadingListener() {
                  @Override
                  public void onLoadingStarted(String imageUri, View view) {
                    mNotesOnMap.get(apiId).setIcon(
                        MapUtils.getMarkerIcon(getActivity(), null, false));
                  }

                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mNotesOnMap.get(apiId).setIcon(
                        MapUtils.getMarkerIcon(getActivity(), loadedImage, false));
                  }

                  @Override
                  public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                    // On cancel the marker falls back to a cached copy if one now exists,
                    // otherwise it keeps its current icon.
                    trySetIconUsingCachedImage(apiId, imageUri);
                  }

                  @Override
                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    mNotesOnMap.get(apiId).setIcon(
                        MapUtils.getMarkerIcon(getActivity(), null, false));
                  }
                });
          }
        }
      }

      CameraUpdate cu = null;
      if (llCount > 0) {
        LatLngBounds llb = llbBuilder.build();
        // A single point's bounds have no extent, so one note is centred at zoom 14; two or more
        // are framed with the MapUtils padding.
        if (llCount == 1) cu = CameraUpdateFactory.newLatLngZoom(llb.getCenter(), 14);
        else cu = CameraUpdateFactory.newLatLngBounds(llb, MapUtils.MAP_VISIBLE_RECT_OFFSET);
      }

      if (cu != null) {
        final CameraUpdate cuOnLoaded = cu;
        // The camera move waits for the map to load because bounds-based updates need the map's
        // laid-out size; a later call replaces this callback.
        getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
          @Override
          public void onMapLoaded() {
            // An interactive map, judged by whether zoom gestures are on, animates to the notes; a
            // static one jumps there.
            if (map.getUiSettings().isZoomGesturesEnabled()) map.animateCamera(cuOnLoaded);
            else map.moveCamera(cuOnLoaded);
          }
        });
      }
    }
  }
}
