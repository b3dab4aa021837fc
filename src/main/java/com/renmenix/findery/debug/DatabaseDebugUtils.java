/*
 * Writes a table's or cursor's rows to the debug log as a fixed-width text grid. The table method
 * runs a query and hands the cursor to the cursor method, which logs a border, a header of column
 * names, another border, one line per row and a closing border.
 */
package com.renmenix.findery.debug;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.renmenix.findery.data.Query;

import timber.log.Timber;

/**
 * Debugging utility methods for SQL databases.
 */
@Deprecated
public class DatabaseDebugUtils {

    @Deprecated
    public static void printContent(String tag, SQLiteDatabase db, String table, String... projection) {
        // An empty varargs array is turned into null before it reaches Query; a null array also
        // passes through as null.
        Query query = new Query(table, (projection != null && projection.length == 0) ? null : projection);
        Cursor cursor = query.cursor(db);
        printContent(tag, cursor);
        // Closed here because this method opened the cursor; the cursor overload leaves closing to
        // its caller.
        cursor.close();
    }

    @Deprecated
    public static void printContent(String tag, Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        // Each cell is 16 characters plus " | " (19), plus the leading "| " (2), minus the
        // trailing space; for 3 columns that is 3*19+2-1 = 58 dashes, ending under the last "|".
        String line = Strings.repeat("-", (columns.length * 19 + 2) - 1);

        Timber.d(tag + " " + line);

        StringBuilder column_info = new StringBuilder();
        column_info.append("| ");
        for (String column : columns) {
            // Long names become 13 characters plus "..." and short ones are left-padded, so every
            // cell is exactly 16 wide.
            if (column.length() > 16) {
                column = column.substring(0, 13) + "...";
            } else {
                column = Strings.padStart(column, 16, ' ');
            }

            column_info.append(column);
            column_info.append(" | ");
        }

        Timber.d(tag + " " + column_info.toString());

        Timber.d(tag + " " + line);

        while (cursor.moveToNext()) {
            // The header builder is reused and reset for each row.
            column_info.setLength(0);
            column_info.append("| ");
            for (int i = 0; i < columns.length; i++) {
                String val = cursor.getString(i);
                // SQL NULL comes back from getString as null and is shown as the text "null".
                if (val == null) val = "null";

                if (val.length() > 16) {
                    val = val.substring(0, 13) + "...";
                } else {
                    val = Strings.padStart(val, 16, ' ');
                }

                column_info.append(val);
                column_info.append(" | ");
            }

            Timber.d(tag + " " + column_info.toString());
        }

        Timber.d(tag + " " + line);
    }
}
