/*
 * Holds fixed string identifiers, one per tracked user action: sign-up stages, sign-in, sign-out
 * and interactions with notes, places, users and notemaps. The values are opaque tokens, and
 * nothing in this class reads them.
 */
package com.renmenix.findery.analytics;

public class AdjustConstants {
    public static final String INVITE_CONTACT = "179l5g";
    /**
     * Sign-up has start, middle and end identifiers for each of Google, Facebook and email;
     * sign-in has one per method.
     */
    public static final String GOOGLE_SIGN_UP_START = "26635l";
    public static final String FACEBOOK_SIGN_UP_START = "6mxlul";
    public static final String EMAIL_SIGN_UP_START = "sikuju";

    public static final String GOOGLE_SIGN_UP = "vzyy63";
    public static final String FACEBOOK_SIGN_UP = "o3krbq";
    public static final String EMAIL_SIGN_UP = "1r78lt";

    public static final String GOOGLE_SIGN_IN = "tn9zpd";
    public static final String FACEBOOK_SIGN_IN = "wkw8jw";
    public static final String EMAIL_SIGN_IN = "g1rv5g";

    public static final String SIGN_OUT = "vhajt2";

    public static final String GOOGLE_SIGN_UP_END = "frar01";
    public static final String FACEBOOK_SIGN_UP_END = "ok44wx";
    public static final String EMAIL_SIGN_UP_END = "x3hnq1";

    public static final String LEAVE_NOTE = "syn9gz";
    public static final String COMMENT_NOTE = "p2pr6d";
    public static final String FOLLOW_PLACE = "armlog";
    public static final String FAVORITE_NOTE = "xc2o0c";
    public static final String FAVORITE_COMMENT = "f2nvim";
    public static final String FOLLOW_USER = "ydq9k0";
    public static final String FOLLOW_NOTEMAP = "bghyvm";
    public static final String SHARE_ITEM = "15ov3h";
}
