/*
 * Shows one lazily created, non-cancelable message dialog whose OK button dismisses it and then
 * calls the subclass's onOk.
 */
package com.norterix.tracmo.ui;

import android.content.Context;

import com.norterix.tracmo.R;

public abstract class AlertPresenter {

    private MessageDialog dialog;

    public abstract void onOk();

    public void showMessage(Context context, String message) {
        // Created on the first call only; later calls reuse it and ignore the context passed then.
        if (dialog == null) {
            dialog = new MessageDialog(context);
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {

            @Override
            public void onPositiveClick(MessageDialog dialog) {
                dialog.dismiss();
                onOk();
            }
        });
        dialog.show();
    }

    /**
     * Does nothing if showMessage was never called.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
