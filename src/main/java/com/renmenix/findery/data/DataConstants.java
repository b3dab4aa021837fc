/*
 * Holds the file names and integer version numbers for two databases, a transient one and a user
 * one, as shared public constants.
 */
package com.renmenix.findery.data;

@SuppressWarnings("unused")
public class DataConstants {

    private static final String TAG = DataConstants.class.getSimpleName();

    public static final String TRANSIENT_DATABASE_NAME = "transient.db";
    public static final int TRANSIENT_DATABASE_VERSION = 9;

    public static final String USER_DATABASE_NAME = "user.db";
    public static final int USER_DATABASE_VERSION = 8;

}
