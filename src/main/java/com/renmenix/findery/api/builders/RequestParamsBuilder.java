/*
 * Turns coordinates, map bounds, search terms, user data and files into loopj RequestParams for
 * the app's HTTP calls. Each public method is static and returns a new RequestParams, so callers
 * can add their own fields without affecting other requests. Several builders layer on each other:
 * makeLocationParams supplies latitude and longitude, makeLocationLimitedParams adds an optional
 * limit, and the bounds, news and auth builders likewise extend a shared base or a private helper.
 * Numbers are mostly sent as strings, and category ints are mapped to fixed type names.
 */
package com.renmenix.findery.api.builders;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.RequestParams;
import com.renmenix.findery.api.UserUpdate;
import com.renmenix.findery.notifications.NotificationStatus;
import com.renmenix.findery.utils.Localization;
import com.renmenix.findery.utils.LocationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Creates request params from request data
 */
public class RequestParamsBuilder {
    public static RequestParams makeBoundsParams(LatLngBounds bounds) {
        RequestParams params = new RequestParams();
        params.put("bounds", LocationUtils.boundsToString(bounds));
        return params;
    }

    /**
     * Adds a limit on top of the single bounds field; unlike makeLocationLimitedParams, the limit
     * is sent even when it is zero or negative.
     */
    public static RequestParams makeBoundsParams(LatLngBounds bounds, int limit) {
        RequestParams params = makeBoundsParams(bounds);
        params.put("limit", Integer.toString(limit));
        return params;
    }

    public static RequestParams makeLocationDistanceParams(LatLng location, int distance, int limit) {
        RequestParams params = makeLocationLimitedParams(location, limit);
        return params;
    }

    /**
     * Starts from the latitude/longitude pair and adds limit only when it is positive, so limit 0
     * or -1 yields just the two coordinates while limit 25 adds "25".
     */
    public static RequestParams makeLocationLimitedParams(LatLng location, int limit) {
        RequestParams params = makeLocationParams(location);
        if (limit > 0) {
            params.put("limit", Integer.toString(limit));
        }
        return params;
    }

