/*
 * Builds a SQLite SELECT step by step and runs it. The constructor seeds the base table, the
 * projection and an optional selection. Each filter method then ANDs one more condition onto the
 * selection and appends its bind arguments in the same order as its "?" placeholders, and each
 * join method appends a JOIN clause after the base table. The execution methods hand the FROM
 * string, projection, selection, arguments, group-by, sort order and limit to
 * SQLiteDatabase.query. Results come back as a raw Cursor or as ContentValues keyed by
 * mColumnNames. A Query is mutable and can be run again; every filter or join call adds to it
 * permanently.
 */
package com.renmenix.findery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;

public class Query {

    public static final String PARAM_LIMIT = "LIMIT";

    /**
     * Parallel to mColumnNames: entry i of each must describe the same result column, because
     * makeContentValues reads cursor column i under name i.
     */
    private List<String> mProjection = Lists.newArrayList();
    private List<String> mColumnNames = Lists.newArrayList();
    /**
     * Null means no WHERE clause; join() relies on that to avoid a leading " AND ".
     */
    private String mSelection;
    private List<String> mSelectionArgs = Lists.newArrayList();
    private String mSortOrder;
    private String mGroupBy;
    /**
     * Element 0 is always the base table; JOIN clauses follow, and the list is joined with spaces
     * to form the FROM string.
     */
    private List<String> mJoins = Lists.newArrayList();
    /**
     * Kept as text because SQLiteDatabase.query takes the limit as a String; null means no limit.
     */
    private String mLimit;

    private final String mTable;


