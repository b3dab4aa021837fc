package com.renmenix.findery.utils;

/**
 * Utility class for methods that assist in making query
 */
public class QueryUtils {
    private static final String ASCENDING = "ASC";
    private static final String DESCENDING = "DESC";

    /**
     * Add formatted "ascending" order to create ORDER_BY statement
     */
    public static String ascendingSortOrder(String column) {
        // The column is added as-is, so it must be a trusted column name; for example "name"
        // becomes "name ASC".
        return column + " " + ASCENDING;
    }

    /**
     * Add formatted "descending" order to create ORDER_BY statement
     */
    public static String descendingSortOrder(String column) {
        return column + " " + DESCENDING;
    }
}
