package com.norterix.tracmo.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.norterix.tracmo.R;
import com.norterix.tracmo.util.TracMoUtils;

public class UiUtils {
    private static final String TAG = "m";

    /**
     * show a alert box with title and message, contains only 1 button: ok
     *
     * @param context context of the activity
     * @param title   title of message
     * @param message the message content
     */
    public static void showMessage(Context context, String title, String message) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message)
                .setPositiveButton(R.string.ok,
                        new MessageDialog.PositiveClickListener() {

                            @Override
                            public void onPositiveClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * show a message dialog with only 1 button: ok
     *
     * @param context   context of the activity
     * @param titleRes  res id of message title, if 0 no title is set
     * @param messageId res id of content
     */
    public static void showMessage(Context context, int titleRes, int messageId) {
        final MessageDialog dialog = new MessageDialog(context);
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        dialog.setMessage(messageId)
                .setPositiveButton(R.string.ok,
                        new MessageDialog.PositiveClickListener() {

                            @Override
                            public void onPositiveClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Returns the dialog to reuse, and callers must keep the returned instance because a new one
     * is created when null is passed in. The dialog is only shown for an Activity that is not
     * finishing; any other context gets a dialog that is never shown.
     */
    public static WaitingDialog showProgress(WaitingDialog progressDialog, Context context) {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    // A reused dialog is forced non-cancelable to match a newly created one.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        } else {
            progressDialog = new WaitingDialog(context, R.style.ProgressDialogTheme, false);
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        }
        return progressDialog;
    }

    /**
     * Dismiss the progress dialog.
     *
     * @param progressDialog progress dialog
     * @param context        context
     */
    public static void dismissProgress(WaitingDialog progressDialog, Context context) {
        // Once the Activity is destroyed nothing is dismissed and the dialog is left as is.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            TracMoUtils.logInfo(TAG, "dismiss dialog");
            progressDialog.dismiss();
        }
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // The output keeps the source size, and pixels outside the circle stay transparent. E.g. a
        // 100x60 source gives a circle of radius 30 centered at (50, 30).
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int minLength;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            minLength = bitmap.getHeight();
        } else {
            minLength = bitmap.getWidth();
        }

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, minLength / 2, paint);

        // SRC_IN keeps bitmap pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * find ancestor view matched given {@code id} View
     *
     * @param view view
     * @param id   viewId of ancestor view compared
     * @return find out ancestor view, null mean not find out
     */
    public static ViewParent findAncestorById(final View view, final int id) {
        // The view itself is checked first, so the match may be the starting view. A matching view
        // must implement ViewParent, or the cast fails.
        if (view.getId() == id) {
            return (ViewParent) view;
        }

        // Recursion depth equals the number of ancestors walked.
        final View parentView = view.getParent() instanceof View ? (View) view.getParent() : null;

        if (parentView == null) {
            return null;
        } else {
            return findAncestorById(parentView, id);
        }
    }
}
