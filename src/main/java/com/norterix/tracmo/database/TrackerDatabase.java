/*
 * Keeps one record per (type, id) pair in a SQLite tracker table, plus a second table of JSON
 * entries keyed by channel, id and connect state, and offers upsert, lookup and single-column
 * update helpers over them. Each query and write runs inside a synchronized block on a shared
 * database handle obtained from MainDatabaseHelper. Reads return fixed fallbacks (-1, 0, "",
 * "empty" or null) when no row matches or an exception is caught. Some writes reach beyond the
 * database: insertMain, checkConnectableByMac and deleteStaleObjects add or remove devices through
 * TracService and TracManager, and insertMain and deleteStaleObjects edit the "main_sequence" JSON
 * list in the "sp_ui" SharedPreferences. deleteStaleObjects expects every row refreshed in one
 * pass to have been written by insertMain with the same time value, and removes the rest.
 */
package com.norterix.tracmo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.MainSequenceStore;
import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.Object.ImageUrls;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.Firmware;
import com.norterix.tracmo.valueObjects.MainUiVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper here addresses tracker rows either by id alone or by the (type, id) pair, and the
 * choice differs per method, so check which one applies before reusing a getter with a row written
 * by a type-filtered setter.
 */
public class TrackerDatabase {
	/**
	 * Used for SharedPreferences and string resources; insertMain's own context parameter shadows
	 * this field in its update branch, while addToMainSequence reads this field.
	 */
	private Context context;
	/**
	 * Same object serves as the lock for the synchronized blocks in this class; clearTables locks
	 * on this instance instead.
	 */
	private SQLiteDatabase database;
	/**
	 * The three stores below are constructed over the same database handle and context as this
	 * class.
	 */
	public SceneSQLite detailStore;
	public IndoorMapSQLite ximStore;
	public WebhookSQLite trackerStore;
	
	private static final String TAG = "d";

	/**
	 * insertMain treats this table as holding at most one row per (type, id), enforcing it by
	 * trying an update before any insert.
	 */
	private static final String TABLE_NAME = "table_tracker";
	/**
	 * Rows are keyed by channel, id and connect state; deleteMain removes them by id alone,
	 * deleteXim by channel alone.
	 */
	private static final String XIM_TABLE_NAME = "table_xim";
	/**
	 * Pass marker: insertMain writes the caller's time here and deleteStaleObjects later deletes
	 * every row whose value differs; insertTracmo writes 0.
	 */
	private static final String KEY_TIME_STAMP = "time_stamp";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ID = "id";
	private static final String KEY_MAC_ADDRESS = "mac_address";
	/**
	 * insertMain stores 1 or -1; checkConnectableByMac accepts 1 or 0, and queryConnectableTracmos
	 * selects only 1.
	 */
	private static final String KEY_CONNECTABLE = "connectable";
	private static final String KEY_NAME = "name";
	/**
	 * Holds JSON text; getLastSeenTimeGap reads its "scaned_at" field as epoch milliseconds.
	 */
	private static final String KEY_LAST_SEEN = "last_seen";
	private static final String KEY_URL = "url";
	/**
	 * Free text; the value "shared_from" combined with pending 1 excludes a row from every list
	 * query here. insertTracmo writes "none".
	 */
	private static final String KEY_SHARE = "share";
	/**
	 * Written as 1 or 0; readers treat only exactly 1 as pending.
	 */
	private static final String KEY_IS_PENDING = "pending";
	private static final String KEY_BATTERY = "battery";
	private static final String KEY_BATTERY_ASK = "battery_ask";
	private static final String KEY_FIRMWARE = "firmware";
	private static final String KEY_FIRMWARE_ASK = "firmware_ask";
	/**
	 * setG3AssignParamPatched stores a millisecond timestamp rather than a flag; the getter reads
	 * any nonzero value as true.
	 */
	private static final String KEY_G3_ASSIGNPARAM_PATCHED = "g3_assignparam_patched";
	private static final String KEY_LONG_RANGE = "long_range";
	private static final String KEY_ALERT_REPEAT = "alert_repeat";
	private static final String KEY_ALERT = "alert";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_COLOR = "color";
	private static final String KEY_CROWD_SEARCH = "crowd_search";
	private static final String KEY_ACTIVATED_AT = "activated_at";
	private static final String KEY_SHARE_EMAIL = "share_email";
	private static final String KEY_SHARE_NAME = "share_name";
	private static final String KEY_SHARE_URL = "share_url";
	private static final String KEY_NOTE = "note";
	/**
	 * Columns of the second table: channel and connect form its key with id, and json holds the
	 * stored text returned by queryXim and queryXimActions.
	 */
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_CONNECT = "connect";
	private static final String KEY_JSON = "json";

