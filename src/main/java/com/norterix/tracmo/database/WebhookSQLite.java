/*
 * Persists webhook definitions in table_webhook, one row per (id, status) pair, holding the HTTP
 * method, url and a JSON body as text. insertWebhook checks a five-element string array and
 * upserts it, queryWebhook returns method, url and json for an id and status, and
 * clearWebhookTable empties the table. The database comes from the caller, and the context
 * argument is not kept.
 */
package com.norterix.tracmo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norterix.tracmo.util.TracMoUtils;

public class WebhookSQLite {
    private SQLiteDatabase database;

    private String tag = WebhookSQLite.class.getSimpleName();

    public WebhookSQLite(SQLiteDatabase database, Context context) {
        TracMoUtils.logDebug(tag, "create customWebhookSQLite");
        this.database = database;
    }

    /**
     * Expects {id, status, method, url, json} in that order; indexes 0 to 4 are read, so the array
     * needs at least five elements.
     */
    public boolean insertWebhook(String[] webhookData) {
        TracMoUtils.logDebug(tag, "insertWebhook: ");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return false;
        }

        // Any empty element rejects the whole record before anything is written, so a partial
        // webhook never reaches the table.
        for (String data : webhookData) {
            TracMoUtils.logDebug(tag, "insertWebhook " + data);
            if (data.equals("")) {
                TracMoUtils.logError(tag, "Webhook data null");
                return false;
            }
        }

        try {
            ContentValues values = new ContentValues();
            values.put("id", webhookData[0]);
            values.put("status", webhookData[1]);
            values.put("method", webhookData[2]);
            values.put("url", webhookData[3]);
            values.put("json", webhookData[4]);
            synchronized (this.database) {
                // The id and status pair acts as the key: an existing row for that pair gets its
                // method, url and json replaced, otherwise a new row is added. Example: saving
                // ("7", "on", ...) twice leaves one row, while ("7", "off", ...) adds a second.
                int count = database.update("table_webhook", values, "id = ? AND status = ?", new String[]{
                        webhookData[0],
                        webhookData[1]
                });
                TracMoUtils.logDebug(tag, "insert check id " + count);
                if (count == 0) {
                    database.insert("table_webhook", null, values);
                }
                return true;
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "insert Webhook" + e.toString());
            return false;
        }
    }

    // {method, url, json};
    public String[] queryWebhook(String id, String status) {
        TracMoUtils.logDebug(tag, "queryWebhookData " + id + status);
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return null;
        }
        try {
            Cursor cursor;
            synchronized (this.database) {
                cursor = database.query("table_webhook",
                        null,
                        "id = ? AND status = ?",
                        new String[]{
                                id,
                                status
                        },
                        null, null, null);
            }
            if (cursor != null) {
                // Only the first matching row is read; no match, a null cursor and any exception
                // all yield null, so callers cannot tell them apart.
                if (cursor.moveToFirst()) {
                    String[] result = new String[]{
                            cursor.getString(cursor.getColumnIndex("method")),
                            cursor.getString(cursor.getColumnIndex("url")),
                            cursor.getString(cursor.getColumnIndex("json"))
                    };
                    TracMoUtils.logDebug(tag, result[0]);
                    TracMoUtils.logDebug(tag, result[1]);
                    TracMoUtils.logDebug(tag, result[2]);
                    cursor.close();
                    return result;
                }
                TracMoUtils.logDebug(tag, "there is no action");
                cursor.close();
                return null;
            } else return null;
        } catch (Exception e) {
            TracMoUtils.logInfo(tag, "queryWebhook:" + e.toString());
            return null;
        }
    }

    public void clearWebhookTable() {
        TracMoUtils.logInfo(tag, "clearWebhookTable");
        if (database == null) {
            TracMoUtils.logError(tag, "DB null");
            return;
        }
        try {
            synchronized (this) {
                database.delete("table_webhook", null, null);
            }
        } catch (SQLException e) {
            TracMoUtils.logError(tag, "clearTables:" + e.toString());
        }
    }

}
