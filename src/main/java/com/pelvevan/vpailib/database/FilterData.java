/*
 * Stores pairs of integers, a mode and a level, keyed by a path string, in the SQLite table that
 * FilterSQLHelper defines, and shares one process-wide instance through getInstance. Each public
 * method opens the writable database, runs one insert, query or delete, and closes it again. No
 * connection stays open between calls, so calls need no particular order.
 */
package com.pelvevan.vpailib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FilterData {
    private static FilterData mInstance = null;
    private FilterSQLHelper mHelper;

    public FilterData(Context context) {
        mHelper = new FilterSQLHelper(context);
    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore their ctx and
     * packName, so the first caller decides which DatabaseContext backs the database.
     */
    public static synchronized FilterData getInstance(Context ctx, String packName) {
        if (mInstance == null) {
            mInstance = new FilterData(
                    new DatabaseContext(ctx, packName));
        }
        return mInstance;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row. The table has no unique key, so
     * inserting the same path twice keeps both rows.
     */
    public long insert(String path, int mode, int level) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FilterSQLHelper.FILTER_FILE_FIELD_PATH, path);
        cv.put(FilterSQLHelper.FILTER_FILE_FIELD_MODE, mode);
        cv.put(FilterSQLHelper.FILTER_BILAT_LEVEL, level);
        long ret = db.insert(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, cv);

        db.close();
        return ret;
    }

    public List<Integer> query(String path) {
        List<Integer> ret = new ArrayList<>();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String selection = FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?";
        String[] selectArgs = {path};

        Cursor cursor = db.query(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, selection, selectArgs, null, null, null);
        // Results are flattened as mode then level for each matching row: rows (1,3) and (2,5)
        // give [1, 3, 2, 5], and no match gives an empty list.
        while (cursor.moveToNext()) {
            int mode = cursor.getInt(cursor.getColumnIndex(FilterSQLHelper.FILTER_FILE_FIELD_MODE));
            ret.add(mode);
            int level = cursor.getInt(cursor.getColumnIndex(FilterSQLHelper.FILTER_BILAT_LEVEL));
            ret.add(level);
        }

        cursor.close();
        db.close();
        return ret;
    }

    public void delete(String path) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String selection = FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?";
        String[] selectArgs = {path};
        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME, selection, selectArgs);
        db.close();
    }

    /**
     * Removes every row, whatever its path.
     */
    public void delete() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, null);
        db.close();
    }
}
