/*
 * Stores indoor map records (id, description, x and y integers, url) in table_indoormap of a
 * database handed in by the caller. The create statement is public and static so the shared
 * database helper can create the table. insertIndoorMap works as an upsert: it updates rows with a
 * matching id and inserts only when no row changed, while clearIndoorMapTable deletes every row.
 */
package com.norterix.tracmo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norterix.tracmo.util.TracMoUtils;

public class IndoorMapSQLite {

    private static String idColumn = "id";
    private static String descColumn = "desc";
    private static String xColumn = "x";
    private static String yColumn = "y";
    private static String urlColumn = "url";

    /**
     * The table has no primary key, so keeping one row per id depends on callers writing through
     * insertIndoorMap's update-then-insert rather than inserting directly.
     */
    public static String createTableSql = "CREATE TABLE IF NOT EXISTS "
            + "table_indoormap" + " ("
            + idColumn + " TEXT, "
            + descColumn + " TEXT, "
            + xColumn + " INTEGER, "
            + yColumn + " INTEGER, "
            + urlColumn + " TEXT )";
    private SQLiteDatabase database;
    private String tag = IndoorMapSQLite.class.getSimpleName();

    public IndoorMapSQLite(SQLiteDatabase database, Context context) {
        TracMoUtils.logDebug(tag, "create indoorMapSQLite");
        this.database = database;
    }

    public boolean insertIndoorMap(String id, String desc, int x, int y, String url) {
        TracMoUtils.logInfo(tag, "insertMain: " + desc);
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(idColumn, id);
            values.put(descColumn, desc);
            values.put(xColumn, x);
            values.put(yColumn, y);
            values.put(urlColumn, url);
            // Locking the database object rather than this instance keeps the update and the
            // following insert together against any other code that locks the same database
            // object.
            synchronized (this.database) {
                int count = database.update("table_indoormap", values, idColumn + " = ?", new String[]{
                        String.valueOf(id)
                });
                // A count of zero means no row carries this id yet; a second call with the same id
                // then updates that row instead of adding another.
                if (count == 0) {
                    database.insert("table_indoormap", null, values);
                }
                return true;
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "insertScene: " + e.toString());
            return false;
        }
    }


    public void clearIndoorMapTable() {
        TracMoUtils.logInfo(tag, "clearSceneTable");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return;
        }
        try {
            synchronized (this) {
                database.delete("table_indoormap", null, null);
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "clearTables:" + e.toString());
        }
    }
}
