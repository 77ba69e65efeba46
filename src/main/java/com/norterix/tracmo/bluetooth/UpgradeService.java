/*
 * Pushes a firmware image to a tracker over the tracker's existing BLE connection, driven by
 * EventBus events. onStartCommand finds the tracker, locates the upgrade service and its control
 * and block characteristics, loads the image from the app assets and opens the progress screen.
 * Nothing is sent until event 7 arrives. startProgramming then writes the image header and, three
 * seconds later, a background thread starts writing one 16-byte block every 15 ms. The device can
 * move the next block with event 9, and events 8, 10 and 2 end the run through stopSelf, whose
 * onDestroy stops the writer and posts the release event.
 */
package com.norterix.tracmo.bluetooth;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;

import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.ui.notification.NotificationHelper;
import com.norterix.tracmo.util.TracMoUtils;

import com.polidea.rxandroidble2.RxBleConnection;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpgradeService extends Service {

    private static final String logTag = UpgradeService.class.getSimpleName();

    /**
     * Address of the tracker being upgraded, set once the tracker is found and cleared in
     * onDestroy; being static, it can be read without a reference to the service.
     */
    public static String currentAddress;

    private NotificationHelper notifier;
    private TracMo tracMo;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic blockCharacteristic;
    /**
     * Holds the image read from assets; its length also bounds the offsets sendNextBlock may copy
     * from.
     */
    private final byte[] firmwareBuffer = new byte[0x40000];
    private FirmwareImage firmwareImage;
    private Timer timer = null;
    private BlockState blockState = new BlockState();

    /**
     * Written on the main thread and read in the WriteTask loop condition on another thread, so
     * clearing it ends that loop.
     */
    private volatile boolean programming = false;
    /**
     * Counts event 5 from any tracker, because it is incremented before the address filter in
     * onEventMainThread.
     */
    private int eventCount = 0;

    /**
     * Requires firmwareImage, because BlockState.reset reads its block count. The header goes out
     * first, then the flag and counters are set, and the write thread only begins after the 3000
     * ms delay.
     */
    private void startProgramming() {
        TracMoUtils.logWarning(logTag, "startProgramming");
        controlCharacteristic.setValue(firmwareImage.buildHeader());
        controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        write(controlCharacteristic, controlCharacteristic.getValue());

        programming = true;
        blockState.reset();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Thread writeThread = new Thread(new WriteTask());
                writeThread.start();
            }
        };

        // The Timer is kept so that stopProgramming can cancel it if the run ends before the
        // thread is launched.
        timer = new Timer();
        timer.schedule(timerTask, 3000);
    }

    /**
     * Safe to call when no run started, since tracMo and timer are null-checked. Clearing
     * programming ends the WriteTask loop after its current sleep, and cancel drops the timer task
     * if it has not fired yet.
     */
    private void stopProgramming() {
        // event 11 releases the link to the device
        if(tracMo != null) {
            EventBus.getDefault().post(new Packet(tracMo.getBdAddress(), 11));
        }

        TracMoUtils.logWarning(logTag, "stopProgramming");
        programming = false;

        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        // With the image dropped, a new run needs loadFirmware again before startProgramming.
        firmwareImage = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        TracMoUtils.logInfo(logTag, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new NotificationHelper();

        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering first keeps further events from reaching the service while it tears down.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        stopProgramming();

        currentAddress = null;

        super.onDestroy();

        TracMoUtils.logError(logTag, "onDestroy");
    }

    /**
     * Events carry a device address in name and an event code in size. A null name marks events
     * not tied to a device, and of those only 101 is acted on.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Packet packet) {

        if(packet.name == null) {
            // Bluetooth switched off
            if(packet.size == 101) {
                TracMoUtils.logDebug(logTag, "bt off");
                stopSelf();
            }

            return;
        }

        TracMoUtils.logWarning(logTag, packet.size + "_event");

        // give up once event 5 has arrived more than ten times
        if (packet.size == 5) {
            ++eventCount;
        }

        // Checked on every device event, not only event 5, so once the count reaches 11 each later
        // event calls stopSelf.
        if (eventCount > 10) {
            stopSelf();
        }

        // Once a tracker is set, events for other trackers are ignored; before onStartCommand sets
        // one, every device event passes.
        if (tracMo != null && !tracMo.getBdAddress().equals(packet.name)) return;

        switch (packet.size) {
            case 6:
                TracMoUtils.logWarning(logTag, "EVENT_TRACMO_CHECK_SR1_OK");
                break;

            case 9:
                // device asks to continue from the given block
                if(packet.data != null) {
                    // Two little-endian bytes give the block: bytes 0x2C 0x01 give 300, so the
                    // next write starts at offset 4800. A value equal to blockCount is accepted
                    // but sends nothing more, because sendNextBlock requires an index below it.
                    int block = TracMoUtils.bytesToShortLE(packet.data);

                    TracMoUtils.logVerbose(logTag, "resyncBlock: " + Integer.toString(block));

                    if(block < 0 || block > blockState.blockCount) {
                        break;
                    }

                    // Uses the same lock as sendNextBlock, so index and offset change together
                    // between block writes.
                    synchronized (this) {
                        blockState.blockIndex = block;
                        blockState.offset = block * 16;
                    }
                }

                break;

            case 7:
                // A repeated event 7 during a run is ignored, so the header is not resent and the
                // counters are not reset.
                if(programming) return;
                startProgramming();
                break;

            case 8:
                // programming result, a single zero byte means success
                String fn;
                fn = TracMoApp.getInstance().dataStore.getTrackerName(this.tracMo.getMajor_minor());

                // On success, the new version string is stored for this tracker, an alert is shown
                // whose id comes from a running session counter, and event 11 is posted. On
                // failure, the disconnect command and the failure notification are sent. Both
                // paths end in stopSelf.
                if(Arrays.equals(packet.data, new byte[]{ 0x00 })) {
                    TracMoApp.getInstance().dataStore.updateFirmware(
                            this.tracMo.getMajor_minor(), "3.06.35.0214", System.currentTimeMillis());


                    notifier.showAlertNotification(this, getString(R.string.caution_t_fw_succeeded),
                            getString(R.string.caution_c_fw_succeeded,fn),
                            TracMoApp.sessionCount++, true, null);

                    EventBus.getDefault().post(new Packet(this.tracMo.getBdAddress(), 11));
                }
                else
                {
                    TracService.getInstance().writeCommand(this.tracMo, AudioConstants.DISCONNECT_CMD);
                    // Uses id 10002, the same id cancelled at the start of onStartCommand, so a
                    // new attempt clears this notice.
                    notifier.showTaggedNotification(this, getString(R.string.caution_t_fw_failed), String.format(getString(R.string.caution_c_fw_failed),fn), 10002, this.tracMo.getMajor_minor());
                }
                stopSelf();
                break;
            case 10:
                fn = TracMoApp.getInstance().dataStore.getTrackerName(this.tracMo.getMajor_minor());

                TracService.getInstance().writeCommand(this.tracMo, AudioConstants.DISCONNECT_CMD);
                notifier.showTaggedNotification(this, getString(R.string.caution_t_fw_failed), String.format(getString(R.string.caution_c_fw_failed),fn), 10002, this.tracMo.getMajor_minor());
                stopSelf();
                break;

            case 2:
                TracMoUtils.logVerbose(logTag, "disconnect stop");

                fn = TracMoApp.getInstance().dataStore.getTrackerName(this.tracMo.getMajor_minor());
                notifier.showTaggedNotification(this, getString(R.string.caution_t_fw_failed),  String.format(getString(R.string.caution_c_fw_failed),fn), 10002, this.tracMo.getMajor_minor());
                stopSelf();
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TracMoUtils.logError(logTag, "onStartCommand");

        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(10002);

        if(intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String id = intent.getStringExtra("extra_id");

        tracMo = TracManager.getInstance().getByMajorMinor(id);
        if(tracMo == null || tracMo.getConnObservable() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        currentAddress = tracMo.getBdAddress();

        BluetoothGattService service;
        try {
            // the tracker's connection (TracMoRx) is shared: its services, then writes, go through it
            service = tracMo.getConnObservable().firstOrError()
                    .flatMap(RxBleConnection::discoverServices)
                    .flatMap(services -> services.getService(AudioConstants.OAD_SERVICE)).blockingGet();
        } catch (Exception e) {
            service = null;
        }
        if(service == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        // The upgrade service must expose exactly four characteristics; only the first two are
        // used, as control and block.
        if(characteristics.size() != 4) {
            stopSelf();
            return START_NOT_STICKY;
        }

        controlCharacteristic = characteristics.get(0);
        blockCharacteristic = characteristics.get(1);

        if(controlCharacteristic == null || blockCharacteristic == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        TracMoUtils.logWarning(logTag, "Ready!");


        // The image is loaded synchronously before the disable command is written, so it is in
        // place before event 7 can start programming.
        loadFirmware();
        TracGattCallback gattCallback = new TracGattCallback(null);
        byte[] cmd = gattCallback.buildSr1FromAddress(AudioConstants.DISABLE_ALL_PERIOD_EVENT,null,tracMo.getMajor_minor());
        TracService.getInstance().writeCommand(tracMo, cmd);


        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; key_oad carries the
        // tracker address.
        Intent progressIntent = new Intent(this, MainActivity.class);
        progressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent.putExtra("key_oad", tracMo.getBdAddress());
        startActivity(progressIntent);

        return START_NOT_STICKY;
    }

    /**
     * Reads the device's stack number from characters 2 and 3 of its stored firmware string and
     * compares it with 6. A stored "3.05.x" gives 5, so the full-stack image is chosen;
     * "3.06.35.0214" gives 6, so the app image is chosen. On an IOException, firmwareImage is left
     * unchanged.
     */
    private void loadFirmware()
    {
        int fwLen = 0;
        String current_version = TracMoApp.getInstance().dataStore.getTrackerColumn(2, tracMo.getMajor_minor(), "firmware");
        int version = Integer.valueOf("06");
        int current_stack = Integer.valueOf(current_version.substring(2, 4));
        String suffix = "tracmo";

        try {
            if(BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) suffix = TracMoApp.flavorSuffix;

            String filename = "firmware/g3_std_app_oad_3.6.35.0214."+suffix+".bin";

            // an older stack on the device needs the full-stack image
            if(version - current_stack > 0) {
                TracMoUtils.logDebug(logTag, "full stack");

                filename = "firmware/g3_std_fs_oad_3.6.35.0214."+suffix+".bin";
            }
            else
            {
                TracMoUtils.logDebug(logTag, "ctx stack");
            }
            InputStream is = getAssets().open(filename);
            // The count from this single read becomes the image length, capped at the buffer's
            // 262144 bytes.
            fwLen = is.read(firmwareBuffer, 0, firmwareBuffer.length);
            is.close();
        } catch (IOException e) {
            TracMoUtils.logError(logTag, e.toString());
            return;
        }

        firmwareImage = new FirmwareImage(firmwareBuffer, fwLen);
    }

    /**
     * Sends nothing once blockIndex reaches blockCount or the offset would pass the buffer end.
     * After that, the writer keeps looping idle until programming is cleared.
     */
    private synchronized void sendNextBlock() {
        if(!programming) return;

        if(blockState.blockIndex >= 0 && blockState.blockIndex < blockState.blockCount
                && blockState.offset >= 0 && blockState.offset <= firmwareBuffer.length - 16) {
            // two bytes block index followed by 16 bytes of image data
            byte[] packet = new byte[18];
            packet[0] = TracMoUtils.lowByte(blockState.blockIndex);
            packet[1] = TracMoUtils.highByte(blockState.blockIndex);
            System.arraycopy(firmwareBuffer, blockState.offset, packet, 2, 16);

            blockCharacteristic.setValue(packet);
            write(blockCharacteristic, packet);

            ++blockState.blockIndex;
            blockState.offset += 16;
        }
    }
    /** Writes over the tracker's connection; a failed write stops the upgrade. */
    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        Observable<RxBleConnection> connection = tracMo.getConnObservable();
        if (connection == null) return;
        // The write is asynchronous: the first emitted connection is used, success is ignored, and
        // an error calls stopSelf, which stops programming through onDestroy.
        connection.firstOrError().flatMap(c -> c.writeCharacteristic(characteristic, value))
                .subscribe(written -> { }, error -> stopSelf());
    }

    /**
     * Takes the type from bytes 0 and 1 and the version from bytes 6 and 7 of the image. Its
     * blockCount is len/4, which BlockState.reset divides by 4 again, so a 65536-byte image gives
     * 16384 and then 4096 blocks of 16 bytes.
     */
    private class FirmwareImage {

        short[] imageType = new short[2];
        int[] imageVersion = new int[2];
        int blockCount;

        short blockNumber;
        short currentBlock;
        byte[] pad = new byte[4];
        short checksum;
        byte flags;

        FirmwareImage(final byte[] data, int len) {
            blockNumber = -1;
            blockCount = len / 4;
            currentBlock = 0;
            pad[3] = (byte)'E';
            pad[2] = (byte)'E';
            pad[1] = (byte)'E';
            pad[0] = (byte)'E';
            checksum = 0;
            flags = 1;

            imageType[0] = (short) data[0];
            imageType[1] = (short) data[1];
            imageVersion[0] = data[6];
            imageVersion[1] = data[7];
        }

        /**
         * Lays out a 16-byte little-endian header: type, block number (-1, sent as 0xFF 0xFF),
         * current block, version, four pad bytes, checksum, flags and a final 0xFF.
         */
        byte[] buildHeader() {
            byte[] header = new byte[16];
            int i = 0;

            header[i              ] = TracMoUtils.lowByte(imageType[0]);
            header[i + 1          ] = TracMoUtils.lowByte(imageType[1]);
            header[i + 2          ] = TracMoUtils.lowByte(blockNumber);
            header[i + 3          ] = TracMoUtils.highByte(blockNumber);
            header[i + (2 * 2)    ] = TracMoUtils.lowByte(currentBlock);
            header[i + (2 * 2) + 1] = TracMoUtils.highByte(currentBlock);
            header[i + (3 * 2)    ] = TracMoUtils.lowByte(imageVersion[0]);
            header[i + (3 * 2) + 1] = TracMoUtils.lowByte(imageVersion[1]);

            header[i + (4 * 2)    ] = pad[0];
            header[i + (4 * 2) + 1] = pad[0];
            header[i + (5 * 2)    ] = pad[0];
            header[i + (5 * 2) + 1] = pad[0];

            header[i + 12         ] = TracMoUtils.lowByte(checksum);
            header[i + 13         ] = TracMoUtils.highByte(checksum);
            header[i + 14         ] = flags;
            header[i + 15         ] = -1;

            return header;
        }
    }

    /**
     * Tracks the next block index, its byte offset and the number of blocks to send. Reset, resync
     * and sendNextBlock all keep offset equal to 16 times the index.
     */
    private class BlockState {
        int offset = 0;
        int blockIndex = 0;
        int blockCount = 0;

        void reset() {
            offset = 0;
            blockIndex = 0;
            // The short cast stays in range: the buffer caps the image at 262144 bytes, which
            // gives at most 16384 blocks.
            blockCount = (short) (firmwareImage.blockCount / 4);
            TracMoUtils.logWarning(logTag, "nBlock: " + blockCount);
        }
    }

    /**
     * Runs on its own thread and sleeps 15 ms before each block; an interrupt only cuts the sleep
     * short.
     */
    private class WriteTask implements Runnable {
        public void run() {
            while(programming) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendNextBlock();
            }
        }
    }
}
