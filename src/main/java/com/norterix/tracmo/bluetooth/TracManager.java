/*
 * Keeps a singleton in-memory registry of tracker objects for the Bluetooth code. It holds a list
 * for positional access and two maps: major_minor to object, and Bluetooth address to major_minor,
 * so an address lookup takes two hops. add, remove, removeInService and deleteAll keep the three
 * collections in step, disconnect removed entries, and add and remove also touch the data store.
 * initFromDb clears the registry, queries the store on a worker thread and applies the results on
 * the main looper.
 */
package com.norterix.tracmo.bluetooth;

import android.os.Handler;
import android.util.Log;

import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TracManager {
    private static TracManager instance = new TracManager();
    /**
     * Primary lookup keyed by major_minor; getByBdAddress reaches it through majorMinorByAddress.
     */
    private HashMap<String, TracMo> tracsByMajorMinor = new HashMap<String, TracMo>();
    private HashMap<String, String> majorMinorByAddress = new HashMap<String, String>();
    private ArrayList<TracMo> tracList = new ArrayList<TracMo>();
    /**
     * Main-looper handler through which initFromDb applies database results, so registry changes
     * from the reload happen on the main thread.
     */
    private Handler handler = new Handler(android.os.Looper.getMainLooper());

    public static TracManager getInstance() {
        return instance;
    }

    public int size() {
        return tracList.size();
    }

    public String getMajorMinorByAddress(String address) {
        return majorMinorByAddress.get(address);
    }

    public void logState(String name) {
        StringBuilder major_minor = new StringBuilder();
        for (TracMo tracMo : tracList) {
            major_minor.append(tracMo.getMajor_minor() + " ");
        }
        Log.i("TracService", "TracList: " + major_minor.toString() + " Function Name: " + name);
    }

    /**
     * Removes from the major_minor map first and cleans the list and address map only on a hit. It
     * returns true even when nothing matched.
     */
    public boolean removeInService(String major_minor) {
        TracMoUtils.logInfo("TracManager", "removeInService");
        TracMo tracMo = tracsByMajorMinor.remove(major_minor);
        if (tracMo != null) {
            tracMo.disconnectG3Rx();
            tracList.remove(tracMo);
            majorMinorByAddress.remove(tracMo.getBdAddress());
        } else {
            TracMoUtils.logError("TracManager", "remove fail");
        }
        logState("removeInService");
        return true;
    }

    public TracMo getByMajorMinor(String major_minor) {
        return tracsByMajorMinor.get(major_minor);
    }

    /**
     * Resolves the address to major_minor, then major_minor to the object. If the address is not
     * registered, the second lookup uses a null key.
     */
    public TracMo getByBdAddress(String address) {
        String major_minor = majorMinorByAddress.get(address);
        return tracsByMajorMinor.get(major_minor);
    }

    public TracMo getAt(int position) {
        return tracList.get(position);
    }

    /**
     * The clears happen at once on the caller's thread. The adds and then the callback are posted
     * in that order to the same handler, so the callback runs after every loaded entry is
     * registered. The logState below runs before the worker finishes.
     */
    void initFromDb(final InitCallback callback) {
        TracMoUtils.logInfo("TracManager", "initFromDB");
        tracList.clear();
        tracsByMajorMinor.clear();
        majorMinorByAddress.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<TracMo> list = new ArrayList<>();
                TracMoApp.getInstance().dataStore.queryConnectableTracmos(list);
                TracMoUtils.logDebug("TracManager", Integer.toString(list.size()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (TracMo tracMo : list) {
                            addFromDb(tracMo);
                        }
                    }
                });
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInit();
                        }
                    });
                }
            }
        }).start();
        logState("initFromDB");
    }

    /**
     * Unlike add, does no duplicate-address check and no store write.
     */
    private boolean addFromDb(TracMo tracMo) {
        TracMoUtils.logInfo("TracManager", "addFromDB");
        if (tracMo == null) {
            return false;
        }
        if (tracList.add(tracMo)) {
            tracsByMajorMinor.put(tracMo.getMajor_minor(), tracMo);
            majorMinorByAddress.put(tracMo.getBdAddress(), tracMo.getMajor_minor());
        } else {
            return false;
        }
        logState("loadFromDB");
        return true;
    }

    public boolean add(TracMo tracMo, boolean saveToDatastore, int deviceType) {
        TracMoUtils.logInfo("TracManager", "add");
        if (tracMo == null) {
            logState("add");
            return false;
        }
        // Writes to the store only when asked and when no main info exists for this major_minor. A
        // failed insert aborts before any in-memory change.
        if (saveToDatastore && G3UtilsKt.findMainInfo(tracMo.getMajor_minor()) == null) {
            if (!TracMoApp.getInstance().dataStore.insertTracmo(tracMo, deviceType)) {
                TracMoUtils.logWarning("TracManager", "insert db fail");
                logState("add2");
                return false;
            }
        }

        // Checks by address: none found adds normally; one found rejects the new entry. Two or
        // more found, say two entries for address X, are all removed and disconnected and X's
        // mapping is dropped, then the new one is added.
        ArrayList<TracMo> removeList = new ArrayList<>();
        for (int j = 0; j < tracList.size(); j++) {
            TracMo existing = tracList.get(j);
            if (existing.getBdAddress().equals(tracMo.getBdAddress())) {
                removeList.add(tracList.get(j));
            }
        }
        if (removeList.size() == 1) {
            TracMoUtils.logInfo("TracManager", "request-add is already existed, not add duplicate" + tracMo.getBdAddress());
            logState("add3");
            return false;
        } else if (removeList.size() > 1) {
            TracMoUtils.logInfo("TracManager", "there are duplicate in db, delete all" + tracMo.getBdAddress());
            tracList.removeAll(removeList);
            for (TracMo duplicate : removeList) {
                duplicate.disconnectG3Rx();
                // Removes the map entry only if it still points to this duplicate, so another
                // object registered under the same major_minor is kept.
                if (tracsByMajorMinor.get(duplicate.getMajor_minor()) == duplicate) {
                    tracsByMajorMinor.remove(duplicate.getMajor_minor());
                }
            }
            majorMinorByAddress.remove(tracMo.getBdAddress());
        }


        if (tracList.add(tracMo)) {
            tracsByMajorMinor.put(tracMo.getMajor_minor(), tracMo);
            majorMinorByAddress.put(tracMo.getBdAddress(), tracMo.getMajor_minor());
        } else {
            logState("add4");
            return false;
        }

        logState("add5");
        return true;
    }

    /**
     * Handles only device types 2 and 4. It deletes from the store first and clears memory only if
     * that succeeds. Any other type, or a failed delete, returns false and leaves the registry
     * unchanged.
     */
    public boolean remove(String major_minor, int deviceType) {
        TracMoUtils.logInfo("TracManager", "remove");
        switch (deviceType) {
            case 2: {
                if (TracMoApp.getInstance().dataStore.deleteMain(2, major_minor)) {
                    this.removeInService(major_minor);
                    logState("remove");
                    return true;
                }
            }
            break;
            case 4: {
                if (TracMoApp.getInstance().dataStore.deleteMain(4, major_minor)) {
                    this.removeInService(major_minor);
                    logState("remove2");
                    return true;
                }
            }
            break;
        }
        logState("remove3");
        return false;
    }

    /**
     * Disconnects and forgets every entry in memory only; the data store is not touched.
     */
    public void deleteAll() {
        TracMoUtils.logInfo("TracManager", "Delete all tracMo");
        for (TracMo tracMo : tracList) {
            if (tracMo != null) tracMo.disconnectG3Rx();
        }
        tracsByMajorMinor.clear();
        majorMinorByAddress.clear();
        tracList.clear();
        logState("clearTracmo");
    }

    /**
     * Linear scan of the list for the first matching major_minor, unlike getByMajorMinor, which
     * reads the map.
     */
    public TracMo findByMajorMinor(String majorMinor) {
        TracMo result = null;
        for (TracMo tracMo : tracList) {
            if (tracMo.getMajor_minor().equals(majorMinor)) {
                result = tracMo;
                break;
            }
        }
        return result;
    }

    /**
     * Called on the main looper once initFromDb has applied all loaded entries.
     */
    interface InitCallback {
        void onInit();
    }
}
