/*
 * Builds a MapImageLoader for one indoor map request on a background thread, passing it the weakly
 * held activity, which is null once collected.
 */
package com.norterix.tracmo.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.norterix.tracmo.map.MapImageLoader;
import com.norterix.tracmo.util.TracMoUtils;

import java.lang.ref.WeakReference;

public class IndoorMapTask extends AsyncTask<String, Void, Boolean> {
    private WeakReference<Activity> activityRef;

    private String tag = IndoorMapTask.class.getSimpleName();

    public IndoorMapTask(Activity activity) {
        TracMoUtils.logDebug(tag, "IndoorMapTask");
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Execute must be given at least five strings: id, description, detail, url and request
        // id, in that order; this log line reads all five first.
        TracMoUtils.logDebug(tag, "IndoorMapTask" + strings[0] + strings[1] + strings[2] + strings[3] + strings[4]);
        String id = strings[0];
        String description = strings[1];
        String detail = strings[2];
        String url = strings[3];
        String reqId = strings[4];
        new MapImageLoader(activityRef.get(), id, description, detail, url, reqId);
        // Returns true once the loader is constructed; onPostExecute only calls the base method.
        return true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        TracMoUtils.logDebug(tag, "indoor map Cancelled");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