    public static RequestParams makePostInviteParams(String email, String message) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("message", message);
        return params;
    }

    /**
     * A null location takes the fallback branch and logs a warning instead of failing, so the
     * result always holds both coordinates, formatted with Double.toString, e.g. latitude 40.5
     * becomes "40.5" whatever the device locale.
     */
    public static RequestParams makeLocationParams(LatLng location) {
        RequestParams params;
        // Falls back to fixed testing coordinates when no location is given
        double longitude = -122.41985319;
        double latitude = 37.74991163;
        if (location != null) {
            Timber.d("location was provided: " + location);
            latitude = location.latitude;
            longitude = location.longitude;
        }
        else {
            Timber.w(String.format("using testing values (longitude=%s; latitude=%s",
                    Double.valueOf(longitude),
                    Double.valueOf(latitude)));
        }
        params = new RequestParams();
        params.put("latitude", Double.toString(latitude));
        params.put("longitude", Double.toString(longitude));
        return params;
    }

    public static RequestParams makeLocationWeatherParams(LatLng location) {
        RequestParams params = makeLocationParams(location);
        // Units follow the device's measurement system: "us" when Localization reports imperial,
        // otherwise "si".
        params.put("units", (Localization.isImperial()) ? "us" : "si");
        return params;
    }

    /**
     * Maps category 1, 2 and 3 to community, you and following; any other number, including 0,
     * adds no category parameter.
     */
    public static RequestParams makeNewsParams(int category) {
        RequestParams rv = new RequestParams();
        switch (category) {
            case 1:
                rv.put("category", "community");
                break;
            case 2:
                rv.put("category", "you");
                break;
            case 3:
                rv.put("category", "following");
                break;
        }
        return rv;
    }

    public static RequestParams makeNewsAfterParams(int category, String timestamp) {
        RequestParams rv = makeNewsParams(category);
        // The timestamp string is read as milliseconds and converted to whole seconds, truncating:
        // "90500" gives "90". A null or non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        rv.put("after", Long.toString(TimeUnit.MILLISECONDS.toSeconds(Long.valueOf(timestamp))));
        return rv;
    }

    public static RequestParams makeNewsBeforeParams(int category, String timestamp) {
        RequestParams rv = makeNewsParams(category);
        rv.put("before", Long.toString(TimeUnit.MILLISECONDS.toSeconds(Long.valueOf(timestamp))));
        return rv;
    }

    /**
     * Attaches the avatar as a JPEG file part; when the file is missing the FileNotFoundException
     * is only printed and the params come back without a file, as they do for null data.
     */
    public static RequestParams makeUpdateAvatarParams(UserUpdate data) {
        RequestParams params = new RequestParams();
        if (data != null) {
            try {
                params.put("file", data.avatar, "image/jpeg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Same pattern as the avatar builder for a note picture; a null file yields empty params.
     */
    public static RequestParams makeAddNotePictureParams(File file) {
        RequestParams params = new RequestParams();
        if (file != null) {
            try {
                params.put("file", file, "image/jpeg");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    public static RequestParams makeSuggestedTagsParams(String term) {
        RequestParams params = new RequestParams();
        params.put("term", term);
        return params;
    }

    /**
     * The term is left out when null or empty, but latLng is read without a check and must be
     * non-null; limit is fixed at 30.
     */
    public static RequestParams makeSuggestedVenuesParams(LatLng latLng, String term) {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(term)) {
            params.put("term", term);
        }
        params.put("latitude", Double.toString(latLng.latitude));
        params.put("longitude", Double.toString(latLng.longitude));
        params.put("limit", Integer.valueOf(30));
        return params;
    }

    public static RequestParams makeSuggestedNotemapsParams(String term) {
        RequestParams params = new RequestParams();
        params.put("term", term);
        params.put("limit", Integer.valueOf(30));
        return params;
    }

    public static RequestParams makeSuggestedRecipientsParams(String term) {
        RequestParams params = new RequestParams();
        params.put("term", term);
        params.put("limit", Integer.valueOf(30));
        return params;
    }

    /**
     * Category 1 to 4 selects note, notemap, user or place; other values send no type. The who
     * filter is only added when non-empty.
     */
    public static RequestParams makeSearchParams(int category, String who) {
        RequestParams params = new RequestParams();
        switch (category) {
            case 1:
                params.put("type", "note");
                break;
            case 2:
                params.put("type", "notemap");
                break;
            case 3:
                params.put("type", "user");
                break;
            case 4:
                params.put("type", "place");
                break;
        }
        if (!TextUtils.isEmpty(who)) {
            params.put("who", who);
        }
        return params;
    }

    public static RequestParams makeSearchParams(int category, LatLngBounds bounds) {
        RequestParams params = new RequestParams();
        switch (category) {
            case 1:
                params.put("type", "note");
                break;
            case 2:
                params.put("type", "notemap");
                break;
            case 3:
                params.put("type", "user");
                break;
            case 4:
                params.put("type", "place");
                break;
        }
        // Bounds go out as southwest latitude, southwest longitude, northeast latitude, northeast
        // longitude, each with six decimals from %f and a dot because of Locale.US; e.g. sw (1.5,
        // 2) and ne (3, 4.25) give "1.500000,2.000000,3.000000,4.250000".
        if (bounds != null) {
            LatLng ne = bounds.northeast;
            LatLng sw = bounds.southwest;
            String boundsParams = String.format(Locale.US, "%f,%f,%f,%f", sw.latitude, sw.longitude, ne.latitude, ne.longitude);
            params.put("bounds", boundsParams);
        }
        return params;
    }

    /**
     * Builds a token request with no user credentials, using the client_credentials grant.
     */
    public static RequestParams makeAuthenticateTemporaryParams() {
        RequestParams args = new RequestParams();
        addGrantParams(args, "client_credentials");
        return args;
    }

    public static RequestParams makeNoteFlagParams(String type, String text) {
        RequestParams args = new RequestParams();
        args.put("type", type);
        args.put("text", text);
        return args;
    }

    /**
     * Null data gives empty params. Otherwise username, password and the push id come from
     * addBasicUserParams, and source is set to android.
     */
    public static RequestParams makeCreateUserParams(UserUpdate data) {
        RequestParams params = new RequestParams();
        if (data != null) {
            addBasicUserParams(params, data.username, data.newPassword);
            params.put("send_newsletter_emails", Boolean.valueOf(data.sendNewsletters));
            params.put("send_daily_challenge_emails", Boolean.valueOf(data.sendDailyChallenges));
            if (!TextUtils.isEmpty(data.email)) {
                params.put("email", data.email);
            }
            params.put("source", "android");
            // Both social blocks write the same type key and the google block runs second, so with
            // both tokens set the type is set last to google.
            if (!TextUtils.isEmpty(data.facebookAccessToken)) {
                params.put("facebook_access_token", data.facebookAccessToken);
                params.put("type", "facebook");
            }
            if (!TextUtils.isEmpty(data.facebookId)) {
                params.put("facebook_id", data.facebookId);
            }
            if (!TextUtils.isEmpty(data.facebookEmail)) {
                params.put("facebook_email", data.facebookEmail);
            }
            if (!TextUtils.isEmpty(data.googleAccessToken)) {
                params.put("google_access_token", data.googleAccessToken);
                params.put("type", "google");
            }
            if (!TextUtils.isEmpty(data.googleId)) {
                params.put("google_id", data.googleId);
            }
            if (!TextUtils.isEmpty(data.googleEmail)) {
                params.put("google_email", data.googleEmail);
            }
            // Locale.toString gives forms such as en_US, so language and country are sent joined
            // by an underscore.
            String lang = Locale.getDefault().toString();
            params.put("lang", lang);
        }
        return params;
    }

    public static RequestParams makeResetPasswordParams(String email) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        return params;
    }

    /**
     * Password-grant login: credentials and push id from addBasicUserParams, then client_id and
     * grant_type password.
     */
    public static RequestParams makeAuthenticateParams(String user, String password) {
        RequestParams rv = new RequestParams();
        addBasicUserParams(rv, user, password);
        addGrantParams(rv, "password");
        return rv;
    }

    public static RequestParams makeLogoutParams() {
        RequestParams rv = new RequestParams();
        rv.add("android_apid", NotificationStatus.apId());
        return rv;
    }

    /**
     * Shared by both authentication builders; only grant_type differs, client_credentials or
     * password.
     */
    private static void addGrantParams(RequestParams params, String type) {
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("grant_type", type);
    }

    /**
     * Used for both sign-up and login, so both also send the push id from NotificationStatus as
     * android_apid.
     */
    private static void addBasicUserParams(RequestParams params, String user, String password) {
        params.put("username", user);
        params.put("password", password);
        params.put("android_apid", NotificationStatus.apId());
    }

    /**
     * Fixed page sizes for the list requests below: 18 notes, 6 notemaps, 500 random destinations,
     * 10 featured users and 20 users.
     */
    public static RequestParams makeDestinationNotesParam() {
        RequestParams rv = new RequestParams();
        rv.put("limit", "18");
        return rv;
    }

    public static RequestParams makeDestinationNotemapsParam() {
        RequestParams rv = new RequestParams();
        rv.put("limit", "6");
        return rv;
    }

    public static RequestParams makeRandomDestinationsParam() {
        RequestParams rv = new RequestParams();
        rv.put("limit", "500");
        return rv;
    }

    public static RequestParams makeFeaturedUsersParam() {
        RequestParams rv = new RequestParams();
        rv.put("limit", "10");
        return rv;
    }

    public static RequestParams makeSearchUsersParam() {
        RequestParams rv = new RequestParams();
        rv.put("limit", "20");
        rv.put("type", "user");
        return rv;
    }
}
