/*
 * Shows a "tracker is ringing" dialog over the lock screen. Stop sends STOP_COMMAND to the tracker
 * and shows a progress dialog, but does not close anything by itself. The activity closes only
 * when EventBus delivers a Packet from the same tracker that is either the stop code or a
 * disconnect.
 */
package com.norterix.tracmo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class DialogTrackerRingActivity extends Activity {

    private String TAG = DialogTrackerRingActivity.class.getSimpleName();
    private MessageDialog dialog;
    private String deviceId;
    private WaitingDialog loadingDialog;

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
        EventBus.getDefault().register(this);
        TracMoUtils.logInfo(TAG, "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // The tracker id is in major/minor form and is matched against incoming packets in
        // onEventMainThread.
        deviceId = getIntent().getStringExtra("extra_id");
        if (deviceId == null) finish();

        dialog = new MessageDialog(this);
        dialog.setTitle(String.format(getString(R.string.ring), getString(R.string.app_name)));
        dialog.setMessage(R.string.confirm_stop);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.stop, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dlg) {
                // stop find
                TracMo tracMo = TracManager.getInstance().getByMajorMinor(deviceId);
                if (tracMo != null) {
                    TracService.getInstance().writeCommand(tracMo, AudioConstants.STOP_COMMAND);

                    // loading dialog for cancel
                    UiUtils.showProgress(loadingDialog, DialogTrackerRingActivity.this);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread, so it can dismiss the dialog directly. The packet's
     * name is an address, which is mapped to a major/minor id so packets from other trackers are
     * ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Packet p) {
        if (deviceId.equals(TracManager.getInstance().getMajorMinorByAddress(p.name))) {
            // A 5-byte packet closes the screen only if it equals PLAYING_STOP_CODE; other 5-byte
            // packets are ignored. A 2-byte packet is treated as a disconnect.
            if (p.size == 5) {
                if (Arrays.equals(AudioConstants.PLAYING_STOP_CODE, p.data)) {
                    TracMoUtils.logInfo(TAG, "CALLBACK_PLAYING_STOP");
                    TracMoUtils.logDebug(TAG, "BtEvent " + TracMoUtils.bytesToHex(p.data));
                    // when stop then close the window
                    dialog.dismiss();
                    EventBus.getDefault().unregister(this);
                    finish();
                }
            } else if (p.size == 2) {
                // when disconnected then close the window
                TracMoUtils.logInfo(TAG, "EVENT_TRACMO_DISCONNECT");
                dialog.dismiss();
                EventBus.getDefault().unregister(this);
                finish();
            }
        }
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

}
