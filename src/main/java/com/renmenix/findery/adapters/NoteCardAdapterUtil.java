/*
 * Static helpers that fill the views of a note card from the row a Cursor is positioned on, and
 * that turn card taps into actions. Column values are read through shared cursor-reader singletons
 * such as NoteCursor and AuthorCursor, so every setter reads whichever row the passed cursor
 * currently points at. setNoteImage reports whether an image is shown, and that result is the kind
 * of flag setLocation and setNoteMessage take as hasImage to choose text colours and line counts.
 * Place names and favourite state come from resolver lookups whose results are applied in
 * callbacks. The favourite, unfavourite and notemap actions pack the note id under "notes_id" and
 * pass it to SignedInActionUtils.doAction.
 */
package com.renmenix.findery.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Function;
import com.renmenix.findery.R;
import com.renmenix.findery.authentication.CurrentUser;
import com.renmenix.findery.content.FinderyContract;
import com.renmenix.findery.content.TransientContract;
import com.renmenix.findery.content.UserContract;
import com.renmenix.findery.content.cursors.AuthorCursor;
import com.renmenix.findery.content.cursors.NoteCursor;
import com.renmenix.findery.content.cursors.PlaceCursor;
import com.renmenix.findery.content.cursors.UserNotesRelationshipCursor;
import com.renmenix.findery.content.resolvers.NotesResolver;
import com.renmenix.findery.content.resolvers.PlaceResolver;
import com.renmenix.findery.ui.Interactions;
import com.renmenix.findery.utils.SignedInActionUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NoteCardAdapterUtil {

    public static void setAvatar(ImageView v, Cursor cursor, AdapterViewHelper adapterHelper) {
        AuthorCursor ac = AuthorCursor.getInstance();
        adapterHelper.loadAvatarImage(v, ac.getAvatarUri(cursor), R.dimen.card_note_avatar_size);
    }

    public static void setAuthor(TextView v, Cursor cursor) {
        AuthorCursor ac = AuthorCursor.getInstance();
        v.setText(ac.getUserName(cursor));
    }

    /**
     * Expects distance in kilometres, as getDistance returns it. For the en_US locale it converts
     * the value to miles first, then picks a format by size. Below 0.1 it keeps two fractional
     * digits, below 1 one digit, and below 1000 the value is truncated to an int: 2.7 km shows 2,
     * and 10 km in en_US becomes 6.21 miles and shows 6. From 1000 up the value is divided by 1000
     * and suffixed with "K", so 2500 shows as 2.5K.
     */
    public static void setDistance(TextView v, float distance, Context context) {
        String distanceString = context.getResources().getString(R.string.distance_kilometers_away);
        Locale currentLocale = Locale.getDefault();

        // For the en_US locale, use miles instead of km.
        if ("en".equals(currentLocale.getLanguage()) && "US".equals(currentLocale.getCountry())) {

            // Converting kilometers to miles.
            distance = distance * 0.621371f;

            distanceString = context.getResources().getString(R.string.distance_miles_away);
        }

        // The symbols come from the current locale, so the decimal separator matches the user's
        // language.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(currentLocale);

        if (distance < 0.1f) {
            DecimalFormat formatter = new DecimalFormat("#.##");
            formatter.setDecimalFormatSymbols(dfs);
            v.setText(String.format(distanceString, formatter.format(distance)));
        } else if (distance < 1f) {
            DecimalFormat formatter = new DecimalFormat("#.#");
            formatter.setDecimalFormatSymbols(dfs);
            v.setText(String.format(distanceString, formatter.format(distance)));
        } else if (distance < 1000f) {
            int distanceInteger = (int) distance;
            v.setText(String.format(distanceString, distanceInteger));
        } else {
            DecimalFormat formatter = new DecimalFormat("###.#");
            formatter.setDecimalFormatSymbols(dfs);
            distance = distance / 1000;
            v.setText(String.format(distanceString, formatter.format(distance) + "K"));
        }
    }

    /**
     * Returns 0 when no current location is known, so callers can't tell "unknown" apart from
     * "right here". Otherwise it returns the distance from the current location to the note's
     * latitude and longitude, in kilometres: 1500 m gives 1.5.
     */
    public static float getDistance(LatLng currentLocation, Cursor cursor) {

        float distance = 0;
        if (currentLocation != null) {

            NoteCursor nc = NoteCursor.getInstance();

            Location current = new Location("");
            current.setLatitude(currentLocation.latitude);
            current.setLongitude(currentLocation.longitude);

            Location noteLoc = new Location("");
            noteLoc.setLatitude(nc.getLatitude(cursor));
            noteLoc.setLongitude(nc.getLongitude(cursor));

            /* distanceTo returns meters; converted to kilometers */
            distance = current.distanceTo(noteLoc) / 1000;

        }
        return distance;
    }

    /**
     * Notes with external media use their thumbnail, and other notes use their own image URI. The
     * view is hidden when no image applies. It returns true only when an image load was started.
     */
    public static boolean setNoteImage(ImageView v, Cursor cursor, AdapterViewHelper adapterHelper) {
        boolean retVal = false;

        NoteCursor nc = NoteCursor.getInstance();
        if (nc.getHasExternalMedia(cursor)) {
            if (nc.getThumbnailUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                adapterHelper.loadImage(v, nc.getThumbnailUri(cursor));
                retVal = true;
            } else {
                // We have external media, but it isn't an image (video, audio w/o thumbnail). Hide.
                v.setVisibility(View.GONE);
            }
        } else {
            if (nc.getImageUri(cursor) != null) {
                v.setVisibility(View.VISIBLE);
                adapterHelper.loadImage(v, nc.getImageUri(cursor));
                retVal = true;
            } else {
                v.setVisibility(View.GONE);
            }
        }
        return retVal;
    }

    /**
     * When the note has a place id above zero, the place is looked up in the user or transient
     * store chosen by isUserDb, and the text is set inside the callback. If the place name is
     * empty, the callback leaves the view untouched. Without a place, the city and country text is
     * set at once. hasImage picks white text and a white icon for text over an image, and black
     * otherwise.
     */
    public static void setLocation(final TextView v, final Cursor cursor, final boolean hasImage, boolean isUserDb) {
        NoteCursor nc = NoteCursor.getInstance();
        final String city = nc.getCity(cursor);
        final String country = nc.getCountry(cursor);

        if (nc.getPlaceId(cursor) > 0) {
            FinderyContract contract;
            if (isUserDb) {
                contract = UserContract.instance();
            } else {
                contract = TransientContract.instance();
            }

            PlaceResolver pr = new PlaceResolver(v.getContext(), contract);
            pr.lookupPlace(nc.getPlaceId(cursor), new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor cr) {
                    PlaceCursor pc = PlaceCursor.getInstance();

                    if (!TextUtils.isEmpty(pc.getName(cr))) {

                        String name = pc.getName(cr);
                        // The result may be empty when neither city nor country is known, which
                        // leaves the text ending in ", ".
                        String s = getCityCountryString(city, country);

                        v.setText(name + ", " + s);

                        // Images are not guaranteed for a place note.
                        // We must check and alter colors appropriately.
                        if (hasImage) {
                            v.setTextColor(Color.WHITE);
                            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_white, 0, 0, 0);
                        } else {
                            v.setTextColor(Color.BLACK);
                            v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
                        }
                    }
                    return null;
                }
            });
        } else {
            v.setText(getCityCountryString(city, country));
            // Images are not guaranteed for a note.
            // We must check and alter colors appropriately.
            if (hasImage) {
                v.setTextColor(Color.WHITE);
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_white, 0, 0, 0);
            } else {
                v.setTextColor(Color.BLACK);
                v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
            }
        }
    }

    /**
     * Both empty values and the literal string "null" count as missing. For city "Paris" and
     * country "France" it gives "Paris , France". With only a country it gives "France", and with
     * neither it gives an empty string.
     */
    private static String getCityCountryString(String city, String country) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(city) && !city.equals("null")) {
            sb.append(city);
            if (!TextUtils.isEmpty(country) && !country.equals("null")) {
                sb.append(" , ");
                sb.append(country);
            }
        } else {
            if (!TextUtils.isEmpty(country) && !country.equals("null")) {
                sb.append(country);
            }
        }
        return sb.toString();
    }

    public static void setNoteTitle(TextView v, Cursor cursor) {
        // Only set the title if we have a user entered title. Otherwise, display
        // nothing since we're going to display implicit title in tag field.
        NoteCursor nc = NoteCursor.getInstance();
        String title = nc.getTitle(cursor);
        String implicitTitle = nc.getImplicitTitle(cursor);

        // The title is also hidden whenever an implicit title exists, even if a user title is set.
        if (TextUtils.isEmpty(title) || !TextUtils.isEmpty(implicitTitle)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(nc.getTitle(cursor));
        }
    }

    /**
     * The line count depends on what else the card shows: 2 lines beside an image, 11 in a grid
     * card without an image, and 5 in a list card without an image.
     */
    public static void setNoteMessage(TextView v, Cursor cursor, boolean hasImage, boolean isGridLayout) {
        NoteCursor nc = NoteCursor.getInstance();
        v.setText(nc.getMessage(cursor));
        if (hasImage) {
            v.setLines(2);
        } else if (isGridLayout) {
            v.setLines(11);
        } else {
            v.setLines(5);
        }
    }

    /**
     * Only a signed-in user's relationship with the note is looked up, in the user store.
     * INVISIBLE rather than GONE keeps the space of the hidden icon, so the two icons swap in
     * place.
     */
    public static void setFavorite(Context context, final ImageView unfavorite, final ImageView favorited, Cursor cursor) {
        NoteCursor nc = NoteCursor.getInstance();

        if (CurrentUser.signedIn()) {
            NotesResolver noteResolver = new NotesResolver(context, UserContract.instance());
            noteResolver.lookupUserNotesRelationships(nc.getId(cursor), new Function<Cursor, Void>() {
                @Override
                public Void apply(Cursor input) {
                    UserNotesRelationshipCursor relationshipsCursor = UserNotesRelationshipCursor.getInstance();
                    boolean isFavorited = relationshipsCursor.getIsFavorited(input);

                    if (isFavorited) {
                        favorited.setVisibility(View.VISIBLE);
                        unfavorite.setVisibility(View.INVISIBLE);
                    } else {
                        unfavorite.setVisibility(View.VISIBLE);
                        favorited.setVisibility(View.INVISIBLE);
                    }

                    return null;
                }
            });
        } else {
            /** User is not signed in, so won't have any notes favorited. */
            unfavorite.setVisibility(View.VISIBLE);
            favorited.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A count of zero or less hides the view but keeps its space, so the card layout doesn't
     * shift.
     */
    public static void setNoteCommentCount(TextView v, Cursor cursor) {
        NoteCursor nc = NoteCursor.getInstance();
        int count = nc.getCommentsCount(cursor);
        if (count > 0) {
            v.setVisibility(View.VISIBLE);
            v.setText(String.format("%d", count));
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The numeric action and the id bundle go to SignedInActionUtils.doAction, which receives the
     * activity as well.
     */
    public static void saveToNotemap(FragmentActivity context, long noteId) {
        Bundle noteBundle = new Bundle();
        noteBundle.putLong("notes_id", noteId);
        SignedInActionUtils.doAction(
                context, 3, noteBundle);
    }

    public static void launchAddCommentPage(FragmentActivity context, long authorId, long noteId) {
        Interactions.startAddCommentActivity(context, noteId, authorId);
    }

    /**
     * The icons flip at once, without waiting for the action's outcome. The unfavorite method
     * below does the reverse.
     */
    public static void favorite(FragmentActivity context, long noteId, View favorited, View unfavorite) {
        Bundle noteBundle = new Bundle();
        noteBundle.putLong("notes_id", noteId);
        SignedInActionUtils.doAction(
                context, 1, noteBundle);

        unfavorite.setVisibility(View.INVISIBLE);
        favorited.setVisibility(View.VISIBLE);
    }

    public static void unfavorite(FragmentActivity context, long noteId, View favorited, View unfavorite) {
        Bundle noteBundle = new Bundle();
        noteBundle.putLong("notes_id", noteId);
        SignedInActionUtils.doAction(
                context, 2, noteBundle);

        unfavorite.setVisibility(View.VISIBLE);
        favorited.setVisibility(View.INVISIBLE);
    }

    public static void launchAuthorPage(FragmentActivity context, long authorId) {
        Interactions.startProfileActivity(context, authorId);
    }

    public static void launchNoteDetails(FragmentActivity context, long noteId) {
        Interactions.startNoteDetails(context, noteId);
    }
}
