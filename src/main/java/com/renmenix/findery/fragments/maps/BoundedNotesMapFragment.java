package com.renmenix.findery.fragments.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmenix.findery.R;
import com.renmenix.findery.utils.MapUtils;
import com.renmenix.findery.utils.UIUtils;

import timber.log.Timber;

/**
 * Wrapper around the base map fragment that adds functionality for loading notes
 */
public abstract class BoundedNotesMapFragment extends SharedMapFragment {

    /**
     * Pass the visible map bounds to the updater, retrying later if that fails
     */
    private Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            withValidMap(new OnValidMap() {
                @Override
                public void with(GoogleMap map) {
                    // A false result from updateBounds makes the update retry after
                    // getUpdateDelay.
                    if (!updateBounds(map)) {
                        reset();
                    }
                }
            });
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending bounds update so it cannot run against the map after the fragment is
        // paused.
        remove(mUpdate);
    }

    /**
     * Calculate the visible map bounds and hand them to the updater. Return the updater's
     * result, or false if the camera target lies outside the bounds
     */
    protected boolean updateBounds(GoogleMap map) {
        boolean result = false;

        View v = UIUtils.findViewById(getActivity(), R.id.container_maps);
        // The visible rectangle is inset by MAP_VISIBLE_RECT_OFFSET on every side, so only bounds
        // inside that margin are reported.
        int yVisibleTop = v.getHeight() - MapUtils.MAP_VISIBLE_RECT_OFFSET;
        int xVisibleRight = v.getWidth() - MapUtils.MAP_VISIBLE_RECT_OFFSET;

        // Screen y grows downward, so the bottom-left inset corner gives the south-west point and
        // the top-right gives the north-east.
        LatLng swMap = map.getProjection().fromScreenLocation(new Point(MapUtils.MAP_VISIBLE_RECT_OFFSET, yVisibleTop));
        LatLng neMap = map.getProjection().fromScreenLocation(new Point(xVisibleRight, MapUtils.MAP_VISIBLE_RECT_OFFSET));
        // On an unrotated map south-west latitude is below north-east; a larger value suggests the
        // camera is rotated.
        if (swMap.latitude > neMap.latitude) {
            Timber.w(String.format("Might be rotated (sw=%s; ne=%s)", swMap, neMap));
            return result;
        }
        LatLng target = null;
        if (map.getCameraPosition() != null) {
            target = map.getCameraPosition().target;
        }

        LatLngBounds bounds = new LatLngBounds(swMap, neMap);
        // With no camera target, or one outside the computed bounds, the updater is skipped and
        // false is returned, so the runnable reschedules itself.
        if (target == null || !bounds.contains(target)) {
            Timber.w(String.format("target was not within bounds (target=%s; bounds=%s)", target, bounds));
        } else {
            result = getUpdater().update(bounds);
        }

        return result;
    }

    /**
     * Schedule a bounds update, replacing any pending one
     */
    protected void reset() {
        repost(mUpdate, getUpdateDelay());
    }

    /**
     * Remove pending refresh
     */
    protected void remove() {
        remove(mUpdate);
    }

    protected abstract int getUpdateDelay();

    protected abstract IBoundsUpdater getUpdater();

    /**
     * Receives the visible bounds; returning false asks for another attempt after the update
     * delay.
     */
    protected interface IBoundsUpdater {
        public boolean update(LatLngBounds bounds);
    }
}
