package com.norterix.tracmo.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.norterix.tracmo.TracMoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import standin.devices.StandInBle;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class ZzStandInSmokeTest {
    @Test
    public void scanConnectRing() throws Exception {
        StandInBle ble = StandInBle.install();
        StandInTracker tag = ble.addTracker("12AB34CD");
        ScanResult r = TracMoApplication.Companion.getRxBleClient()
                .scanBleDevices(new ScanSettings.Builder().build(), new ScanFilter.Builder().setManufacturerData(76, new byte[0]).build())
                .firstOrError().blockingGet();
        assertEquals("tracMo F00112AB34CD", r.getScanRecord().getDeviceName());
        List<byte[]> got = new CopyOnWriteArrayList<>();
        Disposable d = r.getBleDevice().establishConnection(false)
                .flatMap(c -> c.setupNotification(StandInTracker.CALLBACK))
                .flatMap(o -> o).subscribe(got::add);
        StandInBle.flush();
        assertTrue(tag.isConnected());
        d.dispose();
        StandInBle.flush();
        assertTrue(!tag.isConnected());
    }
}
