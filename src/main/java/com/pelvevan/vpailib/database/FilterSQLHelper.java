/*
 * Opens the filter database with the app's own versionCode as its schema version and creates one
 * table with path, mode and level columns. Because the version follows the app, every app update
 * with a higher versionCode reaches onUpgrade, which leaves the table as it is. Installing an
 * older build reaches onDowngrade, which rebuilds the table and keeps its rows.
 */
package com.pelvevan.vpailib.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FilterSQLHelper extends SQLiteOpenHelper {
    public static final String TAG = "Vpai_FilterFileData";
    private static final String FILTER_FILE_DB_NAME = "720vpai_filter.db";
    public static final String FILTER_FILE_TABLE_NAME = "filter_and_bilat";
    public static final String FILTER_FILE_FIELD_PATH = "path";
    public static final String FILTER_FILE_FIELD_MODE = "mode";
    public static final String FILTER_BILAT_LEVEL = "level";
    public FilterSQLHelper(Context context) {
        super(context, FILTER_FILE_DB_NAME, null, getDatabaseVersion(context));
        }

    /**
     * Reads the versionCode of the package named by ctx. A missing package is rethrown as an
     * unchecked RuntimeException, so the constructor fails before any database is opened.
     */
    public static int getDatabaseVersion(Context ctx) {
        int version_code;
        try {
            PackageInfo current = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version_code = current.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("couldn't get version code for " + ctx);
        }
        return version_code;
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "onCreate: ");
        // There is no primary key or unique constraint, so several rows may share one path.
        String sql = "CREATE TABLE IF NOT EXISTS " + FILTER_FILE_TABLE_NAME + "(" +
                FILTER_FILE_FIELD_PATH + "          TEXT," +
                FILTER_FILE_FIELD_MODE + "      INTEGER," +
                FILTER_BILAT_LEVEL + "          INTEGER" + ");";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. The
     * temporary table name carries newVersion, for example filter_and_bilat_5 for version 5, and
     * that table is dropped once its rows are copied back.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // keep the existing rows: move the table aside, recreate it and copy the data back
        db.execSQL("alter table "+ FILTER_FILE_TABLE_NAME+" rename to "+ FILTER_FILE_TABLE_NAME+"_"+newVersion);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FILTER_FILE_TABLE_NAME + "(" +
                FILTER_FILE_FIELD_PATH + "          TEXT," +
                FILTER_FILE_FIELD_MODE + "      INTEGER," +
                FILTER_BILAT_LEVEL + "          INTEGER" + ");");
        db.execSQL("insert into "+FILTER_FILE_TABLE_NAME+" select "+FILTER_FILE_FIELD_PATH+","+FILTER_FILE_FIELD_MODE+","+FILTER_BILAT_LEVEL+" from "+FILTER_FILE_TABLE_NAME+"_"+newVersion);
        db.execSQL("drop table if exists "+FILTER_FILE_TABLE_NAME+"_" + newVersion);
    }
}
