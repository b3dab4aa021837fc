/*
 * Binds destination rows from a cursor into RecyclerView cards that show an uppercased name, an
 * image and a distance in kilometres. onBindViewHolder reads each column through the shared
 * DestinationCursor accessor and stores the row's id and uppercased name as tags on the card. Once
 * setCurrentLocation has supplied a position, it also measures the distance to the midpoint of the
 * destination's south-west/north-east bounds. A card click goes from the ViewHolder to the
 * listener made in onCreateViewHolder, which reads those tags back to open the destination list
 * and log a tracking event.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renmenix.findery.R;
import com.renmenix.findery.analytics.Tracking;
import com.renmenix.findery.content.cursors.DestinationCursor;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.UIUtils;

public class DestinationsAdapter extends CursorRecyclerViewAdapter<DestinationsAdapter.ViewHolder> {
    private Context mContext;
    private final AdapterViewHelper mHelper;
    private final DestinationCursor mDestinationCursor;
    /**
     * Null until setCurrentLocation is called; while it is null, every row is bound with a
     * distance of -1.
     */
    private LatLng mCurrentLocation = null;

    public DestinationsAdapter(Context context) {
        // Starts with a null cursor, so there are no rows to bind until the base class is given
        // one.
        super(context, null);
        mContext = context;
        mHelper = new AdapterViewHelper(context);
        mDestinationCursor = DestinationCursor.getInstance();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // The uppercased form is both displayed and stored as the name tag, so the click handler
        // and tracking also receive it uppercased.
        String name = mDestinationCursor.getName(cursor).toUpperCase();
        viewHolder.name.setText(name);
        mHelper.loadDestinationImage(viewHolder.image, mDestinationCursor.getImageUri(cursor));
        // Tags are rewritten on every bind because holders are recycled, so the click listener
        // always reads the row currently shown rather than an earlier one.
        viewHolder.destinationCard.setTag(R.integer.destination_id_tag, mDestinationCursor.getId(cursor));
        viewHolder.destinationCard.setTag(R.integer.destination_name_tag, name);

        // -1 stands for an unknown distance when no location is set; UIUtils.setDistance decides
        // how that is displayed.
        float d = -1;
        if (mCurrentLocation != null) {
            d = getDistance(cursor);
        }
        UIUtils.setDistance(mContext, viewHolder.distance, d, false);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_destination, parent, false);
        ViewHolder vh = new ViewHolder(v, new DestinationsAdapter.ViewHolder.IDestination() {
            @Override
            public void onDestinationClick(View v) {
                if (v.getId() == R.id.destination_card) {
                    // The tag is unboxed to long, so the card must already have been bound through
                    // onBindViewHolder.
                    long id = (long) v.getTag(R.integer.destination_id_tag);
                    String name = (String) v.getTag(R.integer.destination_name_tag);
                    Interactions.startDestinationListActivity(mContext, id, name);
                    Tracking.objectCategoryEventDestination(name, id);
                }
            }
        });
        return vh;
    }

    // Geographic midpoint of two coordinates given in degrees
    private Location midPoint(double lat1, double lon1, double lat2, double lon2){
        // Only the longitude difference is needed in radians from lon2, which is why lon2 itself
        // is never converted below.
        double dLon = Math.toRadians(lon2-lon1);
        // convert to radians
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        // Example: for (0,0) and (0,90), dLon is π/2, Bx is 0 and By is 1, so lat3 = atan2(0, √2)
        // = 0 and lon3 = atan2(1, 1) = π/4, giving the midpoint (0, 45).
        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1)+Bx)*(Math.cos(lat1)+Bx) + By*By) );
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
        // The provider string is empty; only the latitude and longitude set here are used by
        // distanceTo.
        Location rv = new Location("");
        rv.setLatitude(Math.toDegrees(lat3));
        rv.setLongitude(Math.toDegrees(lon3));
        return rv;
    }

    /**
     * Requires mCurrentLocation to be non-null, which onBindViewHolder checks first; distanceTo
     * gives metres, so 2500 m is returned as 2.5 km.
     */
    private float getDistance(Cursor cursor) {
        Location currentLoc = new Location("");
        currentLoc.setLatitude(mCurrentLocation.latitude);
        currentLoc.setLongitude(mCurrentLocation.longitude);
        Location midLoc;

        // Approximate distance
        double swLatitude = mDestinationCursor.getSwLatitude(cursor);
        double swLongitude = mDestinationCursor.getSwLongitude(cursor);
        double neLatitude = mDestinationCursor.getNeLatitude(cursor);
        double neLongitude = mDestinationCursor.getNeLongitude(cursor);
        // The centre of the bounding box stands in for the destination's position.
        midLoc = this.midPoint(swLatitude, swLongitude, neLatitude, neLongitude);
        return currentLoc.distanceTo(midLoc)/1000;
    }

    public void setCurrentLocation(LatLng currentLoc) {
        // Passing null makes later binds show distance -1 again; rows already on screen keep their
        // value until they are rebound.
        mCurrentLocation = currentLoc;
    }

    /**
     * Caches the card's child views and forwards card clicks to the IDestination listener given by
     * the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView name;
        public ImageView image;
        public TextView distance;
        public CardView destinationCard;
        public ViewHolder.IDestination mListener;

        public ViewHolder(View view, IDestination listener) {
            super(view);
            mListener = listener;
            name = (TextView) view.findViewById(R.id.label_destination_name);
            image = (ImageView) view.findViewById(R.id.image_destination_bg);
            distance = (TextView) view.findViewById(R.id.label_destination_distance);
            destinationCard = (CardView) view.findViewById(R.id.destination_card);
            // Only the card gets the click listener, and the adapter's handler also checks for the
            // card's id before acting.
            destinationCard.setOnClickListener(this);
            // With corner-overlap prevention off, the card does not add extra inner padding to
            // keep content clear of its rounded corners.
            destinationCard.setPreventCornerOverlap(false);
        }

        @Override
        public void onClick(View v) {
            mListener.onDestinationClick(v);
        }

        public interface IDestination {
            void onDestinationClick(View v);
        }
    }
}
