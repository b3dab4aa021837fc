/*
 * Fixed integer ids named for loaders, numbered one after another from 2001 to 2037, plus a
 * separate -1 marker. The values are plain constants with no behaviour, so code that uses them
 * relies only on each one being distinct.
 */
package com.renmenix.findery.adapters;

public class AdaptersConstants {

    /**
     * No number repeats in this run, so a new id that takes the next free value, 2038, cannot
     * clash with any id here.
     */
    public static final int LOADER_NOTEMAPS = 2001;
    public static final int LOADER_NOTES = 2002;
    public static final int LOADER_NOTEMAP_DETAILS = 2003;
    public static final int LOADER_NOTE_DETAILS = 2004;
    public static final int LOADER_AUTHORS = 2005;
    public static final int LOADER_NOTE_POINTS = 2006;
    public static final int LOADER_TAGS = 2007;
    public static final int LOADER_PLACES = 2008;
    public static final int LOADER_BLOG = 2009;
    public static final int LOADER_NOTE_COMMENTS = 2010;
    public static final int LOADER_NOTEMAP_NOTES_AUTHORS = 2011;
    public static final int LOADER_AUTHOR_DETAILS = 2012;
    public static final int LOADER_NEWS_YOU = 2013;
    public static final int LOADER_NEWS_FOLLOWING = 2014;
    public static final int LOADER_NEWS_COMMUNITY = 2015;
    public static final int LOADER_RELATIONSHIPS = 2016;
    public static final int LOADER_SETTINGS = 2017;
    public static final int LOADER_NOTEMAPS_SEARCH = 2018;
    public static final int LOADER_HEADER = 2019;
    public static final int LOADER_NOTE_FINDERS = 2020;
    public static final int LOADER_NOTE_NOTEMAPS = 2021;
    public static final int LOADER_PHONE_CONTACTS = 2022;
    public static final int LOADER_FLAGGED_NOTE = 2023;
    public static final int LOADER_NOTE_RECIPIENTS = 2024;
    public static final int LOADER_SEARCH_NOTE_COUNT = 2025;
    public static final int LOADER_SEARCH_NOTEMAP_COUNT = 2026;
    public static final int LOADER_SEARCH_MEMBER_COUNT = 2027;
    public static final int LOADER_AUTHOR_AVATAR = 2028;
    public static final int LOADER_NOTE_COMMENTS_PREVIEW = 2029;
    public static final int LOADER_PICTURE = 2030;
    public static final int LOADER_EXTERNAL_MEDIA = 2031;
    public static final int LOADER_DESTINATIONS = 2032;
    public static final int LOADER_DESTINATION_NOTES = 2033;
    public static final int LOADER_DESTINATION_NOTEMAPS = 2034;
    public static final int LOADER_NEAR_NOTES = 2035;
    public static final int LOADER_SEARCH_NOTES = 2036;
    public static final int LOADER_ALL_PHONE_CONTACTS = 2037;

    /**
     * At -1 this value lies outside the 2001 to 2037 range, so it can never equal a real id. That
     * makes it usable as a "no loader" marker.
     */
    public static final int LOADER_INVALID = -1;
}
