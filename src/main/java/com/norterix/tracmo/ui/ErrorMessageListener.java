/*
 * Routes the outcome of a request made through an M1Presenter. On success the message text goes to
 * the presenter's parseM1List. On failure it is shown in a non-cancelable MessageDialog with a
 * single OK button.
 */
package com.norterix.tracmo.ui;

import android.view.View;

import com.norterix.tracmo.R;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.util.TracMoUtils;

class ErrorMessageListener implements ResultCallback {
    final M1Presenter host;

    ErrorMessageListener(M1Presenter host) {
        this.host = host;
    }

    @Override
    public void onResult(Boolean result, String message) {
        // The message is logged in both branches, so a failure text is recorded as well as shown.
        TracMoUtils.logDebug(host.tag, message);
        if (result) {
            this.host.parseM1List(message);
        } else {
            final MessageDialog dialog = new MessageDialog(host.contextRef.get());
            dialog.setMessage(message);
            // With cancel disabled, only the OK button closes the dialog, and its dismiss also
            // stops alert audio.
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.ok,
                            new MessageDialog.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
        // The presenter's progress view is hidden after either branch, so the spinner ends whether
        // the request succeeded or failed.
        if (host.progressView.getVisibility() == View.VISIBLE) {
            host.progressView.setVisibility(View.GONE);
        }
    }
}
