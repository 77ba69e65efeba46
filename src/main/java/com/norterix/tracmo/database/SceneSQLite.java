/*
 * Keeps named scenes, each with an optional JSON array, in table_scene of a caller-supplied
 * database, matched by the name column. Writes are name-based upserts, renames and deletes, and
 * reads return either every name or the JSON text of one named scene. insertDefaultScenes seeds
 * two localized scenes with no JSON through insertScene, but only when the table is empty. Most
 * operations lock the database object, and each logs and swallows SQL errors, returning false or
 * null.
 */
package com.norterix.tracmo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norterix.tracmo.R;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class SceneSQLite {
    private SQLiteDatabase database;
    /**
     * Used only to read the default scene names from string resources.
     */
    private Context context;

    private String tag = SceneSQLite.class.getSimpleName();

    public SceneSQLite(SQLiteDatabase database, Context context) {
        TracMoUtils.logDebug(tag, "create customSceneSQLite");
        this.database = database;
        this.context = context;
    }

    public boolean insertScene(String name, JSONArray sceneData) {
        TracMoUtils.logInfo(tag, "insertMain: " + name);
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            // A null sceneData leaves json out of the values, so an update keeps the row's
            // existing json and a fresh insert stores NULL there.
            if (sceneData != null) values.put("json", sceneData.toString());
            synchronized (this.database) {
                // Rows whose name matches are overwritten in place; only when none matched is a
                // new row inserted, with an autoincrement id.
                int count = database.update("table_scene", values, "name = ?", new String[]{
                        name
                });
                if (count == 0) {
                    database.insert("table_scene", null, values);
                }
                return true;
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "insertScene: " + e.toString());
            return false;
        }
    }

    public void insertDefaultScenes() {
        // Seeding depends only on emptiness: any existing row, even a single user scene, skips
        // both defaults.
        int count = (int) DatabaseUtils.queryNumEntries(database, "table_scene");
        if (count != 0) {
            return;
        }
        TracMoUtils.logInfo(tag, "insertDefaultScene");
        String turnOff = this.context.getString(R.string.scene_turn_off);
        String turnOn = this.context.getString(R.string.scene_turn_on);
        insertScene(turnOff, null);
        insertScene(turnOn, null);
    }

    public ArrayList<String> querySceneNames() {
        TracMoUtils.logInfo(tag, "querySceneName");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return null;
        }
        try {
            Cursor cursor;
            synchronized (database) {
                // No ORDER BY is given, so the names follow whatever order SQLite returns the rows
                // in.
                cursor = database.rawQuery("SELECT * FROM table_scene", null);
            }

            ArrayList<String> sceneNames = new ArrayList<>();

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    do {
                        sceneNames.add(cursor.getString(cursor.getColumnIndex("name")));
                        TracMoUtils.logInfo(tag, cursor.getString(cursor.getColumnIndex("name")) + ":querySceneName");
                    } while (cursor.moveToNext());
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws; the
                    // outer catch then turns that failure into a null result.
                    cursor.close();
                }
                return sceneNames;
            } else {
                return null;
            }
        } catch (Exception e) {
            TracMoUtils.logInfo(tag, "queryScene:" + e.toString());
            return null;
        }
    }

    public String querySceneJson(String name) {
        TracMoUtils.logInfo(tag, "queryScene");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return null;
        }
        try {
            Cursor cursor;
            synchronized (this.database) {
                cursor = database.query("table_scene",
                        null,
                        "name = ?",
                        new String[]{
                                name
                        },
                        null, null, null);
            }
            if (cursor != null) {
                // If several rows share the name only the first is used; no match returns null,
                // the same as a failed query.
                if (cursor.moveToFirst()) {
                    String result = cursor.getString(cursor.getColumnIndex("json"));
                    cursor.close();
                    return result;
                }
                TracMoUtils.logDebug(tag, "there is no action");
                cursor.close();
                return null;
            } else return null;
        } catch (Exception e) {
            TracMoUtils.logInfo(tag, "queryScene:" + e.toString());
            return null;
        }
    }

    public boolean updateSceneName(String currentName, String newName) {
        TracMoUtils.logInfo(tag, "updateSceneName");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            synchronized (this.database) {
                // Renames every row carrying currentName; true is returned whenever no exception
                // occurs, including when no row matched.
                database.update("table_scene", values, "name = ?", new String[]{
                        currentName
                });
            }
            return true;
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "updateSceneName:" + e.toString());
            return false;
        }
    }

    public void clearSceneTable() {
        TracMoUtils.logInfo(tag, "clearSceneTable");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return;
        }
        try {
            synchronized (this) {
                database.delete("table_scene", null, null);
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "clearTables:" + e.toString());
        }
    }

    /**
     * The channel argument only appears in the log; id is matched against the name column, and the
     * result is true when at least one row was removed.
     */
    public boolean deleteScene(int channel, String id) {
        TracMoUtils.logInfo(tag, "deleteScene" + channel);
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return false;
        }
        try {
            synchronized (this.database) {
                return database.delete("table_scene", "name = ?", new String[]{
                        id
                }) > 0;
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "deleteMain:" + e.toString());
            return false;
        }
    }
}
