package com.norterix.tracmo.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.norterix.tracmo.Waits;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.SelectModeActivity;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.G3UtilsKt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.devices.StandInBle;
import standin.devices.StandInTracker;

/** Steps the pairing tests share: waiting for the cloud, the stand-in radio and the screens' animations. */
final class Steps {
    private static final AtomicInteger counter = new AtomicInteger();

    private Steps() {
    }

    /** A tracker near the phone that the account already holds in standard mode (3, assign 01, a Cubitag's colour code), the main screen synced with it. */
    static StandInTracker heldTracker(String email, String id) {
        StandInTracker tag = StandInBle.install().addTracker(id);
        JsonObject held = new JsonObject();
        held.addProperty("device_id", id);
        held.addProperty("app_name", "tracmo");
        held.addProperty("name", "Bag");
        held.addProperty("mac_address", tag.getMacAddress());
        held.addProperty("device_mode", 3);
        held.addProperty("assign_parm", 1);
        held.addProperty("color_code", "g3");
        StandInCloud.get().devices().addDevice(email, held);
        mainScreen();
        until("the tracker is synced", () -> G3UtilsKt.findMainInfo(id) != null);
        return tag;
    }

    /** The mode screen opened for the tracker, with that row picked and OK tapped. */
    static SelectModeActivity pickMode(String id, int modeRow) {
        Intent open = new Intent(TracMoApp.getInstance(), SelectModeActivity.class)
                .putExtra("IntentProductName", "Cubitag").putExtra("G3MajorMinorId", id);
        SelectModeActivity select = show(SelectModeActivity.class, open);
        row(select.findViewById(R.id.rvSelectContent), modeRow).itemView.findViewById(R.id.clSelectionArea).performClick();
        select.findViewById(R.id.btnOK).performClick();
        return select;
    }

    /** A fresh address for each account (the stand-in cloud lives for the whole test run). */
    static String email(String who) {
        return who + counter.incrementAndGet() + "-" + System.nanoTime() + "@pairing.test";
    }

    /**
     * Runs the radio and the main looper, 50 ms of the looper's clock a round (the screens'
     * animations move on), until the condition holds; fails after 30 s.
     */
    static void until(String what, BooleanSupplier condition) {
        Waits.radioUntil(what, 30, condition);
    }

    /** The main screen with the background service, as the launcher leaves them after sign-in. */
    static MainActivity mainScreen() {
        Robolectric.buildService(TracService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The grid position of a shortcut button (0 = add a device). */
    static int buttonPosition(int btnCode) {
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject o = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (o.type == 0 && o.btnCode == btnCode) return i;
        }
        return -1;
    }

    /** The screen that the activity started last, created with the intent it was sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    /**
     * The screen created with the intent and shown. Animations are on (as on a phone), frames come
     * as the looper's clock moves (not at once), and the window manager's "app visible" call, which
     * Robolectric does not make, is made here, so the screen's animations play as on a phone
     * (with LoopingValueAnimator, endless ones too).
     */
    static <T extends Activity> T show(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until the activity starts another screen, and returns its intent. */
    static Intent started(Activity from) {
        until(from.getClass().getSimpleName() + " starts a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps a row of a RecyclerView (laid out first). */
    static void tapRow(RecyclerView list, int position) {
        row(list, position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of a RecyclerView, laid out. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    /** The dialog showing now, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the MessageDialog showing now ("" when none). */
    static String dialogMessage() {
        Dialog dialog = dialog();
        if (dialog == null || dialog.findViewById(R.id.tvContent) == null) return "";
        return ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString();
    }

    /** Taps the positive button of the MessageDialog showing now. */
    static void confirmDialog() {
        Dialog dialog = dialog();
        assertNotNull("no dialog", dialog);
        dialog.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
