package com.norterix.tracmo.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.norterix.tracmo.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Waiting for the cloud's answers on the main looper, and the app's MessageDialog as a person sees it. */
final class Ui {
    private static final AtomicInteger counter = new AtomicInteger();

    private Ui() {
    }

    /** A fresh address for each account (the stand-in lives for the whole test run). */
    static String email(String who) {
        return who + counter.incrementAndGet() + "-" + System.nanoTime() + "@account.test";
    }

    static void until(String what, BooleanSupplier condition) {
        Waits.until(what, 30, condition);
    }

    /** The dialog shown last, if it still shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Title and message of the MessageDialog showing now ("" when none). */
    static String dialogText() {
        Dialog dialog = dialog();
        if (dialog == null || dialog.findViewById(R.id.tvContent) == null) return "";
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText() + " | "
                + ((TextView) dialog.findViewById(R.id.tvContent)).getText();
    }

    /** Waits for a MessageDialog whose text holds the expected part, and answers it with its positive button. */
    static void answerDialog(String expected) {
        until("a dialog saying " + expected, () -> dialogText().contains(expected));
        Dialog dialog = dialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
