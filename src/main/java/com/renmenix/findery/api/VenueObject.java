package com.renmenix.findery.api;

import java.io.Serializable;

/**
 * API class to store information about venues
 * Venues are the locations that a note can be "located at"
 * TODO make this use the Parcelable interface
 */
public class VenueObject implements Serializable {
    public String name;
    public String address;
    /**
     * Expected as latitude then longitude; the array reference is kept as given rather than
     * copied, so later changes by the caller show through.
     */
    public double[] location;
    public String neighborhood;
    public String city;
    /**
     * Plain count taken from the server as given; no range check is done here.
     */
    public int authorsCount;
    public boolean currentUserHasNotes;
    /**
     * Long because place ids are sent to the API as longs, matching the place_id field in note
     * entities.
     */
    public long placeId;

    /**
     * @param name               name
     * @param address            address
     * @param location           latitude and longitude of the venue's location
     * @param neighborhood       name of the neighborhood the venue is in
     * @param city               name of the city the venue is in
     * @param authorsCount       number of authors associated with the venue
     * @param currentUserHasNotes does the current user have notes at this venue
     * @param placeId            place id
     */
    public VenueObject(String name, String address, double[] location, String neighborhood,
                       String city, int authorsCount, boolean currentUserHasNotes, long placeId) {
        this.name = name;
        this.address = address;
        this.location = location;
        this.neighborhood = neighborhood;
        this.city = city;
        this.authorsCount = authorsCount;
        this.currentUserHasNotes = currentUserHasNotes;
        this.placeId = placeId;
    }
}
