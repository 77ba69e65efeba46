/*
 * Option sheet for the two built-in scenes, which turn every tracker on or off. showMenu passes
 * the tapped position to selectOption, which records whether the scene is on or off; choosing
 * "apply" then starts a background thread. That thread sends each tracker a fixed command
 * sequence, pausing between writes for some trackers. It then updates the stored alert values of
 * every tracker and custom device and opens MainActivity.
 */
package com.norterix.tracmo.ui.scene;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.util.TracMoUtils;

/**
 * Options for the built-in scenes that turn all devices off or on, built with ActionSheetDialog, see SceneMenu
 */
public class SceneAllMenu extends SceneMenu {

    private String logTag = SceneAllMenu.class.getSimpleName();

    /**
     * Set by selectOption from the tapped list position: true for position 1, false for position 0
     * or any other value.
     */
    private boolean allOn;
    

    public SceneAllMenu(AppCompatActivity context) {
        super(context);

    }

    /**
     * For each tracker held by TracManager, writes the on or off command sequence, ends it with a
     * finish command, then stores the scene's alert value with a repeat count of 0. Afterwards,
     * custom devices only get their stored value changed.
     */
    private void setAllTracMos(boolean on) {
        TracMoUtils.logDebug(logTag, getTracMos().size() + "turnAllTracMo" + on);
        for (int i = 0; i < TracManager.getInstance().size(); i++) {
            TracMo tracMo = TracManager.getInstance().getAt(i);
            String trackerId = tracMo.getMajor_minor();
            int editAlertValue = 0;
            if (on) {

                TracService.getInstance().writeCommand(tracMo, AudioConstants.SCENE_ON_COMMAND);
                // The 2-second pause after a write applies only to trackers whose status is 1;
                // other trackers get their writes back to back. This runs on the thread started in
                // onOptionSelected, so sleeping does not block the UI.
                if(tracMo.getStatus() == 1){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        // An interrupt is only logged; the sequence carries on with the next
                        // write.
                        e.printStackTrace();
                    }
                }

                TracService.getInstance().writeCommand(tracMo, AudioConstants.sceneOnSetupCommand());
                if(tracMo.getStatus() == 1){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }

                TracService.getInstance().writeCommand(tracMo, AudioConstants.buildCommand(new byte[]{0x08}));
                if(tracMo.getStatus() == 1){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }

                //alert value for db
                editAlertValue = 8111111;
                ReportManager.reportScene("");
                TracMoUtils.logDebug(logTag, tracMo + "_editAlert: 8111111");

            } else {
                TracService.getInstance().writeCommand(tracMo, AudioConstants.SCENE_OFF_COMMAND);
                if(tracMo.getStatus() == 1){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }

                TracService.getInstance().writeCommand(tracMo, AudioConstants.buildCommand(new byte[]{0x08}));

                if(tracMo.getStatus() == 1){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
                ReportManager.reportScene("off");
                TracMoUtils.logDebug(logTag, tracMo + "_editAlert: 0");

            }

            // Every tracker gets a finish command last, without a pause after it:
            // sceneOnFinishCommand(0) for on, SCENE_OFF_FINISH_COMMAND for off.
            byte[] command;
            if (on) {
                command = AudioConstants.sceneOnFinishCommand(0);
            } else {
                command = AudioConstants.SCENE_OFF_FINISH_COMMAND;
            }
            TracService.getInstance().writeCommand(tracMo, command);
            updateAlerts(trackerId, editAlertValue, 0);

        }
        // Custom devices are sent no commands; only their stored alert value changes, to 1010 for
        // on and 0 for off, keyed by the entry's type field.
        for (int i = 0; i < getCustomDevices().size(); i++) {
            String trackerId = getCustomDevices().get(i).type;
            ConfigEntry customDevice = getCustomDevices().get(i);

            int editAlertValue = 0;
            if (on) {
                editAlertValue = 1010;
                TracMoUtils.logDebug(logTag, customDevice + "_editAlert: 1010");

            }
            updateAlerts(trackerId, editAlertValue, 0);


        }


    }

    @Override
    public void onOptionSelected(int which) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("", Context.MODE_PRIVATE);
        switch (which) {
            case 0://apply
            {
                TracMoUtils.logDebug(logTag, "BSDialog apply " + allOn);
                // Records that a built-in scene was the last one applied.
                sharedPreferences.edit().putString("com/norterix/tracmo/ui/scene", "SCENE_ALL_ON").apply();


                // The commands wait between writes to connected trackers, so they run off the main
                // thread.
                new Thread(() -> setAllTracMos(allOn)).start();


                // MainActivity opens at once, without waiting for the thread. Each status-1
                // tracker adds three 2-second pauses when turning on (after the on, setup and 0x08
                // writes, 6 s) or two when turning off (4 s), so with three such trackers the on
                // sequence runs about 18 s in the background.
                Intent backHome = new Intent(activity, MainActivity.class);
                backHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(backHome);
                dismissSheet();
            }


            break;


        }
    }

    @Override
    public void selectOption(int pos) {
        if (pos == 1) {
            allOn = true;
        } else {
            allOn = false;
        }
    }



    @Override
    public String[] getOptions() {
        // There is only one option, so onOptionSelected handles only which == 0.
        String[] options = new String[1];
        options[0] = activity.getString(R.string.scene_drawer_apply);
        return options;
    }
}
