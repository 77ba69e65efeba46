/*
 * Waits thirty seconds on a background thread and then, on the main thread, posts a
 * PlaceholderModel event on the default EventBus so subscribers can react when the delay ends.
 */
package com.norterix.tracmo.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norterix.tracmo.event.PlaceholderModel;
import com.norterix.tracmo.util.TracMoUtils;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

public class DelayedTask extends AsyncTask<Object, Void, Boolean> {

    private String tag = DelayedTask.class.getSimpleName();

    public DelayedTask(Context context) {
        WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        TracMoUtils.logDebug(tag, result + "");
        if (result) {
            EventBus.getDefault().post(new PlaceholderModel());
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        TracMoUtils.logDebug(tag, "Counter task Cancelled");
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        try {
            // An interrupt, as from cancel(true), ends the sleep early but the method carries on;
            // AsyncTask then calls onCancelled instead of onPostExecute, so no event is posted.
            Thread.sleep(30000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The first argument must be a Long; it is only logged beside the current time.
        long result = (Long) objects[0];
        TracMoUtils.logDebug(tag, System.currentTimeMillis() + "_NOW; PASS_" + result);
        return true;
    }

}
