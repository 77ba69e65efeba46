package com.norterix.tracmo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** What a screen shows a person, and waiting for the app's asynchronous answers. */
public final class Screen {
    private Screen() {
    }

    /** The shown texts under a view, in tree order: "[text]" for buttons, "[hint: text]" for fields. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.add("[" + (field.getHint() == null ? "" : field.getHint() + ": ") + field.getText() + "]");
        } else if (view instanceof Button) {
            if (!TextUtils.isEmpty(((Button) view).getText())) out.add("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The dialog shown last, when it is still showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog shown last ("" when none is showing). */
    public static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : String.join(" ", texts(dialog.getWindow().getDecorView()));
    }

    /** The screen as printed by the start command: its name, each shown text, and a showing dialog. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getClass().getSimpleName()).append('\n');
        for (String text : texts(activity)) sb.append("   ").append(text.replace('\n', ' ')).append('\n');
        String dialog = dialogText();
        if (!dialog.isEmpty()) sb.append("   dialog: ").append(dialog.replace('\n', ' ')).append('\n');
        return sb.toString();
    }

    /** Runs the main looper until the value is there (the cloud answers on the main thread), at most 5 s. */
    public static <T> T waitFor(Supplier<T> value) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Clicks the shown view under root whose text is the given one; false when there is none. */
    public static boolean click(View root, String text) {
        if (!root.isShown()) return false;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Clicks the button of the showing dialog that has the given text. */
    public static boolean clickInDialog(String text) {
        Dialog dialog = dialog();
        return dialog != null && click(dialog.getWindow().getDecorView(), text);
    }

    /** Runs the main looper for a short while, so that quick answers arrive. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the screen starts, waiting for it (null when none is started in 5 s). */
    public static Intent nextStarted(Activity activity) {
        Intent intent = waitFor(() -> shadowOf(activity).peekNextStartedActivity());
        return intent == null ? null : shadowOf(activity).getNextStartedActivity();
    }
}
