/*
 * Wraps a note: its text fields, author, place, image, per-viewer flags, list references for
 * favoriters and comments, and optional external media. The location getters all read the nested
 * "location" object, returning coordinates as [latitude, longitude] and street address, city and
 * country as strings that are null when absent. Nested objects are wrapped on each call and are
 * null when missing.
 */
package com.renmenix.findery.api.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Note extends PrimaryData {
    public Note(JSONObject object) {
        super(object);
    }

    public String getTitle() {
        return getString("title");
    }

    public String getMessage() {
        return getString("message");
    }

    public String getVisibility() {
        return getString("visibility");
    }

    public Author getAuthor() {
        JSONObject o = getObject("author");

        if (o != null) {
            return new Author(o);
        } else {
            return null;
        }
    }

    public Place getPlace() {
        JSONObject o = getObject("place");

        if (o != null) {
            return new Place(o);
        } else {
            return null;
        }
    }

    public double[] getCoordinates() {
        return getCoordinates("location");
    }

    public ImageReference getImage() {
        return getImageReference("image");
    }

    /**
     * Returns the "streetAddress" field of "location", or null without logging when it is missing.
     */
    public String getDisplayAddress() {
        return this.getStreetAddress("location");
    }

    public String getCity() {
        return this.getCity("location");
    }

    public String getCountry() {
        return getCountry("location");
    }

    public Date getCreatedAt() {
        return getDate("createdAt");
    }

    public String getLang() {
        return getString("lang");
    }

    public String getImplicitTitle() {
        return getString("implicit_title");
    }

    public CurrentUserNotesDataReference getCurrentUserData() {
        JSONObject o = getObject("currentUserData");
        if (o != null) { return new CurrentUserNotesDataReference(o); }
        else { return null; }
    }

    public ListReference getFavoriters() {
        return getListReference("favoriters");
    }

    public ListReference getComments() {
        return getListReference("comments");
    }

    /**
     * True only when "externalMedia" is present and is an object; a scalar or an array there
     * counts as none.
     */
    public boolean getHasExternalMedia() {
        return getObject("externalMedia") != null;
    }

    /**
     * When mediaType is "photo" and providerName matches the provider in the check, the full media
     * "url" serves as the thumbnail; every other combination uses "thumbnailUrl". If mediaType,
     * providerName or the chosen URL field is missing, the JSONException is logged and null is
     * returned.
     */
    public String getThumbnailUrl() {
        String ret = null;
        JSONObject o = getObject("externalMedia");

        if (o != null) {
            try {
                String mediaType = o.getString("mediaType");
                String provider = o.getString("providerName");

                if ("photo".equals(mediaType) && "Instagram".equals(provider)) {
                    ret = o.getString("url");
                }
                else {
                    ret = o.getString("thumbnailUrl");
                }
            }
            catch (JSONException ex) {
                Timber.e("Note getThumbnailUrl JSONException", ex);
            }
        }

        return ret;
    }

    /**
     * Returns the same object as a typed ExternalMedia, or null when it is absent.
     */
    public ExternalMedia getExternalMedia() {
        ExternalMedia rv = null;
        JSONObject o = getObject("externalMedia");

        if (o != null) {
            rv = new ExternalMedia(o);
        }

        return rv;
    }
}
