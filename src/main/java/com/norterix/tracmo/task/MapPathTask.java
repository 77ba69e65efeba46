/*
 * Parses a path-detail response through the activity's own parseDetail off the main thread and, on
 * success, has the activity set up its views with assignView on the main thread. The activity is
 * held weakly; when it is gone parsing is skipped and false is returned.
 */
package com.norterix.tracmo.task;

import android.os.AsyncTask;

import com.norterix.tracmo.activity.MapPathActivity;
import com.norterix.tracmo.util.TracMoUtils;

import java.lang.ref.WeakReference;

public class MapPathTask extends AsyncTask<Object, Void, Boolean> {

    private WeakReference<MapPathActivity> activityRef;

    private String tag = MapPathTask.class.getSimpleName();

    public MapPathTask(MapPathActivity currentActivity) {
        activityRef = new WeakReference<MapPathActivity>(currentActivity);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result && activityRef.get() != null) {
            TracMoUtils.logWarning(tag, "syncDetail: " + result);
            activityRef.get().assignView();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        TracMoUtils.logDebug(tag, "map path Cancelled");
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        // The response must be passed as a String in the first argument.
        String response = (String) objects[0];
        if (activityRef == null) {
            return false;
        }
        if (activityRef.get() == null) {
            return false;
        }
        return activityRef.get().parseDetail(response);
    }
}
