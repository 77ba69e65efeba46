/*
 * Pairing runs as a chain of broadcasts handled by addG3Receiver. Each step starts the next
 * request through G3BLERepository or G3ApiRepository and stores what later steps need: the MAC and
 * device id when the tracker is found, the cloud's bindResponse, then the firmware version.
 * Failures, whether from the repository's error subject or from actUiSubject here, reach
 * initExceptionHandling, which opens one error dialog and stops everything else. Two one-minute
 * timers guard the flow: one runs until a tracker is seen, the other from then until binding ends.
 * onCreate pauses TracService scanning, and onDestroy restarts it after disconnecting and
 * unregistering the receiver.
 */
package com.norterix.tracmo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.ViewIds;
import com.norterix.tracmo.Repository.FwApiRepository;
import com.norterix.tracmo.Repository.G3ApiRepository;
import com.norterix.tracmo.Repository.G3BLERepository;
import com.norterix.tracmo.Station.constants.HexString;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.data.ServerResponse;
import com.norterix.tracmo.events.ResponseEvent;
import com.norterix.tracmo.ui.HelpBottomSheet;
import com.norterix.tracmo.util.LottieAnimationUtils;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.FwDetailVO;
import com.norterix.tracmo.valueObjects.G3BindVO;
import com.norterix.tracmo.valueObjects.G3Exceptions;
import com.norterix.tracmo.valueObjects.G3OtaBody;
import com.norterix.tracmo.valueObjects.G3OtaResponse;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * Pairs a Cubitag or Leaf tracker in a mode the phone serves alone: standard "FF" (G3SelectMode 3,
 * a new tracker from AddPortalActivity, or "upgrade to FF" of a held one with G3UpgradeToFFMode)
 * or FTT (mode 0, from SelectModeActivity; G3MajorMinorId names a held tracker to change). With
 * "extra" true it is the power control step instead (from ListActivity, request code 33): the held
 * tracker G3MajorMinorId gets the transmit power key_extra_power, and the screen answers
 * RESULT_OK with that power.
 *
 * The tracker is found by a scan (or through its open connection), checked with the cloud, which
 * answers its assign value, authenticated with a security request, asked its firmware version,
 * assigned, and then bound to the account; the onboarding pages follow. Errors show a dialog that
 * closes the screen; if no tracker is seen within a minute, the help sheet opens.
 */
public class AddG3Activity extends LocaleBaseActivity {

    private static final String TAG = AddG3Activity.class.getSimpleName();

    private String productName;
    private int selectMode;
    /**
     * Null for a new tracker. When it is set, the held tracker keeps its connection, and the cloud
     * calls go through sendChangeModeInfo instead of g3BindingAPI.
     */
    private String majorMinorId;
    private boolean upgradeToFFMode;
    private boolean powerControl;
    /**
     * Transmit power for the power control step, sent as two hex digits.
     */
    private byte power;

    private G3BLERepository g3BleRepository;
    private G3ApiRepository g3ApiRepository;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Errors found in this class; merged with the repository's errors so that both lead to the
     * same dialog.
     */
    private final PublishSubject<G3Exceptions> actUiSubject = PublishSubject.create();
    /**
     * Kept apart from compositeDisposable so each can be stopped on its own: the help timer when a
     * tracker is found, the process timer when binding succeeds, and the hint cycle when
     * connecting starts.
     */
    private Disposable addingTimeoutDisposable;
    private Disposable processTimeoutDisposable;
    private Disposable hintDisposable;

    private LottieAnimationView lottieAMS;
    private LottieAnimationView lottieAMSLoading;
    private ConstraintLayout clAMSConnect;
    private TextView[] hints;

    /**
     * Set by the first BroadcastNewG3Mac only; a non-null value means a tracker is already being
     * paired.
     */
    private String g3MacAddress;
    private String deviceId;
    private String firmwareVersion;
    private boolean fwUpdateRequired;
    /**
     * The check reply, kept because its assign value is sent in the assign request and later
     * compared with the tracker's answer.
     */
    private ServerResponse bindResponse;

