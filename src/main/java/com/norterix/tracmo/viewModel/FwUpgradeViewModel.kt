/*
 * Drives a device's firmware upgrade from the UI by delegating to three lazily created
 * repositories: one for the BLE link and transfer, one that fetches OTA info from the API, and one
 * that downloads the image. The UI calls connect first, which gives the upgrade repository the
 * device and either its existing connection or a scan by address. The UI then observes the exposed
 * subjects for BLE events, errors, OTA info, download events and progress. Clearing the model
 * cancels the upgrade.
 */
package com.norterix.tracmo.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.polidea.rxandroidble2.RxBleConnection
import com.norterix.tracmo.Repository.FwApiRepository
import com.norterix.tracmo.Repository.FwDownloadRepository
import com.norterix.tracmo.Repository.FwUpgradeRepository
import com.norterix.tracmo.Station.constants.HexString
import com.norterix.tracmo.bluetooth.TracMo
import com.norterix.tracmo.constant.BleUuids.vendorUuid02
import com.norterix.tracmo.valueObjects.G3OtaBody
import io.reactivex.Observable

class FwUpgradeViewModel(app: Application) : AndroidViewModel(app) {
    private val app: Application
    private val fwUpgradeRepository: FwUpgradeRepository by lazy {
        FwUpgradeRepository(app)
    }
    private val fwApiRepository: FwApiRepository by lazy {
        FwApiRepository(app)
    }
    private val fwDownloadRepository: FwDownloadRepository  by lazy {
        FwDownloadRepository(app)
    }

    /**
     * Subscribes to notifications on vendorUuid02 and hands over the version the API reported.
     */
    fun checkFirmwareUpdate(apiResponseVersion: String) {
        fwUpgradeRepository.subscribeNotifications(vendorUuid02, apiResponseVersion)
    }

    /**
     * Writes a fixed two-byte command to the device through the upgrade repository.
     */
    fun startOad() {
        fwUpgradeRepository.writeG3Command(HexString.hexToBytes("0607"))
    }

    fun setOtaInfo(g3OtaBody: G3OtaBody) {
        fwApiRepository.fetchG3OtaInfo(g3OtaBody)
    }

    /**
     * Handing over the file path starts the upgrade, after a battery check in the repository.
     */
    fun setOadFilePath(oadFilePath: String) {
        fwUpgradeRepository.checkBatteryAndStart(oadFilePath)
    }

    fun getFwBleSubject() = fwUpgradeRepository.fwBleSubject

    fun getFwExceptionSubject() = fwUpgradeRepository.fwExceptionSubject

    fun getOtaInfoSubject() = fwApiRepository.otaInfoSubject

    fun getDownloadEventSubject() = fwDownloadRepository.downloadEventSubject

    fun getOadProgressSubject() = fwUpgradeRepository.oadProgressSubject



    private fun connectByAddress(bdAddress: String) {
        fwUpgradeRepository.scanForMac(bdAddress)
    }

    private fun setConnection(connection: Observable<RxBleConnection>) {
        fwUpgradeRepository.setConnectionObservable(connection)
    }

    fun connect(tracMo: TracMo) {
        fwUpgradeRepository.setTracMo(tracMo)
        // Uses the device's existing connection observable when there is one, and starts a scan by
        // bdAddress only when it is null.
        tracMo.connObservable?.let {
            setConnection(it)
        } ?: connectByAddress(tracMo.bdAddress)
    }

    /**
     * Cancels any upgrade tied to this model before the superclass cleanup runs.
     */
    override fun onCleared() {
        fwUpgradeRepository.cancelUpgrade()
        super.onCleared()
    }

    fun downloadFirmware(imgUrl:String) {
        fwDownloadRepository.downloadFirmware(imgUrl)
    }

    companion object {
        private val TAG = FwUpgradeViewModel::class.java.simpleName
    }

    init {
        this.app = app
    }
}
