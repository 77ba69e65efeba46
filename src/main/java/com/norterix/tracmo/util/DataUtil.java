/*
 * Applies the server's main listing, a JSON array with one object per app entry, to local state.
 * parseMain reads the same text twice, as MainInfo objects through Gson and as a JSONArray, and
 * relies on both having the same order. The profile and unread count go to the TCLOUD_SP
 * preferences. Each device entry becomes a TObject, has its firmware record reconciled and its
 * photo refreshed, and is inserted into the data store under one time stamp. The MainInfo list is
 * then saved to Paper under the state write lock, sync settings are refreshed, and
 * deleteStaleObjects is called with that stamp.
 */
package com.norterix.tracmo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.Object.LocaleConst;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.constant.AdvSettingManager;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.valueObjects.Firmware;
import com.norterix.tracmo.valueObjects.MainInfo;
import com.norterix.tracmo.valueObjects.VersionVO;

import io.paperdb.Paper;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {
    //global data status: update or not
    public static boolean dataChanged = false;
    private static String TAG = "d";
    /**
     * Set at the end of each successful parseMain to whether the listing held an M1 entry or the
     * app name mapped to type 4; it stays true until the first such parse.
     */
    public static boolean hasTracmoDevices = true;

    /**
     * Returns the code unchanged only if it equals an entry of LocaleConst.localeCodes exactly,
     * case included; anything else becomes en-us.
     */
    private static String getSupportedLocale(String json) {
        for(int i = 0; i < LocaleConst.localeCodes.size(); i++) {
            if (json.equals(LocaleConst.localeCodes.get(i))) {
                return json;
            }
        }
        return "en-us";
    }

    /**
     * Requires at least three dot-separated parts: 1.2.3 passes and 1.2 fails. split drops
     * trailing empty parts, so 1.2. fails while 1..2 passes.
     */
    public static boolean isValidVersion(String version) {
        if (version == null || version.length() == 0)
            return false;
        if (version.split("\\.").length < 3) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when context is null or org.json raises JSONException, for example for a
     * device_id missing under getString. Either way the Paper update and deleteStaleObjects are
     * skipped, though earlier entries may already be stored. Returns true after a full pass.
     */
    public static boolean parseMain(Context context, String json) {
        Log.i(TAG, "Inside parseMain " + json);

        List<MainInfo> mainInfoArr = new Gson().fromJson(json, new TypeToken<List<MainInfo>>(){}.getType());
        Log.i(TAG, "MainInfoArr: " + mainInfoArr);
        long start = System.currentTimeMillis();
        // This stamp goes to every insertMain in the pass and then to deleteStaleObjects.
        int timeInSeconds = (int) start;

        boolean hasTracmo = false;
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (context == null) {
                return false;
            }
            SharedPreferences sp = context
                    .getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
            // Index i addresses both jsonArray and mainInfoArr, so the device branches read the
            // MainInfo for the same entry.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject joApp = jsonArray.optJSONObject(i);
                String appName = joApp.optString("app_name");
                int type = -1;
                //userinfo: 0, notification: 1, M1: 2, mobile: 3, tracmo: 4, stp: 5
                switch (appName) {
                    case ("userinfo"):
                        type = 0;
                        break;
                    case ("notification"):
                        type = 1;
                        break;
                    case ("M1"):
                        type = 2;
                        break;
                    case ("mobile"):
                        type = 3;
                        break;
                    case ("tracmo"):
                        type = 4;
                        break;
                    case ("stp"):
                        type = 5;
                        break;
                }
                switch (type) {
                    case 0:
                        // The profile image is downloaded only when the headshot URL differs from
                        // the stored url, which is then overwritten.
                        if (!sp.getString("url", "").equals(joApp.optString("headshot"))) {
                            TracMoUtils.downloadAndSaveImage(joApp.getString("headshot"), "user.jpg");
                        }
                        String locale = joApp.optString("locale", "en-us");
                        sp.edit().putString("name", joApp.optString("fullname"))
                                .putString("url", joApp.optString("headshot"))
                                .putString("language", getSupportedLocale(locale)).apply();
                        break;
                    case 1:
                        int unread_num = joApp.optInt("unread_count");
                        sp.edit().putInt("notification_num", unread_num).apply();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        //device
                        MainInfo mainInfo = mainInfoArr.get(i);
                        String deviceId = joApp.getString("device_id");
                        TObject o;
                        // The app name mapped to type 4 becomes TObject type 2 with a flag from
                        // isValidCode on its device mode; M1 becomes type 4, and mobile and stp
                        // become type 1.
                        if (appName.equals("tracmo")) {
                            o = new TObject(2, deviceId, isValidCode(mainInfo.getDeviceMode()));
                        } else if (appName.equals("M1")) {
                            o = new TObject(4, deviceId);
                        } else {
                            o = new TObject(1, deviceId);
                        }
                        Firmware existing = G3UtilsKt.getFirmware(o.id);
                        // With both records valid, updateFirmware picks the direction; with only
                        // the local one valid it is uploaded; with only the server one valid it is
                        // saved locally. Without a firmware key, only the upload of a valid local
                        // record can happen.
                        if(joApp.has("firmware")) {
                            Firmware firmware = new Gson().fromJson(joApp.optString("firmware"), Firmware.class);
                            if(existing != null && firmware != null && isValidVersion(existing.getVersion()) && isValidVersion(firmware.getVersion())) {
                                updateFirmware(o.id, firmware, existing);
                            } else if (existing != null && isValidVersion(existing.getVersion())){
                                G3UtilsKt.uploadFirmwareVersion(o.id, existing.getVersion(), existing.getUpdateTime());
                            } else if (firmware != null && isValidVersion(firmware.getVersion()))
                                G3UtilsKt.saveFirmwareVersion(o.id, firmware.getVersion(), firmware.getUpdateTime());
                        } else {
                            if (existing != null && isValidVersion(existing.getVersion())) {
                                G3UtilsKt.uploadFirmwareVersion(o.id, existing.getVersion(), existing.getUpdateTime());
                            }
                        }

                        String newPhoto = "https://portal.example/img/sha256/8d0505eb2d56dc1e68bd9cebda2822516182dbbbbd761e7400a4692bfbcdb8e3.png";
                        if (joApp.has("photo")) {
                            newPhoto = joApp.optString("photo");
                        }
                        if(appName.equals("tracmo") || appName.equals("M1")) {
                            hasTracmo = true;
                        }
                        Log.i("DataUtil", newPhoto + " new photo " + TracMoApp.getInstance().dataStore.getPicUrl(o.type, joApp.optString("device_id")));
                        // Photo files change only when the URL differs from the one the data store
                        // holds for this type and device id. If loadBitmapFromAsset yields nothing
                        // for the URL, the image is downloaded under the buildFileName name;
                        // otherwise the saved file of that name is deleted.
                        if(!newPhoto.equals(TracMoApp.getInstance().dataStore.getPicUrl(o.type,
                                joApp.optString("device_id")))) {
                            //update old photo ot new photo
                            String newImageName = TObject.buildFileName(o.type, o.id);
                            TracMoUtils.logDebug("DataUtil", "new photo " + newImageName);
                            if (TracMoUtils.loadBitmapFromAsset(newPhoto) == null) {
                                TracMoUtils.downloadAndSaveImage(newPhoto, newImageName + ".jpg");
                            } else {
                                TracMoUtils.deleteImageFromStorage(newImageName + ".jpg");
                            }
                        }

                        if (o.type == 2 || o.type == 4) {
                            (o).mac = joApp.optString("mac_address");
                        }
                        String originalName = joApp.optString("name");
                        TracMoUtils.logDebug("DataUtil", "originalName " + originalName);
                        String realName = originalName;
                        TracMoUtils.logDebug("DataUtil", "object.name " + originalName);
                        o.name = realName;
                        o.url = newPhoto;
                        o.lastSeen = joApp.optString("last_location_info");
                        dataChanged = true;
                        JSONObject joSharing = joApp.optJSONObject("sharing");
                        if (joSharing != null) {
                            o.sharedState = joSharing.optString("status");
                            o.isPending = joSharing.optBoolean("is_pending");
                        }

                        TracMoApp.getInstance().dataStore.insertMain(o, timeInSeconds, context);
                        JSONObject joBattery = joApp.optJSONObject("battery");
                        TracMoUtils.logDebug("DataUtil", "joBattery " + joBattery);
                        // Battery capacity and update time arrive as strings and are converted
                        // with Integer.valueOf and Long.valueOf.
                        if (joBattery != null)
                            TracMoApp.getInstance().dataStore.updateBattery
                                    (joApp.getString("device_id"),
                                            Integer.valueOf(joBattery.optString("capacity")),
                                            Long.valueOf(joBattery.optString("update_time")));

                }
                TracMoUtils.logWarning("DataUtil", joApp.toString() + "_parseMain");
            }
        } catch (JSONException e) {
            TracMoUtils.logError("DataUtil", e.toString());
            return false;
        }

        try {
            // The write lock covers clearing and rewriting both Paper keys and the sync-setting
            // updates, and finally releases it even if a step throws.
            TracMoApp.stateLock.writeLock().lock();
            // Both keys are cleared first, so a null mainInfoArr leaves them empty rather than
            // holding the previous listing.
            Paper.book().delete("AllG3MainInfo");
            Paper.book().delete("Paper_AdvSettingInfoNew");

            if(mainInfoArr != null) {
                //写入G3main数据
                Paper.book().write("AllG3MainInfo", mainInfoArr);
                for (int i = 0; i < mainInfoArr.size(); i++) {
                    MainInfo mainInfo = mainInfoArr.get(i);
                    TracMoUtils.logWarning("MainCheck",mainInfo.toString());
                    // Only M1 and the type-4 app name get sync settings: applied from syncConfig
                    // when present, otherwise set up by initSyncNullStrategy.
                    if(mainInfo.getAppName().equals("tracmo") || mainInfo.getAppName().equals("M1")) {
                        if(mainInfo.getSyncConfig() != null) {
                            AdvSettingManager.updateAdvSettingFromMain(context, mainInfo);
                        } else {
                            AdvSettingManager.initSyncNullStrategy(context, mainInfo);
                        }
                    }
                }
                Log.i(TAG,Paper.book().read("Paper_AdvSettingInfoNew", new HashSet<String>()).toString());
            }

        } finally {
            TracMoApp.stateLock.writeLock().unlock();
        }

        // Runs after the lock is released.
        TracMoApp.getInstance().dataStore.deleteStaleObjects(timeInSeconds, context);
        hasTracmoDevices = hasTracmo;
        return true;

    }

    /**
     * True only for codes from -99 to 9 and from 20 to 99: 5 and 25 pass, 15 fails because code /
     * 10 is 1, and 150 fails because code / 100 is 1.
     */
    private static boolean isValidCode(int code) {
        return code / 100 == 0 && code / 10 != 1;
    }

    /**
     * Acts only when the versions compare unequal, and then the later update time wins. Local
     * 1.2.0 at time 200 against server 1.3.0 at time 100 gives cur = 100 and uploads 1.2.0. Equal
     * times do nothing.
     */
    private static void updateFirmware(String id, Firmware firmware, Firmware existing) {
        String newVersion = firmware.getVersion();
        String oldVersion = existing.getVersion();
        int compareResult = new VersionVO(oldVersion).compareTo(new VersionVO(newVersion));
        if (compareResult != 0) {
            long cur = existing.getUpdateTime() - firmware.getUpdateTime();
            if (cur > 0) {
                //local firmware is newer, upload to server
                G3UtilsKt.uploadFirmwareVersion(id, oldVersion, existing.getUpdateTime());
            } else if (cur < 0) {
                //server firmware is newer, save to local
                G3UtilsKt.saveFirmwareVersion(id, newVersion, firmware.getUpdateTime());
            }
        }
    }
}
