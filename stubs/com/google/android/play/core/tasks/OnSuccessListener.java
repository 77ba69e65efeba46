/* Stand-in for Play Core (an app-store service, not served here): a task's success callback. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