    public Query(String table, Iterable<String> projection) {
        this(table, projection, null, null, null);
    }
    public Query(String table, Iterable<String> projection,
          String sel, String[] selArgs, String sortOrder) {
        mLimit = null;
        mGroupBy = null;

        // With no projection both lists stay empty, so makeContentValues yields an empty
        // ContentValues for each row, although one() still returns non-null when a row exists.
        if (projection != null) {
            for (String col : projection) {
                mProjection.add(col);
            }
            mColumnNames.addAll(mProjection);
        }

        if (selArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selArgs));
        }
        mTable = table;
        // The base table must come first so later JOIN clauses read as "table INNER JOIN ...".
        mJoins.add(mTable);

        mSelection = sel;
        mSortOrder = sortOrder;
    }
    public Query(String table, String[] selections, String sel, String[] selArgs, String sortOrder) {
        this(table, selections == null ? null : Arrays.asList(selections), sel, selArgs, sortOrder);
    }
    public Query(String table, String[] selections, String sel, String[] selArgs) {
        this(table, selections, sel, selArgs, null);
    }
    public Query(String table, String[] selections) {
        this(table, selections, null, null, null);
    }
    public Query(String table) {
        this(table, (String[])null);
    }

    public void caseInsensitiveFilter(String col, String val) {
        // Only the column is lowered, not the value, so callers must pass an already lower-case
        // value to get a match.
        mSelection = join(mSelection, String.format("LOWER(%s)=?", col));
        mSelectionArgs.add(val);
    }
    public void filter(String col, String val) {
        // Conditions chain in call order: filter("a",1) then filter("b",2) gives "a=? AND b=?"
        // with arguments "1","2".
        mSelection = join(mSelection, String.format("%s=?", col));
        mSelectionArgs.add(val);
    }
    public void filter(String col, int val) {
        filter(col, Integer.toString(val));
    }
    public void filter(String col, long val) {
        filter(col, Long.toString(val));
    }
    public void filter(String table, String col, long val) {
        filter(table + "." + col, Long.toString(val));
    }
    public void filterIn(String col, int[] varargs) {
        filterIn(col, Ints.asList(varargs));
    }
    /**
     * One placeholder per element, e.g. values 3,5,8 give "col IN (?,?,?)" with arguments
     * "3","5","8".
     */
    public void filterIn(String col, Iterable<?> varargs) {
        // convert varargs to a string array
        String[] vals = Iterables.toArray(Iterables.transform(varargs, Functions.toStringFunction()), String.class);
        mSelection = join(mSelection, String.format("%s IN (%s)", col, Tables.makeManyPlaceholders(vals.length)));
        mSelectionArgs.addAll(Arrays.asList(vals));
    }
    public void filterCaseInsensitiveNotIn(String col, String val) {
        mSelection = join(mSelection, String.format("LOWER(%s) NOT IN (%s)", col, Tables.makeManyPlaceholders(1)));
        mSelectionArgs.add(val);
    }
    public void filterNotIn(String col, String val) {
        mSelection = join(mSelection, String.format("%s NOT IN (%s)", col, Tables.makeManyPlaceholders(1)));
        mSelectionArgs.add(val);
    }
    public void filterNotIn(String col, Iterable<?> varargs) {
        // convert varargs to a string array
        String[] vals = Iterables.toArray(Iterables.transform(varargs, Functions.toStringFunction()), String.class);
        mSelection = join(mSelection, String.format("%s NOT IN (%s)", col, Tables.makeManyPlaceholders(vals.length)));
        mSelectionArgs.addAll(Arrays.asList(vals));
    }

    /**
     * Neither filterNonZero nor filterNotNull binds an argument, so the argument list is left
     * unchanged.
     */
    public void filterNonZero(String col) {
        mSelection = join(mSelection, String.format("%s>0", col));
    }
    public void filterNotNull(String col) {
        mSelection = join(mSelection, String.format("%s IS NOT NULL", col));
    }
    /**
     * Meant for rows from an outer join: keeps rows where the joined column is NULL (no match) or
     * equals val. The parentheses stop the OR from mixing with the surrounding AND chain.
     */
    public void filterOrMissing(String aliasTable, String aliasCol, long val) {
        mSelection = join(mSelection, String.format("(%1$s.%2$s IS NULL OR %1$s.%2$s=?)", aliasTable, aliasCol));
        mSelectionArgs.add(Long.toString(val));
    }

    /**
     * Replaces any earlier grouping instead of adding to it.
     */
    public void groupBy(String col) {
        mGroupBy = col;
    }

    public void innerJoinAs(String lTable, String lColumn, String rTable, String aliasRtable, String rColumn) {
        // %S writes the alias in upper case in the AS clause; SQLite identifiers are
        // case-insensitive for ASCII, so the ON clause's alias still refers to it.
        mJoins.add(String.format("INNER JOIN %s AS %S ON %s.%s=%s.%s", rTable, aliasRtable, lTable, lColumn, aliasRtable, rColumn));
    }
    public void innerJoinToThis(String lColumn, String rTable, String rColumn) {
        innerJoin(mTable, lColumn, rTable, rColumn);
    }

    public void innerJoin(String lTable, String lColumn, String rTable, String rColumn) {
        mJoins.add(String.format("INNER JOIN %s ON %s.%s=%s.%s", rTable, lTable, lColumn, rTable, rColumn));
    }

    public void outerJoinToThis(String lColumn, String rTable, String rColumn) {
        outerJoin(mTable, lColumn, rTable, rColumn);
    }
    public void outerJoin(String lTable, String lColumn, String rTable, String rColumn) {
        mJoins.add(String.format("LEFT OUTER JOIN %s ON %s.%s=%s.%s", rTable, lTable, lColumn, rTable, rColumn));
    }
    public void outerJoinAs(String lTable, String lColumn, String rTable, String rAlias, String rColumn) {
        mJoins.add(String.format("LEFT OUTER JOIN %s AS %s ON %s.%s=%s.%s", rTable, rAlias, lTable, lColumn, rAlias, rColumn));
    }
    /**
     * Builds one join on several column pairs ANDed together; e.g. tables {a,b}, columns {x,y},
     * table r, columns {p,q} give "LEFT OUTER JOIN r ON a.x=r.p AND b.y=r.q".
     */
    public void outerJoinMultipleOn(String[] lTables, String[] lColumns, String rTable, String[] rColumns) {
        mJoins.add(String.format("LEFT OUTER JOIN %s ON " + getMultipleOn(lTables, lColumns, rTable, rColumns), rTable));
    }

    public void leftJoinToThis(String lColumn, String rTable, String rColumn) {
        leftJoin(mTable, lColumn, rTable, rColumn);
    }
    public void leftJoin(String lTable, String lColumn, String rTable, String rColumn) {
        mJoins.add(String.format("LEFT JOIN %s ON %s.%s=%s.%s", rTable, lTable, lColumn, rTable, rColumn));
    }

    private String getMultipleOn(String[] lTables, String[] lColumns, String rTable, String[] rColumns) {
        List<String> tokens = Lists.newArrayList();
        // Loops over lTables, so lColumns and rColumns need at least as many entries.
        for (int idx = 0; idx < lTables.length; idx++) {
            tokens.add(String.format("%s.%s=%s.%s", lTables[idx], lColumns[idx], rTable, rColumns[idx]));
        }
        return TextUtils.join(" AND ", tokens);
    }

    /**
     * Joins through a link table: base.ourColumn=viaTable.viaOurColumn, then
     * viaTable.viaFarColumn=rTable.rColumn, keeping only rows linked on both sides.
     */
    public void associateToThis(String ourColumn, String rTable, String rColumn,
            String viaTable, String viaOurColumn, String viaFarColumn) {
        innerJoinToThis(ourColumn, viaTable, viaOurColumn);
        innerJoin(viaTable, viaFarColumn, rTable, rColumn);
    }

    public void associate(String table, String ourColumn,
            String rTable, String rColumn,
            String viaTable, String viaOurColumn, String viaFarColumn) {
        innerJoin(table, ourColumn, viaTable, viaOurColumn);
        innerJoin(viaTable, viaFarColumn, rTable, rColumn);
    }

    /**
     * Like associateToThis, but the target table gets an alias, so the same table can be joined
     * more than once in one query.
     */
    public void associateAlias(String ourColumn,
            String targetTable, String targetTableAlias, String targetColumn,
            String middleTable, String viaOurColumn, String viaFarColumn) {
        innerJoinToThis(ourColumn, middleTable, viaOurColumn);
        innerJoinAs(middleTable, viaFarColumn, targetTable, targetTableAlias, targetColumn);
    }

    public void project(String table, String columnName, String as) {
        // Adds "table.col AS as" to the projection and "as" as its key, keeping the two lists in
        // step.
        mProjection.add(String.format("%s.%s AS %s", table, columnName, as));
        mColumnNames.add(as);
    }

    private Cursor query(SQLiteDatabase db, String limit) {
        // The joins become the table argument, e.g. "items INNER JOIN tags ON
        // items.id=tags.item_id"; HAVING is always null.
        return db.query(
                TextUtils.join(" ", mJoins),
                mProjection.toArray(new String[mProjection.size()]),
                mSelection,
                mSelectionArgs.toArray(new String[mSelectionArgs.size()]),
                mGroupBy,
                null,
                mSortOrder,
                limit);
    }
    private Cursor query(SQLiteDatabase db) {
        return query(db, mLimit);
    }

    // return project values as a ContentValues object
    private ContentValues makeContentValues(Cursor cr) {
        ContentValues rv = new ContentValues();
        // Reads every column by position as text, so numeric values arrive as strings;
        // ContentValues.getAsLong later converts them back.
        final int size = mProjection.size();

        for (int idx = 0; idx < size; idx++) {
            String n = mColumnNames.get(idx);
            rv.put(n, cr.getString(idx));
        }
        return rv;
    }

    public Cursor cursor(SQLiteDatabase db) {
        return query(db);
    }

    public ContentValues one(SQLiteDatabase db) {
        ContentValues rv = null;
        // Forces a limit of "1" in place of mLimit, reads at most one row and closes the cursor;
        // returns null when nothing matches.
        Cursor cr = query(db, "1");
        if (cr != null) {
            if (cr.moveToFirst()) {
                rv = makeContentValues(cr);
            }
            cr.close();
        }
        return rv;
    }

    public long oneAsLong(SQLiteDatabase db, String aliasName) {
        // Returns -1 when there is no row or the alias is not in the projection, so a stored value
        // of -1 cannot be told apart from "not found".
        long rv = -1;
        ContentValues vals = one(db);
        if (vals != null && vals.containsKey(aliasName)) {
            rv = vals.getAsLong(aliasName);
        }
        return rv;
    }


    public String oneAsString(SQLiteDatabase db, String aliasName) {
        String rv = null;
        ContentValues vals = one(db);
        if (vals != null && vals.containsKey(aliasName)) {
            rv = vals.getAsString(aliasName);
        }
        return rv;
    }

    public void many(SQLiteDatabase db, Function<ContentValues, Void> func) {
        Cursor cr = query(db);
        if (cr != null) {
            // Calls func once for each row in cursor order, then closes the cursor.
            while (cr.moveToNext()) {
                func.apply(makeContentValues(cr));
            }
            cr.close();
        }
    }

    public Iterable<ContentValues> many(SQLiteDatabase db) {
        // Reads every row into memory at once, rather than streaming them.
        final List<ContentValues> rv = Lists.newArrayList();

        many(db, new Function<ContentValues, Void>() {
            public Void apply(ContentValues vals) {
                rv.add(vals);
                return null;
            }
        });

        return rv;
    }

    public boolean hasResults(SQLiteDatabase db){
        // Asks for a single row with LIMIT 1 and reports whether one came back.
        return one(db) != null;
    }


    private String join(String a, String b) {
        return a != null ? a + " AND " + b : b;
    }

    public void limit(int limit) {
        // Applies to cursor() and many(); one() always overrides it with 1.
        mLimit = Integer.toString(limit);
    }

    public void orderDescending(String col) {
        // Replaces any earlier sort order and qualifies col with the base table, e.g.
        // "items.created DESC".
        mSortOrder = String.format("%s.%s DESC", mTable, col);
    }

}