    private final BroadcastReceiver addG3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BroadcastNewG3Mac":
                    onTrackerFound(intent.getStringExtra("macAddressOnG3"), intent.getStringExtra("G3DeviceName"));
                    break;
                case "BroadcastCheckBindG3Result":
                    bindResponse = new Gson().fromJson(intent.getStringExtra("CheckBindG3Result"), ServerResponse.class);
                    // The reply is stored even when it fails. Only a true result goes on to
                    // notifications and a security request with no command or payload.
                    if (bindResponse.getResult()) {
                        g3BleRepository.registerNotifications();
                        g3BleRepository.sendSecurityRequest(g3MacAddress, null, null);
                    } else {
                        actUiSubject.onNext(new G3Exceptions.G3BindError(message(bindResponse)));
                    }
                    break;
                case "Broadcast_G3_SR_OK":
                    // Once the security request is accepted, a fixed command is written; the flow
                    // continues when the tracker's firmware version is broadcast.
                    g3BleRepository.writeG3Command(g3MacAddress, HexString.hexToBytes("0607"), null);
                    break;
                case "BroadcastG3FirmwareVersion":
                    firmwareVersion = intent.getStringExtra("G3FirmwareVersion");
                    Log.i(TAG, "Firmware " + firmwareVersion);
                    // The power control step skips the firmware check and assigns at once with the
                    // requested power.
                    if (powerControl) {
                        // Two upper-case hex digits; for example, a power of 10 gives "0A".
                        assign(String.format("%02X", power));
                    } else {
                        checkFirmwareVersion();
                    }
                    break;
                case "BroadcastG3AssignResponse":
                    onAssigned(intent.getStringExtra("G3AssignResponse"));
                    break;
                case "BroadcastBindingG3Result":
                    // The connection is dropped on either result; on success, onBound hands the
                    // tracker to the service.
                    g3BleRepository.disconnect();
                    ServerResponse response = new Gson().fromJson(intent.getStringExtra("BindingG3Result"), ServerResponse.class);
                    if (response.getResult()) {
                        onBound();
                    } else {
                        actUiSubject.onNext(new G3Exceptions.G3BindError(message(response)));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ams);

        productName = getIntent().getStringExtra("G3Product");
        // Without the extra, the standard FF mode 3 is used.
        selectMode = getIntent().getIntExtra("G3SelectMode", 3);
        majorMinorId = getIntent().getStringExtra("G3MajorMinorId");
        upgradeToFFMode = getIntent().getBooleanExtra("G3UpgradeToFFMode", false);
        powerControl = getIntent().getBooleanExtra("extra", false);
        // Zero unless a power is passed; read only in the power control step.
        power = getIntent().getByteExtra("key_extra_power", (byte) 0x00);

        g3BleRepository = new G3BLERepository(this);
        g3ApiRepository = new G3ApiRepository(this);
        lottieAMS = findViewById(ViewIds.lottieAMS);
        lottieAMSLoading = findViewById(ViewIds.lottieAMSLoading);
        clAMSConnect = findViewById(ViewIds.clAMSConnect);
        // Exactly three hints, which the hint cycle highlights in turn.
        hints = new TextView[]{findViewById(ViewIds.tvAMSHint1), findViewById(ViewIds.tvAMSHint2), findViewById(ViewIds.tvAMSHint3)};
        findViewById(ViewIds.ivAMSBack).setOnClickListener(v -> onBackPressed());

        // Background scanning stops while pairing. A new tracker drops every connection; a held
        // one keeps its own, which the pairing then shares.
        TracService service = TracService.getInstance();
        if (service != null) {
            service.stopBackgroundScan();
            if (majorMinorId == null) service.disconnectAllByOp(true);
            else service.disconnectOthers(majorMinorId);
        }

