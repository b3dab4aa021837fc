// Stands in for Play services' LatLngBounds: a latitude range and a longitude range that may cross the 180th meridian.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Takes any two corners here, where the library throws IllegalArgumentException when the
        // southern latitude is above the northern.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    private boolean containsLongitude(double x) {
        double w = southwest.longitude, e = northeast.longitude;
        return w <= e ? w <= x && x <= e : x >= w || x <= e;
    }

    public boolean contains(LatLng p) {
        return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude && containsLongitude(p.longitude);
    }

    /** The smallest bounds holding these and p; the longitude range grows on the side that needs less. */
    public LatLngBounds including(LatLng p) {
        double w = southwest.longitude, e = northeast.longitude, x = p.longitude;
        if (!containsLongitude(x)) {
            if ((w - x + 360) % 360 < (x - e + 360) % 360) {
                w = x;
            } else {
                e = x;
            }
        }
        return new LatLngBounds(new LatLng(Math.min(southwest.latitude, p.latitude), w),
                new LatLng(Math.max(northeast.latitude, p.latitude), e));
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (w + (w <= e ? e : e + 360)) / 2);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        southwest.writeToParcel(out, flags);
        northeast.writeToParcel(out, flags);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(LatLng.CREATOR.createFromParcel(in), LatLng.CREATOR.createFromParcel(in));
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    public static final class Builder {
        private LatLngBounds mBounds;

        public Builder include(LatLng p) {
            mBounds = mBounds == null ? new LatLngBounds(p, p) : mBounds.including(p);
            return this;
        }

        public LatLngBounds build() {
            // Null when nothing was included, where the library's build throws
            // IllegalStateException.
            return mBounds;
        }
    }
}
