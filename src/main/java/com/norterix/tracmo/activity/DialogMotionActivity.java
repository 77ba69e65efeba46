/*
 * Alerts the user that a tracker reported motion, with a non-cancelable dialog shown over the lock
 * screen. The Stop button, any dismissal and a 30-second timer all finish the activity. Stopping
 * the alarm happens in onStop, so the phone's audio, the tracker's sound and the vibration all
 * stop whenever the screen leaves the foreground.
 */
package com.norterix.tracmo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DialogMotionActivity extends Activity {

    private String TAG = DialogMotionActivity.class.getSimpleName();
    private MessageDialog dialog;
    private Timer timer;
    private String trackerId;

    /**
     * Silences the alarm in three places: phone audio through TracService, the tracker through
     * STOP_COMMAND, and the vibrator if one exists.
     */
    private void stopRing() {
        Log.i(TAG, "stop ring");
        TracService.getInstance().stopAudio();

        // Looks up the tracker by its major/minor id. If no tracker matches, no command is written
        // and only the phone side is stopped.
        TracMo m = TracManager.getInstance().getByMajorMinor(trackerId);
        if (m != null) {
            TracService.getInstance().writeCommand(m, AudioConstants.STOP_COMMAND);
        }

        if (TracService.getInstance().getVibrator() != null) {
            Log.i(TAG, "Stop vibrator.");
            TracService.getInstance().getVibrator().cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TracMoUtils.logInfo(TAG, "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        trackerId = getIntent().getStringExtra("extra_id");
        if (trackerId == null) {
            TracMoUtils.logInfo(TAG, "mm == null");
            finish();
        }

        dialog = new MessageDialog(this);
        dialog.setTitle(R.string.do_not_move);
        dialog.setMessage(R.string.confirm_stop);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.stop, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dlg) {
                dlg.dismiss();
                finish();
            }
        });
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        // Auto-closes after 30000 ms, that is 30 s. The task runs on the Timer thread, and
        // finishing triggers onStop, which stops the ring.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 30000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        TracMoUtils.logDebug(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stopping here, not in onDestroy, means pressing home or locking the screen also silences the
     * alarm. The timer is cancelled so it cannot finish the activity later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        TracMoUtils.logDebug(TAG, "onStop");
        stopRing();
        dialog.dismiss();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

}
