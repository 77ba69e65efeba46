/*
 * Shows a full-screen "find phone" prompt that also appears over the lock screen and turns the
 * screen on. A non-cancelable dialog closes the activity through its dismiss listener, and a
 * 30-second timer also finishes it. However the screen closes, onDestroy stops the phone's audio
 * through TracService, cancels the timer and unregisters from EventBus.
 */
package com.norterix.tracmo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.event.Provider;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.util.TracMoUtils;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class DialogFindPhoneActivity extends Activity {

    private String TAG = DialogFindPhoneActivity.class.getSimpleName();
    private Timer timer;
    private MessageDialog dialog;
    private String deviceId;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleBaseActivity.localizedContext(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering happens before the id check, so the missing-id branch below has to
        // unregister itself.
        EventBus.getDefault().register(this);
        TracMoUtils.logInfo(TAG, "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        deviceId = getIntent().getStringExtra("extra_id");
        if (deviceId == null) {
            EventBus.getDefault().unregister(this);
            finish();
        }

        dialog = new MessageDialog(this);
        dialog.setTitle(R.string.find_phone);
        dialog.setMessage(R.string.confirm_stop);
        // Back and outside taps cannot close the dialog. Only Stop, the timer or activity teardown
        // ends it.
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.stop, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dlg) {
                TracMoUtils.logWarning(TAG, "onClick");
                dlg.dismiss();
            }
        });
        dialog.show();

        // Any dismissal, including the one from the Stop button, finishes the activity, and that
        // leads to onDestroy stopping the audio.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TracMoUtils.logWarning(TAG, "onDismiss");
                finish();
            }
        });

        timer = new Timer();
        // Fires once after 30000 ms, that is 30 s, on the Timer's own thread and calls finish().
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
        TracMoUtils.logVerbose(TAG, "onDestroy");
        // Cancelling the timer keeps the pending task from calling finish() again after teardown.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        TracService.getInstance().stopAudio();
        dialog.dismiss();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onEventMainThread(Provider p) {
        // Nothing posts Provider; the method only lets EventBus.register() accept this class.
    }
}