        // Error handling is subscribed before the receiver is registered and before the scan
        // starts, so errors from those steps reach it.
        initExceptionHandling();
        hints[0].setText(R.string.add_intro1);
        hints[1].setText(R.string.add_intro2);
        hints[2].setText(R.string.add_intro3);
        // Started before connectOrScan, so hintDisposable and addingTimeoutDisposable are already
        // set when a found tracker makes showConnectingUi and onTrackerFound dispose them.
        startHintAnimation();
        startLottieAnimation();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BroadcastNewG3Mac");
        filter.addAction("BroadcastCheckBindG3Result");
        filter.addAction("Broadcast_G3_SR_OK");
        filter.addAction("BroadcastG3FirmwareVersion");
        filter.addAction("BroadcastG3AssignResponse");
        filter.addAction("BroadcastBindingG3Result");
        ContextCompat.registerReceiver(this, addG3Receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Help with finding the tracker when none is seen within a minute.
        addingTimeoutDisposable = Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    // The help sheet's brand depends on the build flavour, and its product on
                    // whether a Leaf is being added ("G3S") or not ("G3").
                    String brand = BrandKeys.brandKey.equals(TracMoApp.flavorSuffix) ? "Cubitag" : "Tracmo";
                    HelpBottomSheet sheet = new HelpBottomSheet(brand, "Leaf".equals(productName) ? "G3S" : "G3");
                    sheet.show(getSupportFragmentManager(), sheet.getTag());
                });
        compositeDisposable.add(addingTimeoutDisposable);
        g3BleRepository.connectOrScan(majorMinorId);
    }

    @Override
    protected void onDestroy() {
        // Teardown undoes onCreate: pending timers and subscriptions are disposed, the tracker is
        // disconnected, the receiver is removed, and the service scans again.
        super.onDestroy();
        compositeDisposable.clear();
        g3BleRepository.disconnect();
        unregisterReceiver(addG3Receiver);
        TracService service = TracService.getInstance();
        if (service != null) service.restartScan();
    }

    private void onTrackerFound(String mac, String name) {
        // Later announcements are ignored, so a second tracker seen during pairing cannot replace
        // the first one.
        if (g3MacAddress != null) return;
        g3MacAddress = mac;
        // The device id is the part of the advertised name after the first
        // TracMoUtils.getMessageLength(name) characters; a name shorter than that makes substring
        // throw.
        deviceId = name.substring(TracMoUtils.getMessageLength(name));
        Log.i(TAG, "Device Id: " + deviceId);
        addingTimeoutDisposable.dispose();
        showConnectingUi();
        // From here the whole pairing must end within 60 seconds, or G310secTimeoutError opens the
        // failure dialog; onBound stops this timer.
        processTimeoutDisposable = Observable.timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> actUiSubject.onNext(G3Exceptions.G310secTimeoutError.INSTANCE));
        compositeDisposable.add(processTimeoutDisposable);

        // The check request has true as its fourth argument and no firmware; the bind in
        // onAssigned sends null there, together with the firmware details.
        G3BindVO check = new G3BindVO(deviceId, mac, selectMode, true, null);
        if (majorMinorId == null) g3ApiRepository.g3BindingAPI(check);
        else g3ApiRepository.sendChangeModeInfo(check);
    }

    /** Asks the cloud for the newest firmware, then assigns the tracker. */
    private void checkFirmwareVersion() {
        // A new FwApiRepository for each check; its subject delivers the answer.
        FwApiRepository apiRepository = new FwApiRepository(this);
        compositeDisposable.add(apiRepository.getOtaInfoSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Any event that is not an info event is treated as an error event.
                    if (event instanceof ResponseEvent.ResponseInfoEvent) {
                        G3OtaResponse ota = ((ResponseEvent.ResponseInfoEvent) event).getResponse();
                        // True only when the cloud names a version string that differs from the
                        // tracker's; a null newVersion or an equal string gives false. The flag is
                        // only passed on to InstructionActivity, and assigning goes ahead either
                        // way.
                        fwUpdateRequired = ota.getNewVersion() != null && !ota.getNewVersion().equals(firmwareVersion);
                        assign("00");
                    } else {
                        actUiSubject.onNext(new G3Exceptions.G3BindError(String.valueOf(((ResponseEvent.ResponseErrorEvent) event).getError())));
                    }
                }));
        // Started only after subscribing, so the subscriber is in place when the answer comes.
        apiRepository.fetchG3OtaInfo(new G3OtaBody(deviceId, firmwareVersion));
    }

    /** The assign request: the cloud's assign value, the transmit power (00 keeps it), 00 00. */
    private void assign(String powerHex) {
        // Example: an assign value of 5 gives the payload "05000000" when the power is "00", and
        // "050A0000" when it is "0A".
        g3BleRepository.sendSecurityRequest(g3MacAddress, "07", assignHex() + powerHex + "0000");
        // Each step moves the loading animation on to its next frame range.
        LottieAnimationUtils.lottieNextPercent(lottieAMSLoading, 181, 200, true);
    }

    private String assignHex() {
        // Only the low eight bits are printed, as two upper-case digits: 5 gives "05", and -1
        // gives "FF".
        return String.format("%02X", bindResponse.getAssignParam() & 0xFF);
    }

    private void onAssigned(String assignResponse) {
        Log.i(TAG, "G3 Assign Response " + assignResponse);
        // The tracker's answer must match the sent assign value exactly, case included (for
        // example "05" for 5); any other answer is a security failure, shown without a message.
        if (!assignHex().equals(assignResponse)) {
            actUiSubject.onNext(G3Exceptions.G3SRFail.INSTANCE);
            return;
        }
        // The power control step ends here without binding, and the result carries the power back
        // to the screen that started it.
        if (powerControl) {
            ReportManager.reportPowerSetting(deviceId, String.format("%02X", power));
            Intent result = new Intent();
            result.putExtra("key_extra_power", power);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // The bind sends the firmware version together with the current time.
        FwDetailVO firmware = new FwDetailVO(firmwareVersion, System.currentTimeMillis(), null, null);
        G3BindVO bind = new G3BindVO(deviceId, g3MacAddress, selectMode, null, firmware);
        LottieAnimationUtils.lottieNextPercent(lottieAMSLoading, 201, 220, true);
        // The same call as the check, now carrying firmware details; the flow continues at
        // BroadcastBindingG3Result.
        if (majorMinorId == null) g3ApiRepository.g3BindingAPI(bind);
        else g3ApiRepository.sendChangeModeInfo(bind);
    }

    /** Bound: the account's devices are fetched again, the service takes the tracker over, and the onboarding pages follow. */
    private void onBound() {
        // Stopping the process timer first keeps a timeout from opening the error dialog during
        // the closing animation.
        processTimeoutDisposable.dispose();
        G3UtilsKt.registerUploadCallback(this);
        G3UtilsKt.saveFirmwareVersion(deviceId, firmwareVersion, System.currentTimeMillis());
        TracMoApp.getInstance().dataStore.updateConnectable(deviceId, 1);
        TracService service = TracService.getInstance();
        if (service != null) service.addTracMo(g3MacAddress, deviceId, true, 2);
        // The next screen starts only when the final animation ends; it learns whether the cloud
        // reported a firmware version other than the tracker's.
        LottieAnimationUtils.lottieFinalRound(lottieAMSLoading, 221, 290, () -> {
            Intent intent = new Intent(this, InstructionActivity.class);
            intent.putExtra("extra_addr", deviceId);
            intent.putExtra("G3Product", productName);
            intent.putExtra("G3isFwUpdateRequired", fwUpdateRequired);
            intent.putExtra("FwUpgradeVersion", firmwareVersion);
            intent.putExtra("G3UpgradeToFFMode", upgradeToFFMode);
            startActivity(intent);
            finish();
            return Unit.INSTANCE;
        });
    }

    private static String message(ServerResponse response) {
        // A null info becomes an empty message.
        return response.getInfo() == null ? "" : response.getInfo();
    }

    private void initExceptionHandling() {
        // The repository's subject is reached through its companion object, so errors from its BLE
        // work arrive here as well.
        compositeDisposable.add(Observable.merge(G3BLERepository.Companion.getErrorSubject(), actUiSubject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(exception -> {
                    // Only these exceptions open a dialog; any other G3Exceptions value is
                    // ignored.
                    if (exception == G3Exceptions.G3Disconnected.INSTANCE
                            || exception == G3Exceptions.G310secTimeoutError.INSTANCE
                            || exception == G3Exceptions.G3ScanError.INSTANCE) {
                        showError(getString(R.string.g3_add_fail));
                    } else if (exception == G3Exceptions.G3SRFail.INSTANCE) {
                        showError(null);
                    } else if (exception instanceof G3Exceptions.G3BindError) {
                        showError(((G3Exceptions.G3BindError) exception).getMsg());
                    }
                }));
    }

    /** One error dialog; its button closes the screen. */
    private void showError(String message) {
        // Once finish has run, no further dialog opens.
        if (isFinishing()) return;
        // Clearing ends every subscription, including this error handler, both timers and the hint
        // cycle, so no later error opens a second dialog. Unlike dispose, clear leaves the
        // container usable.
        compositeDisposable.clear();
        G3UtilsKt.showErrorDialog(message, this, null, () -> {
            finish();
            // Kotlin function types called from Java need Unit.INSTANCE as the lambda's return
            // value.
            return Unit.INSTANCE;
        });
    }

    private void startLottieAnimation() {
        // A Leaf uses its own animation file and every other product shares one; frames 1 to 80
        // loop while searching.
        lottieAMS.setAnimation("Leaf".equals(productName) ? "add_leaf.json" : "add_tracmo.json");
        lottieAMS.setMinAndMaxFrame(1, 80);
        lottieAMS.loop(true);
        lottieAMS.playAnimation();
    }

    private void showConnectingUi() {
        // Stops the hint cycle that started in onCreate.
        hintDisposable.dispose();
        clAMSConnect.setVisibility(View.VISIBLE);
        LottieAnimationUtils.initLottieAni(lottieAMSLoading, 1, 20);
        LottieAnimationUtils.lottieNextPercent(lottieAMSLoading, 21, 40, true);
    }

    /** Highlights one hint after another every two seconds until the tracker is found. */
    private void startHintAnimation() {
        // A one-element array, so the lambda can change the count.
        int[] count = {0};
        // startWith(0L) shows the first highlight at once instead of after two seconds.
        hintDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .startWith(0L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    for (TextView hint : hints) hint.setTextColor(getResources().getColor(R.color.gray, null));
                    // The count wraps over the three hints: ticks 0, 1, 2 and 3 highlight hints 0,
                    // 1, 2 and 0.
                    hints[count[0] % hints.length].setTextColor(getResources().getColor(R.color.background, null));
                    count[0]++;
                });
        compositeDisposable.add(hintDisposable);
    }
}
