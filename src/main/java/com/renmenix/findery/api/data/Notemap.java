/*
 * Wraps a notemap, a collection of notes with an author, description, cover image and timestamps.
 * Note counts come from ListReference objects built from the "meta" blocks of "notes" and
 * "notesWithImages". Per-viewer state is a CurrentUserNotemapsDataReference.
 */
package com.renmenix.findery.api.data;

import com.google.common.base.Optional;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Notemap extends PrimaryData {
    public Notemap(JSONObject object) {
        super(object);
    }

    public ListReference getNotes() {
        return getListReference("notes");
    }

    public Date getCreatedAt() {
        return getDate("createdAt");
    }

    /**
     * Wrapped in a Guava Optional that is absent when the field is missing, null or not numeric.
     */
    public Optional<Date> getLastNoteAddedAt() {
        return Optional.fromNullable(getDate("lastNoteAddedAt"));
    }

    public Author getAuthor() {
        JSONObject o = getObject("author");
        if (o != null) {
            return new Author(o);
        }
        else {
            return null;
        }
    }

    public String getDescription() {
        return getString("description");
    }

    public ListReference getNotesWithImages() {
        return getListReference("notesWithImages");
    }

    @Override
    public String toString() {
        return String.format("Notemap[notes=%s; createdAt=%s", this.getNotes(), this.getCreatedAt());
    }

    /**
     * True only when "notesWithImages" has a meta count above 0; a missing list counts as false.
     */
    public boolean hasNotesWithImages() {
        ListReference lr = getNotesWithImages();
        return lr != null ? lr.getCount() > 0 : false;
    }

    public CurrentUserNotemapsDataReference getCurrentUserData() {
        JSONObject o = getObject("currentUserData");
        if (o != null) {
            return new CurrentUserNotemapsDataReference(o);
        }
        else {
            return null;
        }
    }

    public String getCoverImageUrl() {
        String rv = null;
        JSONObject o = getObject("image");

        // The has check keeps an absent "urlRoot" from being logged as an error, and null is
        // returned instead.
        if (o != null && o.has("urlRoot")) {
            try {
                rv = o.getString("urlRoot");
            } catch (JSONException e) {
                Timber.e("Failed to get Notemap cover image: ", e);
            }
        }

        return rv;
    }
}