	/**
	 * The database field has to be assigned before the three stores are built, since each store
	 * receives that reference at construction.
	 */
	public TrackerDatabase(Context context) {
		this.context = context;
		database = MainDatabaseHelper.getDatabase(context);
		detailStore = new SceneSQLite(database, context);
		ximStore = new IndoorMapSQLite(database, context);
		trackerStore = new WebhookSQLite(database, context);

	}
	/**
	 * Upserts the row for (type, id): an UPDATE matching both columns runs first, and only when it
	 * changes zero rows is the row inserted and addToMainSequence called, so the UI sequence and
	 * service registration happen only for first-time rows. For an existing row of type 2 or 4,
	 * with a non-null context argument, it re-evaluates whether the device should stay registered
	 * in the service. The time value is written as the pass marker deleteStaleObjects compares
	 * against.
	 */
	public void insertMain(TObject object, int time, Context context) {
		TracMoUtils.logInfo(TAG, "insertMain: " + object.type + "/ " + object.id);
		TracMoUtils.logDebug(TAG, "object.name " + object.name);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_TIME_STAMP, time);
			args.put(KEY_TYPE, object.type);
			args.put(KEY_ID, object.id);
			args.put(KEY_MAC_ADDRESS, object.mac);
			// Stores 1 or -1, so a row written here never holds 0, the other value
			// checkConnectableByMac accepts.
			args.put(KEY_CONNECTABLE, object.isConnectable?1:-1);
			args.put(KEY_NAME, object.name);
			args.put(KEY_LAST_SEEN, object.lastSeen);
			args.put(KEY_URL, object.url);
			args.put(KEY_SHARE, object.sharedState);
			args.put(KEY_IS_PENDING, object.isPending ? 1 : 0);
			// Holding the lock across both the update and the possible insert keeps another method
			// of this class that locks on the same handle from inserting the same (type, id) in
			// between.
			synchronized (database) {
				// update returns the number of changed rows; 0 means no row exists yet for this
				// (type, id). The type is passed as a string because selection arguments are
				// strings.
				if (database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { object.type + "", object.id }) == 0) {
					database.insert(TABLE_NAME, null, args);
					// Runs only on first insert, still inside the lock.
					addToMainSequence(object);
				} else {
					// This context is the method argument, not the field, so a null argument skips
					// the service check even when the field is set.
					if((object.type == 2 || object.type == 4)
							&& context != null) {
						Log.i("TracService", object.id + " isConnectable: " + (object.isConnectable?"true":"false"));
						// Since && binds tighter than ||, this reads (shared_from and not pending)
						// or (id has no colon, is exactly 8 characters and connectable). Example:
						// id "0A1B2C3D", connectable true, share "none" gives true through the
						// second clause; id "AA:BB:CC" with share "none" gives false. sharedState
						// must be non-null here.
						boolean result = object.sharedState.equals("shared_from") && !object.isPending || 
								!object.id.contains(":") && object.id.length() == 8 && object.isConnectable;
						Log.i("TracService", "result: " + result);
						if (result) {
							// Adds only when TracManager has no entry for this id, so repeated
							// syncs of the same row do not add it twice.
							if (TracManager.getInstance().getByMajorMinor(object.id) == null) {
								TracMoUtils.logWarning(TAG, "add tracmo from cloud");
								TracService.getInstance().addTracMo(object.mac,
										object.id, false, object.type);
							}
						} else {
							// Rows that fail the test are removed from the service on every
							// update, not only on change.
							TracManager.getInstance().removeInService(object.id);
						}
					}
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "insertMain:" + e.toString());
		}
	}
	
	/**
	 * sqlite_master also lists indexes and triggers under the tbl_name of their owning table, so
	 * DISTINCT collapses those and any nonempty result means a table of that name exists. The
	 * cursor is closed on both paths.
	 */
	public boolean isTableExists(String tableName) {
		Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
		if(cursor!=null) { 
			if(cursor.getCount()>0) {
				cursor.close();
				return true; 
			} 
			cursor.close();
		} 
		return false; 
	}
	

	/**
	 * Appends, without clearing, a TracMo(mac, id) for each type 2 row with connectable exactly 1,
	 * skipping rows that are shared_from and pending. Returns false only on SQLException, in which
	 * case entries already added stay in the list; an empty result still returns true.
	 */
	public boolean queryConnectableTracmos(ArrayList<TracMo> tracmos) {
		TracMoUtils.logDebug(TAG, "Service queryTracmo");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			// Only the query runs under the lock; the cursor is walked after the lock is released.
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ? "
						+ "AND " + KEY_CONNECTABLE + " = ? ", new String[] {
						"2",  "1"}, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						String majorMinor = cursor.getString(cursor
								.getColumnIndex(KEY_ID));
						String mac = cursor.getString(cursor
								.getColumnIndex(KEY_MAC_ADDRESS));
						String sharedState = cursor.getString(cursor
								.getColumnIndex(KEY_SHARE));
						boolean isPending = (cursor.getInt(cursor
								.getColumnIndex(KEY_IS_PENDING)) == 1 ? true
								: false);
						// Shared rows still waiting on acceptance are left out; sharedState must
						// be non-null for each row.
						if (sharedState.equals("shared_from")
								&& isPending)
							continue;
						tracmos.add(new TracMo(mac, majorMinor));
						TracMoUtils.logDebug(TAG, mac + "/ " + majorMinor);
					}
				} else {
					TracMoUtils.logDebug(TAG, "there is no tracmo");
				}
				cursor.close();
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryTracmo:" + e.toString());
			return false;
		}
		return true;
	}
	/**
	 * Same walk as queryConnectableTracmos but without the connectable filter, so rows holding -1
	 * or 0 are included too.
	 */
	public boolean queryAllTracmos(ArrayList<TracMo> tracmos) {
		TracMoUtils.logDebug(TAG, "Service queryTracmo");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ? ",
						new String[] { String.valueOf(2) }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						String majorMinor = cursor.getString(cursor
								.getColumnIndex(KEY_ID));
						String mac = cursor.getString(cursor
								.getColumnIndex(KEY_MAC_ADDRESS));
						String sharedState = cursor.getString(cursor
								.getColumnIndex(KEY_SHARE));
						boolean isPending = (cursor.getInt(cursor
								.getColumnIndex(KEY_IS_PENDING)) == 1 ? true
								: false);
						if (sharedState.equals("shared_from")
								&& isPending)
							continue;
						tracmos.add(new TracMo(mac, majorMinor));
						TracMoUtils.logDebug(TAG, mac + "/ " + majorMinor);
					}
				} else {
					TracMoUtils.logDebug(TAG, "there is no tracmo");
				}
				cursor.close();
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryTracmo:" + e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the stored battery ask time of the first type 2 row with this id, or -1 when no row
	 * matches or any exception is thrown. Unlike getBattery there is no isNull check, so a
	 * never-set column is read as-is through getLong.
	 */
	public long getBatteryAsk(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getBatteryAsk");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						"2", majorMinor}, null, null, null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(KEY_BATTERY_ASK);
					long time = cursor.getLong(columnIndex);
					cursor.close();
					return time;
				} 
				cursor.close();
			}
		} catch (Exception e) {
			TracMoUtils.logError(TAG, "getBattery:" + e.toString());
		}
		return -1;
	}

	/**
	 * Builds a Firmware with two empty strings, the stored ask time and the version only when a
	 * type 2 row exists and its version column is non-null; otherwise returns null.
	 */
	public Firmware getFirmware(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getFirmware");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		Firmware firmware = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?",
						new String[] { "2", majorMinor },
						null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(KEY_FIRMWARE);
					String firmware_version = cursor.getString(columnIndex);
					columnIndex = cursor.getColumnIndex(KEY_FIRMWARE_ASK);
					long ask = cursor.getLong(columnIndex);
					cursor.close();
					// A null version yields null even if an ask time was stored, so callers cannot
					// tell "no row" from "no version yet".
					if (firmware_version != null) {
						firmware = new Firmware("", "", ask, firmware_version);
					}
				} else {
					cursor.close();
				}
			}

		} catch (Exception e) {
			TracMoUtils.logError(TAG, "getFirmware:" + e.toString());
		}
		return firmware;
	}

	/**
	 * Matches by id only, across every type, and uses the first row. The setter stores a
	 * millisecond timestamp, so any nonzero value reads as true and a missing row reads as false.
	 */
	public boolean getG3AssignParamPatched(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getG3AssignParamPatched");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID
						+ " = ?",
						new String[] { majorMinor },
						null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(KEY_G3_ASSIGNPARAM_PATCHED);
					final int value = cursor.getInt(columnIndex);
					cursor.close();
					return value != 0;
				} else {
					cursor.close();
				}
			}

		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getG3AssignParamPatched:" + e.toString());
		}
		return false;
	}

	/**
	 * Looks up the row by id, parses its last_seen JSON and returns now minus "scaned_at".
	 * Example: scaned_at 1000 and current time 61000 give 60000. A missing key makes optLong
	 * return 0, so the gap equals the current epoch time; no row, a null column or unparsable JSON
	 * fall through to the fixed return value.
	 */
	public long getLastSeenTimeGap(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getLastSeenTimeGap");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor;
		String lastSeen = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID
						+ " = ?",
						new String[] { majorMinor },
						null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					lastSeen = cursor.getString(cursor.getColumnIndex(KEY_LAST_SEEN));
				}
				cursor.close();
			}
		} catch (Exception e) {
			TracMoUtils.logError(TAG, "getLastSeenTimeGap:" + e.toString());
		}

		// Parsing happens after the cursor is closed, with its own catch, so bad JSON never leaves
		// a cursor open.
		if (lastSeen != null) {
			try {
				final JSONObject lastSeenJson = new JSONObject(lastSeen);
				return System.currentTimeMillis() - lastSeenJson.optLong("scaned_at");
			} catch (JSONException e) {
				TracMoUtils.logError(TAG, "getLastSeenTimeGap:" + e.toString());
			}
		}

		// Fallback gap when no valid last-seen time is available
		return 100000L;
	}

	/**
	 * Reads by id alone, while updateLongRangeState writes only type 2 rows; returns 0 when no row
	 * matches.
	 */
	public int getLongRangeState(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getLongRangeState");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID + " = ?",
						new String[] { majorMinor }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int state = cursor.getInt(cursor
							.getColumnIndex(KEY_LONG_RANGE));
					cursor.close();
					return state;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getLongRangeState:" + e.toString());
		}
		return 0;
	}

	/**
	 * Reads by id alone, while updateRepeatAlert filters by type as well; 0 when no row matches.
	 */
	public int getRepeatAlert(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getRepeatAlert");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID + " = ?",
						new String[] { majorMinor }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int repeat = cursor.getInt(cursor
							.getColumnIndex(KEY_ALERT_REPEAT));
					cursor.close();
					return repeat;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getRepeatAlert:" + e.toString());
		}
		return 0;
	}

	/**
	 * First row with this id of any type; returns "" when absent or on error, and null when the
	 * row exists but its mac column is null.
	 */
	public String getTrackerMac(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getTrackerName");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID + " = ? ",
						new String[] { majorMinor }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex(KEY_MAC_ADDRESS);
					String mac = cursor.getString(columnIndex);
					cursor.close();
					return mac;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, e.toString());
		}
		return "";
	}

	/**
	 * Restricted to type 2 rows and returns "" when absent, whereas queryTracMoName runs the same
	 * query and returns null.
	 */
	public String getTrackerName(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getTrackerName");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						"2", majorMinor }, null, null,
						null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex(KEY_NAME);
					String name = cursor.getString(columnIndex);
					cursor.close();
					return name;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getTrackerName:" + e.toString());
		}
		return "";
	}
	
	/**
	 * True when any row of any type stores exactly this name; SQLite's default collation makes the
	 * comparison case-sensitive.
	 */
	public boolean isNameRepeat(String name) {
		TracMoUtils.logDebug(TAG, "isNameRepeat");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_NAME + " = ?",
						new String[] { name }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cursor.close();
					return true;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "isNameRepeat:" + e.toString());
		}
		return false;
	}
	
	/**
	 * Walks every row with this mac and recomputes result for each, so the returned value reflects
	 * the last row read, and true is returned when no row matches. Each row that fails is removed
	 * from the service as a side effect. Example: one row with connectable -1 leads to removal and
	 * false.
	 */
	public boolean checkConnectableByMac(String mac) {
		boolean result = true;
		synchronized (database) {
		    final Cursor cursor = database.query(TABLE_NAME, new String[]{KEY_CONNECTABLE, KEY_ID}, KEY_MAC_ADDRESS + " = ?", new String[]{mac}, null, null, null);
		    while(cursor.moveToNext()) {
		    	int connectable = cursor.getInt(cursor.getColumnIndex(KEY_CONNECTABLE));
		    	String majorMinor = cursor.getString(cursor.getColumnIndex(KEY_ID));
		    	Log.i(TAG, majorMinor + " connectable: " + connectable);
		    	
		    	// 1 and 0 pass; -1, the value insertMain writes for a non-connectable device,
		    	// fails.
		    	boolean exists = connectable == 1 || connectable == 0;
		    	// The id must also be exactly 8 characters with no colon, the same shape test
		    	// insertMain applies.
		    	result = exists && !majorMinor.contains(":") && majorMinor.length() == 8;
		    	if(!result) {
		    		TracManager.getInstance().removeInService(majorMinor);
		    		Log.i(TAG, "Delete MajorMinor: " + majorMinor);
		    	}
		    			
		    }
		    cursor.close();
		}
		return result;
	}
	
	/**
	 * Unlike getTrackerName, this returns null both when no type 2 row matches and when database
	 * is null, and returns early in the latter case.
	 */
	public String queryTracMoName(String majorMinor) {
		TracMoUtils.logDebug(TAG, "queryTracMoName");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
			return null;
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?",
						new String[] { "2", majorMinor },
						null, null, null);
			}
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					String name = cursor.getString(cursor
							.getColumnIndex(KEY_NAME));
					TracMoUtils.logDebug(TAG, "queryTracMoName " + name);
					cursor.close();
					return name;
				}
				cursor.close();
			}
		} catch(Exception e) {
			TracMoUtils.logError(TAG, "queryTracMoName " +e.toString());
		}
		return null;
	}
	
	/**
	 * Writes the current time instead of 1; getG3AssignParamPatched treats any nonzero value as
	 * true. Only a type 2 row is updated, and nothing happens when it is absent.
	 */
	public void setG3AssignParamPatched(String majorMinor) {
		TracMoUtils.logInfo(TAG, "setG3AssignParamPatched");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_G3_ASSIGNPARAM_PATCHED, System.currentTimeMillis());
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { "2", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "setG3AssignParamPatched:" + e.toString());
		}
	}

	/**
	 * Called by insertMain only after a new row is inserted, while the database lock is held. Type
	 * 2 objects that are not shared_from-and-pending are first registered with TracService; then a
	 * MainUiVO for the object is put at the front of the stored sequence and duplicates are
	 * dropped before saving it back as JSON. Nothing happens when the context field is null.
	 */
	private void addToMainSequence(TObject _object) {
		if (context != null) {
			if (_object.type == 2
					&& !(_object.sharedState.equals("shared_from") && _object.isPending)) {
				TracMoUtils.logWarning(TAG, "add tracmo from cloud");
				TracService.getInstance().addTracMo(_object.mac,
						_object.id, false, _object.type);
			}
			SharedPreferences currentSequenceSp = context
					.getSharedPreferences(
							"sp_ui",
							Context.MODE_PRIVATE);
			String currentSequenceJSON = currentSequenceSp.getString(
					"main_sequence", null);// sequence UI
			try {
				ArrayList<MainUiVO> uiArray = MainSequenceStore
						.loadSequence(context);
				// Index 0 places the new entry first in the UI order.
				uiArray.add(0, new MainUiVO(_object.type, _object.id));// new UI, at the front
				// LinkedHashSet keeps the first occurrence in insertion order, so if MainUiVO
				// equality matches an older entry, the new front entry survives and the older one
				// is dropped. Example: [B, A] plus A at the front becomes [A, B, A], then [A, B].
				Set<MainUiVO> set = new LinkedHashSet<MainUiVO>();
				set.addAll(uiArray);
				uiArray.clear();
				uiArray.addAll(set);
				Gson gson = new Gson();
				// apply() commits the preference in the background, so a read right after may
				// still see the new value from memory while disk writes later.
				currentSequenceSp
						.edit()
						.putString("main_sequence",
								gson.toJson(uiArray)).apply();
				TracMoUtils.logWarning(TAG, "save ui: " + gson.toJson(uiArray));
			} catch (Exception e) {
				TracMoUtils.logError(TAG, e.toString());
			}
		}
	}

	/**
	 * Changes only the url column of the (type, id) row; nothing happens when the row is absent.
	 */
	public void updatePicUrl(int type, String id, String url) {
		TracMoUtils.logInfo(TAG, "updatePicUrl");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_URL, url);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { "" + type, id });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updatePicUrl:" + e.toString());
		}
	}

	/**
	 * Deletes every second-table row with this id, whatever its channel or connect state, then the
	 * tracker row for (type, id). Returns true only when the tracker delete removed a row, so
	 * false can still mean that second-table rows were removed.
	 */
	public boolean deleteMain(int type, String id) {
		TracMoUtils.logInfo(TAG, "deleteMain");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
			return false;
		}
		try {
			synchronized (database) {
				database.delete(XIM_TABLE_NAME,
						KEY_ID + " = ?", new String[] { id });
				return (database.delete(TABLE_NAME, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { "" + type, id }) > 0);
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "deleteMain:" + e.toString());
		}
		return false;
	}

	/**
	 * Returns -1 when there is no type 2 row, no level is stored or the read fails.
	 */
	public int getBattery(String majorMinor) {
		TracMoUtils.logInfo(TAG, "getBattery");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						"2", majorMinor }, null, null,
						null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(KEY_BATTERY);
					// isNull keeps an unset level distinct from a stored 0, both mapping onto the
					// -1 convention noted above.
					int battery = cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);
					cursor.close();
					return battery;
				} else {
					cursor.close();
				}
			}
		} catch (Exception e) {
			TracMoUtils.logError(TAG, "getBattery:" + e.toString());
		}
		return -1;
	}
	/**
	 * Counts type 2 rows whose name starts with "tracmo" or "cubitag", ignoring case. insertTracmo
	 * uses the count as a suffix for the default name. A row with a null name would throw outside
	 * the SQLException catch.
	 */
	private int countTracmos() {
		TracMoUtils.logDebug(TAG, "callTracmoNum");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ?",
						new String[] { "2" }, null, null,
						null);
			}
			if (cursor != null) {
				int num = 0;
				if (cursor.moveToFirst()) {
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						String name = cursor.getString(cursor
								.getColumnIndex(KEY_NAME));
						if (name.toLowerCase().startsWith("tracmo") ||
							name.toLowerCase().startsWith("cubitag"))
							num++;
					}
				}
				cursor.close();
				return num;
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "isNameRepeat:" + e.toString());
		}
		return 0;
	}

	/**
	 * Returns the literal "empty" when no row matches or on SQLException, and null when the row
	 * exists but its url column is null.
	 */
	public String getPicUrl(int type, String id) {
		TracMoUtils.logInfo(TAG, "getPicUrl");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						type + "", id }, null, null, null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					String result = cursor.getString(cursor
							.getColumnIndex(KEY_URL));
					cursor.close();
					return result;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getPicUrl:" + e.toString());
		}
		return "empty";
	}

	/**
	 * Fills the passed object in place from its (type, id) row and returns that same object.
	 * Returns null only when the query yields no row; on SQLException the object is returned
	 * unchanged or partly filled. The alert column is read only for types 2 and 4, and the stored
	 * url is passed to TracMoUtils.loadIconInto with a ".jpg" file name built from type and id.
	 */
	public TObject queryMain(TObject object) {
		TracMoUtils.logInfo(TAG, "queryMain: " + object.type + ", " + object.id);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						object.type + "", object.id }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					object.lastSeen = cursor.getString(cursor
							.getColumnIndex(KEY_LAST_SEEN));
					object.name = cursor.getString(cursor
							.getColumnIndex(KEY_NAME));
					
					object.sharedState = cursor.getString(cursor
							.getColumnIndex(KEY_SHARE));
					object.isPending = (cursor.getInt(cursor
							.getColumnIndex(KEY_IS_PENDING)) == 1 ? true : false);
					if(object.type == 2 || object.type == 4)
						object.alert = cursor.getInt(cursor
							.getColumnIndex(KEY_ALERT));// alert state
					final String fileName = TObject.buildFileName(object.type, object.id);
					TracMoUtils.logDebug(TAG, "object.name " + object.name);
					TracMoUtils.logDebug(TAG, "object.alert " + object.alert);
					String path = cursor.getString(cursor.getColumnIndex(KEY_URL));
					TracMoUtils.loadIconInto(path,
						fileName + ".jpg", object);
					cursor.close();
				} else {
					cursor.close();
					TracMoUtils.logVerbose(TAG, "queryMain empty");
					return null;
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryMain:" + e.toString());
		}
		return object;
	}
	/**
	 * Reads by id alone, any type, while updateAlert filters by type as well; 0 when no row
	 * matches.
	 */
	public int getAlert(String id) {
		TracMoUtils.logInfo(TAG, "getAlert");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_ID + " = ?",
						new String[] { id }, null, null, null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int alert = cursor.getInt(cursor
							.getColumnIndex(KEY_ALERT));
					cursor.close();
					return alert;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getAlert:" + e.toString());
		}
		return 0;
	}

	/**
	 * Renames the (type, id) row only; isNameRepeat is not consulted here, so duplicate names can
	 * be written.
	 */
	public void updateName(int type, String id, String name) {
		TracMoUtils.logInfo(TAG, "updateName");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			TracMoUtils.logDebug(TAG, "object.name updateName" + name);
			ContentValues args = new ContentValues();
			args.put(KEY_NAME, name);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { type + "", id });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateName:" + e.toString());
		}
	}

	/**
	 * The type is taken from the caller, unlike getRepeatAlert, which ignores type when reading.
	 */
	public void updateRepeatAlert(String majorMinor, int number,
			int type) {
		TracMoUtils.logInfo(TAG, "updateRepeatAlert: " + number);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_ALERT_REPEAT, number);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { type + "", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateRepeatAlert:" + e.toString());
		}
	}

	/**
	 * Writes type 2 rows only; getLongRangeState reads by id without a type filter.
	 */
	public void updateLongRangeState(String majorMinor, int state) {
		TracMoUtils.logInfo(TAG, "updateLongRangeState: " + state);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_LONG_RANGE, state);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { "2",
						majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateLongRangeState:" + e.toString());
		}
	}

	/**
	 * Inserts a fresh row with time_stamp 0, a default name, share "none", the first entry of
	 * ImageUrls.imageUrls and category "other". Returns false when database is null, the insert
	 * returns -1, or an SQLException is caught. It does not call addToMainSequence, and a later
	 * deleteStaleObjects call with a nonzero marker deletes this row unless insertMain has
	 * rewritten its time_stamp.
	 */
	public boolean insertTracmo(TracMo tracmo, int type) {
		TracMoUtils.logWarning(TAG, "Local insertTracmo");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
			return false;
		}
		// Counted before the insert so the new row is not included. Example: no matching names
		// gives plain app_name; one match gives app_name + "1".
		int num = countTracmos();
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_TIME_STAMP, 0);
			args.put(KEY_TYPE, type);
			args.put(KEY_ID, tracmo.getMajor_minor());
			args.put(KEY_MAC_ADDRESS, tracmo.getBdAddress());
			args.put(KEY_NAME, context.getString(R.string.app_name)
					+ (num == 0 ? "" : num));
			args.put(KEY_SHARE, "none");
			args.put(KEY_URL, ImageUrls.imageUrls.get(0));
			args.put(KEY_CATEGORY, "other");
			synchronized (database) {
				return database.insert(TABLE_NAME, null, args) != -1;
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "insertTracmo:" + e.toString());
		}
		return false;
	}
	/**
	 * item is used directly as a column name, so the caller must pass an existing column of this
	 * table; only the type 2 row is updated.
	 */
	public void updateAskUpgradeTime (String majorMinor, String item, long time) {
		TracMoUtils.logInfo(TAG, "updateAskUpgradeTime");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(item, time);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { "2",
						majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateAskUpgradeTime:" + e.toString());
		}
	}

	/**
	 * Only updates an existing (type, id) row; nothing is inserted when it is absent. The email
	 * argument is stored in crowd_search and time in activated_at.
	 */
	public void insertDetail(TObject object, String email, long time,
			String color, String share_email, String share_name, String share_url, String note) {
		TracMoUtils.logInfo(TAG, "insertDetail: " + object.type + object.id);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			TracMoUtils.logDebug(TAG, "object.name " + object.name);
			ContentValues args = new ContentValues();
			args.put(KEY_NAME, object.name);
			args.put(KEY_URL, object.url);
			args.put(KEY_SHARE, object.sharedState);
			args.put(KEY_IS_PENDING, object.isPending ? 1 : 0);
			args.put(KEY_LAST_SEEN, object.lastSeen);
			args.put(KEY_CROWD_SEARCH, email);
			args.put(KEY_ACTIVATED_AT, time);
			args.put(KEY_COLOR, color);
			args.put(KEY_SHARE_EMAIL, share_email);
			args.put(KEY_SHARE_NAME, share_name);
			args.put(KEY_SHARE_URL, share_url);
			args.put(KEY_NOTE, note);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { object.type + "", object.id });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "insertDetail:" + e.toString());
		}
	}
	/**
	 * Updates every row with this id, of any type. getLastSeenTimeGap expects the stored text to
	 * be JSON carrying "scaned_at".
	 */
	public void updateLastSeen(String majorMinor, String time) {
		TracMoUtils.logInfo(TAG, "updateLastSeen");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_LAST_SEEN, time);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_ID + " = ?", new String[] { majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateLastSeen:" + e.toString());
		}
	}

	/**
	 * Builds a map from channel to stored JSON for all second-table rows with this id and connect
	 * state. Returns null when no row matches or on SQLException, never an empty map. If two rows
	 * share a channel, the later one overwrites the earlier entry.
	 */
	public HashMap queryXimActions(String majorMinor, int state) {
		TracMoUtils.logInfo(TAG, "queryXimAction");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;

			synchronized (database) {
				cursor = database.query(XIM_TABLE_NAME, null,
						KEY_ID + " = ? AND " + KEY_CONNECT + " = ?",
						new String[] { majorMinor, "" + state }, null, null,
						null);
			}
				
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					HashMap<String, String> action = new HashMap<>();
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						String ble_id = cursor.getString(cursor
								.getColumnIndex(KEY_CHANNEL));
						String json = cursor.getString(cursor
								.getColumnIndex(KEY_JSON));
						action.put(ble_id, json);
					}
					cursor.close();
					return action;
				} else {
					TracMoUtils.logDebug(TAG, "there is no action");
					cursor.close();
					return null;
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryXimAction:" + e.toString());
		}
		return null;
	}
	/**
	 * Returns the activated_at value of the (type, id) row, or 0 when absent or on SQLException.
	 */
	public long getActivatedAt(String majorMinor, int type) {
		TracMoUtils.logInfo(TAG, "getActivatedAt");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						type + "", majorMinor }, null, null, null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					long result = cursor.getLong(cursor
							.getColumnIndex(KEY_ACTIVATED_AT));
					cursor.close();
					return result;
				} else {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "getActivatedAt:" + e.toString());
		}
		return 0;
	}
	/**
	 * Appends one ConfigEntry per type 4 row, putting the row id in entry.type, the mac in
	 * entry.extra and the name in entry.name, and skips shared_from-and-pending rows as the
	 * tracker lists do. Returns false only on SQLException; entries added before the failure
	 * remain.
	 */
	public boolean queryM1s(ArrayList<ConfigEntry> m1s) {
		TracMoUtils.logDebug(TAG, "Service queryM1s");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ?",
						new String[] { "4" }, null, null,
						null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					for (; !cursor.isAfterLast(); cursor.moveToNext()) {
						ConfigEntry entry = new ConfigEntry();
						entry.type = cursor.getString(cursor
								.getColumnIndex(KEY_ID));
						entry.extra = cursor.getString(cursor
								.getColumnIndex(KEY_MAC_ADDRESS));
						entry.name = cursor.getString(cursor
								.getColumnIndex(KEY_NAME));
						String sharedState = cursor.getString(cursor
								.getColumnIndex(KEY_SHARE));
						boolean isPending = (cursor.getInt(cursor
								.getColumnIndex(KEY_IS_PENDING)) == 1 ? true
								: false);
						if (sharedState.equals("shared_from")
								&& isPending)
							continue;
						m1s.add(entry);
						TracMoUtils.logDebug(TAG, entry.extra + "/ "
								+ entry.type);
					}
				} else {
					TracMoUtils.logDebug(TAG, "there is no M1s");
				}
				cursor.close();
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryM1s:" + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Stores the alert state that queryMain reads back for types 2 and 4.
	 */
	public void updateAlert(String majorMinor, int state, int type) {
		TracMoUtils.logInfo(TAG, "updateAlert: " + state);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_ALERT, state);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { type + "", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateAlert:" + e.toString());
		}
	}
	/**
	 * column comes from the caller and is used directly as a column name; the value is stored as
	 * text.
	 */
	public void updateTrackerColumn(int type, String majorMinor, String column, String value) {
		TracMoUtils.logInfo(TAG, "updateTrackerColumn");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(column, value);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { type + "", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateTrackerColumn:" + e.toString());
		}
	}

	/**
	 * Reads the named column of the (type, id) row as a string. A missing row, an unknown column
	 * name or any exception during the read all end in "".
	 */
	public String getTrackerColumn(int type, String majorMinor, String column) {
		TracMoUtils.logInfo(TAG, "getTrackerColumn");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] { type + "",
						majorMinor }, null, null, null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(column);
					String result = cursor.getString(columnIndex);
					cursor.close();
					return result;
				} else {
					cursor.close();
				}
			}
		} catch (Exception e) {
			TracMoUtils.logError(TAG, "getTrackerColumn:" + e.toString());
		}
		return "";
	}

	/**
	 * Version and ask time are written together, matching how getFirmware reads them back; type 2
	 * rows only.
	 */
	public void updateFirmware(String majorMinor, String version, long time) {
		TracMoUtils.logInfo(TAG, "updateFirmware");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_FIRMWARE, version);
			args.put(KEY_FIRMWARE_ASK, time);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { "2", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateFirmware:" + e.toString());
		}
	}

	/**
	 * Reads the named column as a long from the type 2 row; 0 when the row is absent or on any
	 * exception.
	 */
	public long getLastTime(String majorMinor, String item) {
		TracMoUtils.logInfo(TAG, "lastTime");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		Cursor cursor = null;
		try {
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE
						+ " = ? AND " + KEY_ID + " = ?", new String[] {
						"2", majorMinor }, null, null,
						null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(item);
					long result = cursor.getLong(columnIndex);
					cursor.close();
					return result;
				} else {
					cursor.close();
				}
			}

		} catch (Exception e) {
			TracMoUtils.logError(TAG, "lastTime:" + e.toString());
		}
		return 0;
	}
	/**
	 * An ask time of 0 means "use now". Example: updateBattery(id, 80, 0) at time T stores battery
	 * 80 and battery_ask T, while a nonzero ask time is stored unchanged.
	 */
	public void updateBattery(String majorMinor, int battery, long battery_ask_time) {
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null" + battery_ask_time);
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_BATTERY, battery);
			if(battery_ask_time==0)
				args.put(KEY_BATTERY_ASK, System.currentTimeMillis());
			else {
				args.put(KEY_BATTERY_ASK, battery_ask_time);
			}
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { "2", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateBattery:" + e.toString());
		}
	}

	/**
	 * Writes the share state, pending flag and share contact fields of the (type, id) row in one
	 * update.
	 */
	public void updateSharing(TObject state, String email, String name, String url) {
		TracMoUtils.logInfo(TAG, "updateSharing: " + state.id);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_SHARE, state.sharedState);
			args.put(KEY_IS_PENDING, state.isPending ? 1 : 0);
			args.put(KEY_SHARE_EMAIL, email);
			args.put(KEY_SHARE_NAME, name);
			args.put(KEY_SHARE_URL, url);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { state.type + "", state.id });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "updateSharing:" + e.toString());
		}
	}
	/**
	 * Clearing pending makes a shared_from row visible to the list queries, which skip only
	 * pending shared_from rows.
	 */
	public void cancelPending(int type, String majorMinor) {
		TracMoUtils.logInfo(TAG, "updateIsPending false");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_IS_PENDING, 0);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND "
						+ KEY_ID + " = ?", new String[] { type + "", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "cancelPending:" + e.toString());
		}
	}
	/**
	 * Treats every row whose time_stamp differs from timeStamp as gone. For each such row it
	 * deletes the cached image, removes types 2 and 4 from TracManager, clears the "tracable" flag
	 * in "TCLOUD_SP" when the id equals this device's identifier, and removes the matching type
	 * and key entry from main_sequence. It then saves the sequence and deletes those rows in one
	 * statement. Example: with marker 7 and rows stamped 7, 7 and 5, only the row stamped 5 is
	 * processed and deleted.
	 */
	public void deleteStaleObjects(int timeStamp, Context context) {
		TracMoUtils.logInfo(TAG, "deleteObjectNoMoreExist");
		Cursor cursor = null;
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		synchronized (database) {
			cursor = database.query(TABLE_NAME, null, KEY_TIME_STAMP
					+ " != ?", new String[] { timeStamp + "" }, null, null,
					null);
		}
		if (cursor!= null) {
			SharedPreferences currentSequenceSp = context
					.getSharedPreferences(
							"sp_ui",
							Context.MODE_PRIVATE);
			String currentSequenceJSON = currentSequenceSp.getString(
					"main_sequence", null);// sequence UI
			try {
				// If the stored sequence is absent or not a JSON array, this throws and the catch
				// below skips every cleanup step and the final delete.
				JSONArray sequence = new JSONArray(currentSequenceJSON);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						JSONObject object = new JSONObject();
						// This JSONObject only carries type and key for the comparisons below; it
						// is not stored anywhere.
						object.put("type", cursor.getInt(cursor.getColumnIndex(KEY_TYPE)));
						object.put("key", cursor.getString(cursor.getColumnIndex(KEY_ID)));
						int type = cursor.getInt(cursor
								.getColumnIndex(KEY_TYPE));
						final String fileName = TObject.buildFileName(type, cursor.getString(cursor
								.getColumnIndex(KEY_ID)));
						TracMoUtils.logDebug(TAG,"file name: " + fileName);
						TracMoUtils.deleteImageFromStorage(fileName + ".jpg");
						if(object.getInt("type") == 2 ||
						   object.getInt("type") == 4) {
							TracMoUtils.logWarning(TAG,cursor.getString(cursor
									.getColumnIndex(KEY_SHARE)) + "_status");
							TracMoUtils.logWarning(TAG, "remove tracmo: " + object.getString("key"));
							TracManager.getInstance().remove(object.getString("key"), type);
						} else if (object.getString("key").equals(TracMoUtils
								.getDeviceIdentifier()) ) {
							context.getSharedPreferences(
									"TCLOUD_SP",
									Context.MODE_PRIVATE)
									.edit()
									.putBoolean("tracable", false)
									.apply();
						}
						// The cursor advances before the sequence scan, which uses only the values
						// already copied into object.
						cursor.moveToNext();
						// Removes at most one sequence entry per row, the first whose key and type
						// both match.
						for(int i = 0; i < sequence.length(); i++) {
							TracMoUtils.logDebug(TAG, "for: " + sequence.getJSONObject(i).getString("key"));
							if(object.getString("key").equals(sequence.getJSONObject(i).getString("key")) &&
									(object.getInt("type") == sequence.getJSONObject(i).getInt("type"))
							) {
								sequence.remove(i);
								TracMoUtils.logWarning(TAG, "remove ui: " + object.toString());
								break;
							}
						}
					}
					currentSequenceSp
							.edit()
							.putString(
									"main_sequence",
									sequence.toString()).apply();// new sequence
					// Uses the same condition as the query and runs only after every row's side
					// effects succeeded; an exception partway through leaves all rows in place
					// even though some side effects already happened.
					synchronized (database) {
						int delete = database.delete(TABLE_NAME, KEY_TIME_STAMP
								+ " != ?", new String[] { timeStamp + "" });
						TracMoUtils.logVerbose(TAG, "delete: " + delete);
					}
				} else {
					TracMoUtils.logInfo(TAG, "delete nothing");
				}
			} catch (Exception e) {
				TracMoUtils.logError(TAG, e.toString());
			} finally {
				// Closes the cursor on every path, including the JSON failure case.
				cursor.close();
			}
		}
	}

	/**
	 * Upserts keyed by channel, id and connect state: an update matching all three runs first, and
	 * an insert follows only when nothing changed. Both run under one lock.
	 */
	public void insertXim(String ble_id, String majorMinor, int state, String json) {
		TracMoUtils.logInfo(TAG, "insertXim: " + ble_id + "\n" + json);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_CHANNEL, ble_id);
			args.put(KEY_ID, majorMinor);
			args.put(KEY_CONNECT, state);
			args.put(KEY_JSON, json);
			synchronized (database) {
				if (database
						.update(XIM_TABLE_NAME, args,
								KEY_CHANNEL + " = ? AND "
										+ KEY_ID + " = ? AND "
										+ KEY_CONNECT + " = ?",
								new String[] { ble_id, majorMinor, state + "" }) == 0)
					database.insert(XIM_TABLE_NAME, null, args);
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "insertXim:" + e.toString());
		}
	}

	/**
	 * Returns the JSON text of the first row matching all three keys, or null when absent or on
	 * any exception.
	 */
	public String queryXim(String ble_id, String majorMinor, int connect) {
		TracMoUtils.logInfo(TAG, "queryXim");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor;
			synchronized (database) {
				cursor = database.query(XIM_TABLE_NAME, null,
						KEY_CHANNEL + " = ? AND " + KEY_ID
								+ " = ? AND " + KEY_CONNECT + " = ?",
						new String[] { ble_id, majorMinor, connect + "" }, null, null,
						null);
			}
			if (cursor!= null) {
				if (cursor.moveToFirst()) {
					String json = cursor.getString(cursor
							.getColumnIndex(KEY_JSON));
					cursor.close();
					return json;
				} else {
					TracMoUtils.logDebug(TAG, "there is no action");
					cursor.close();
				}
			}
		} catch (Exception e) {
			TracMoUtils.logInfo(TAG, "queryXim:" + e.toString());
		}
		return null;
	}

	/**
	 * Removes every row for this channel across all ids and connect states; true when at least one
	 * row was deleted.
	 */
	public boolean deleteXim(String ble_id) {
		TracMoUtils.logInfo(TAG, "deleteXim");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			synchronized (database) {
				return (database.delete(XIM_TABLE_NAME,
										KEY_CHANNEL + " = ?",
										new String[] { ble_id }) > 0);
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "deleteXim:" + e.toString());
		}
		return false;
	}

	/**
	 * Matches the tracker table by id only, using the type argument as the id and ignoring the
	 * type column. It fills extra, name and value (activated_at read as text) on the passed entry
	 * and returns it, or null when no row matches.
	 */
	public ConfigEntry queryM1(ConfigEntry entry, String type) {
		TracMoUtils.logDebug(TAG, "query M1" + type);
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null,
						KEY_ID + " = ?",
						new String[] { type }, null, null, null);
			}

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (!cursor.isAfterLast()) {
						entry.extra = cursor.getString(cursor.getColumnIndex(KEY_MAC_ADDRESS));
						entry.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
						entry.value = cursor.getString(cursor.getColumnIndex(KEY_ACTIVATED_AT));
						TracMoUtils.logDebug(TAG, "query M1: " + entry.extra);
						cursor.close();
						return entry;
					}
				} else {
					TracMoUtils.logDebug(TAG, "there is no M1");
				}
				cursor.close();
			}
		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryM1:" + e.toString());
		}
		return null;
	}

	/**
	 * Appends the mac of each type 4 row, applying the same shared_from-and-pending exclusion as
	 * queryM1s written in negated form. Returns false only on SQLException.
	 */
	public boolean queryM1Macs(ArrayList<String> macList) {
		TracMoUtils.logDebug(TAG, "query M1 mac");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			Cursor cursor = null;
			synchronized (database) {
				cursor = database.query(TABLE_NAME, null, KEY_TYPE + " = ?",
						new String[] { "4" }, null, null,
						null);
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String mac = cursor.getString(cursor
								.getColumnIndex(KEY_MAC_ADDRESS));
						String sharedState = cursor.getString(cursor
								.getColumnIndex(KEY_SHARE));
						boolean isPending = (cursor.getInt(cursor
								.getColumnIndex(KEY_IS_PENDING)) == 1 ? true
								: false);
						// Equivalent to !(shared_from && pending) by De Morgan, so only rows that
						// are both shared_from and pending are skipped.
						if (!sharedState.equals("shared_from")
								|| !isPending) {
							macList.add(mac);
							TracMoUtils.logDebug(TAG, "query M1 mac: " + mac);
						}
						cursor.moveToNext();
					}
				} else {
					TracMoUtils.logDebug(TAG, "there is no M1");
				}
				cursor.close();
			}

		} catch (SQLException e) {
			TracMoUtils.logInfo(TAG, "queryM1:" + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Type 2 rows only. Storing 1 makes the row pass queryConnectableTracmos and
	 * checkConnectableByMac; 0 passes only checkConnectableByMac.
	 */
	public void updateConnectable(String majorMinor, Integer connectable) {
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_CONNECTABLE, connectable);
			synchronized (database) {
				database.update(TABLE_NAME, args, KEY_TYPE + " = ? AND " + KEY_ID + " = ?",
						new String[] { "2", majorMinor });
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, e.toString());
		}
	}
	/**
	 * Empties both tables; the main_sequence preference and the service registrations stay as they
	 * are.
	 */
	public void clearTables() {
		TracMoUtils.logInfo(TAG, "clearTables");
		if (database == null) {
			TracMoUtils.logError(TAG, "DB null");
		}
		try {
			synchronized (this) {
				database.delete(TABLE_NAME,
						null, null);
				database.delete(XIM_TABLE_NAME,
						null, null);
			}
		} catch (SQLException e) {
			TracMoUtils.logError(TAG, "clearTables:" + e.toString());
		}

	}
	
	

}
