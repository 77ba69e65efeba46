/*
 * Keeps a single shared, in-memory list of ReportLog records that serializes under the key
 * "report_log". Callers append with addLog, check isFull, upload, and then drop the sent entries
 * with clear(count).
 */
package com.norterix.tracmo.Object;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Reports {
    private static final String TAG = Reports.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared for the whole process. The public constructor still
     * allows separate instances.
     */
    private static Reports INSTANCE = null;

    /**
     * Gson writes the list under this JSON name rather than "logs".
     */
    @SerializedName(value="report_log")
    private List<ReportLog> logs;

    public Reports() {
        logs = new ArrayList<ReportLog>();
    }

    public static Reports getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Reports();
        }
        return INSTANCE;
    }

    /**
     * Appends without checking isFull, so the list can grow past 100. Each record is also logged
     * as JSON.
     */
    public void addLog(ReportLog log) {
        logs.add(log);
        Gson gson = new Gson();
        TracMoUtils.logInfo(TAG, gson.toJson(log));
        TracMoUtils.logInfo(TAG, "addLog/ size: "+logs.size());
    }

    public void clear() {
        logs.clear();
    }

    public int size() {
        return logs.size();
    }

    /** Drops the first count logs, those an upload sent; logs added since stay. */
    public void clear(int count) {
        // Math.min caps the range, so asking for 10 when 4 are stored removes all 4. Clearing the
        // subList view removes those items from the backing list itself. A negative count throws
        // IndexOutOfBoundsException.
        logs.subList(0, Math.min(count, logs.size())).clear();
    }

    public boolean isFull() {
        // The check is strictly greater than 100, so it first returns true at 101 entries.
        return logs.size()>100;
    }
}
