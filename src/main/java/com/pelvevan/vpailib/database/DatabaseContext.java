/*
 * Wraps a context so that database paths resolve into a chosen folder, which is created on demand.
 * Both openOrCreateDatabase overloads go through getDatabasePath, so opening a database by name
 * also lands in that folder.
 */
package com.pelvevan.vpailib.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A context whose databases live in the given folder instead of the app's private one. A null
 * folder keeps the default.
 */
public class DatabaseContext extends ContextWrapper {
    private final String databaseDir;

    public DatabaseContext(Context base, String databaseDir) {
        super(base);
        this.databaseDir = databaseDir;
    }

    @Override
    public File getDatabasePath(String name) {
        if (databaseDir == null) {
            return super.getDatabasePath(name);
        }
        // The folder is created whenever it is missing. The database file itself is only made when
        // it is opened.
        File dir = new File(databaseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is not used; the database opens or is created at the folder path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
