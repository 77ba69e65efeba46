/*
 * Parses a server response string in the background with DataUtil.parseMain and, when parsing
 * succeeds, posts a Token event and asks an attached M1Presenter to refresh with "0". The context
 * is held weakly, so parseMain receives null if it has been collected.
 */
package com.norterix.tracmo.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norterix.tracmo.event.Token;
import com.norterix.tracmo.ui.M1Presenter;
import com.norterix.tracmo.util.DataUtil;
import com.norterix.tracmo.util.TracMoUtils;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

public class FcmTask extends AsyncTask<Object, Void, Boolean> {

    private WeakReference<Context> contextRef;

    private String tag = FcmTask.class.getSimpleName();
    /**
     * With no presenter set, success only posts the event.
     */
    private M1Presenter callback = null;

    public FcmTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            EventBus.getDefault().post(new Token());
            if (callback != null) {
                callback.refresh("0");
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        TracMoUtils.logDebug(tag, "FCM Cancelled");
    }

    @Override
    protected Boolean doInBackground(Object... objects) {

        // The response must be passed as a String in the first argument.
        String response = (String) objects[0];

        return DataUtil.parseMain(contextRef.get(), response);
    }
}
