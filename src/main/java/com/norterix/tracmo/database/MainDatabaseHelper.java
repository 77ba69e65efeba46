/*
 * Opens and versions the app's main SQLite file, Main.db, at schema version 7, and hands out one
 * lazily opened shared connection. The tracker and channel tables are created in onCreate and
 * grown column by column in onUpgrade. The scene, indoor map and webhook tables are instead
 * created with IF NOT EXISTS on every getDatabase call, outside the version scheme.
 * getWritableDatabase is where the framework runs onCreate or onUpgrade.
 */
package com.norterix.tracmo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MainDatabaseHelper extends SQLiteOpenHelper {

    /**
     * A process-wide connection that getDatabase reuses while it is open; a missing or closed one
     * is replaced by a fresh helper's writable database.
     */
    private static SQLiteDatabase sharedDatabase;

    public MainDatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (sharedDatabase == null || !sharedDatabase.isOpen()) {
            sharedDatabase = new MainDatabaseHelper(context, "Main.db", null, 7).getWritableDatabase();
        }
        // These statements run on every call, even when the connection was reused, so a table
        // dropped elsewhere is recreated; IF NOT EXISTS turns the repeats into no-ops for tables
        // that exist.
        sharedDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + "table_scene" + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "json TEXT )");
        sharedDatabase.execSQL(IndoorMapSQLite.createTableSql);
        sharedDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + "table_webhook" + " ("
                + "id TEXT, "
                + "status TEXT, "
                + "method TEXT, "
                + "url TEXT, "
                + "json TEXT )");
        return sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // table_tracker is keyed by the pair (type, id), so the same id can appear once for each
        // type.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "table_tracker" + " ("
                + "time_stamp" + " INTEGER, "
                + "type" + " INTEGER NOT NULL, "
                + "id" + " TEXT NOT NULL, "
                + "mac_address" + " TEXT, "
                + "connectable" + " INTEGER, "
                + "name" + " TEXT, "
                + "url" + " TEXT, "
                + "share" + " TEXT, "
                + "pending" + " INTEGER, "
                + "last_seen" + " TEXT, "
                + "note" + " TEXT, "
                + "category" + " TEXT, "
                + "crowd_search" + " TEXT, "
                + "location" + " TEXT, "
                + "activated_at" + " INTEGER, "
                + "share_email" + " TEXT, "
                + "share_name" + " TEXT, "
                + "share_url" + " TEXT, "
                + "alert" + " INTEGER, "
                + "color" + " TEXT, "
                + "firmware" + " TEXT, "
                + "firmware_ask" + " INTEGER, "
                + "battery" + " INTEGER, "
                + "battery_ask" + " INTEGER, "
                + "motion_occur" + " INTEGER, "
                + "alert_repeat" + " INTEGER, "
                + "long_range" + " INTEGER, "
                + "g3_assignparam_patched" + " INTEGER, "
                + " PRIMARY KEY (" + "type" + ", " + "id" + " ))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "table_xim" + " ("
                + "channel TEXT NOT NULL, "
                + "id TEXT, "
                + "connect INTEGER, "
                + "json TEXT )");
    }

    /**
     * Steps are cumulative: each block adds the columns that came after that version, and every
     * later block runs as well. Example: upgrading from version 4 runs the connectable, long_range
     * and g3_assignparam_patched blocks, while upgrading from 1 runs all eight ALTER statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1) {
            // ADD COLUMN is given no type here, so these columns carry no declared type, unlike
            // the INTEGER columns written in onCreate.
            String addColumn = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "firmware_ask";
            db.execSQL(addColumn);
        }

        if (oldVersion <= 2) {
            String addColumn1 = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "battery";
            String addColumn2 = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "battery_ask";
            String addColumn3 = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "motion_occur";
            db.execSQL(addColumn1);
            db.execSQL(addColumn2);
            db.execSQL(addColumn3);
        }

        if (oldVersion <= 3) {
            String addColumn = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "alert_repeat";
            db.execSQL(addColumn);
        }

        if (oldVersion <= 4) {
            String addColumn = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "connectable";
            db.execSQL(addColumn);
        }

        if (oldVersion <= 5) {
            String addColumn = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "long_range";
            db.execSQL(addColumn);
        }

        if (oldVersion <= 6) {
            String addColumn = "ALTER TABLE " + "table_tracker" + " ADD COLUMN " + "g3_assignparam_patched";
            db.execSQL(addColumn);
        }

        // Calling onCreate last creates table_xim and table_tracker when the upgraded file lacks
        // them; IF NOT EXISTS leaves existing tables and their rows alone.
        onCreate(db);
    }
}
