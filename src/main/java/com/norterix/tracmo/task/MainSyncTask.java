/*
 * Parses the main server response in the background with the activity as context, then calls
 * onMainParsed on the main thread, but only if parsing succeeded and the activity still exists.
 */
package com.norterix.tracmo.task;

import android.os.AsyncTask;

import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.util.DataUtil;
import com.norterix.tracmo.util.TracMoUtils;

import java.lang.ref.WeakReference;

@Deprecated
public class MainSyncTask extends AsyncTask<Object, Void, Boolean> {

    private WeakReference<MainActivity> activityRef;

    private String tag = MainSyncTask.class.getSimpleName();

    public MainSyncTask(MainActivity currentActivity) {
        activityRef = new WeakReference<MainActivity>(currentActivity);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result && activityRef.get() != null) {
            activityRef.get().onMainParsed();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        TracMoUtils.logDebug(tag, "main Cancelled");
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        String response = (String) objects[0];
        // parseMain receives null once the activity has been collected.
        return DataUtil.parseMain(activityRef.get(), response);
    }
}
