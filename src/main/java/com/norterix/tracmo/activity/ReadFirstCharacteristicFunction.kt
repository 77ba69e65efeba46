/*
 * Maps an RxAndroidBle connection to a single read of the firmware revision characteristic, whose
 * bytes G3InfoActivity turns into a version string.
 */
package com.norterix.tracmo.activity

import com.polidea.rxandroidble2.RxBleConnection
import com.norterix.tracmo.constant.BleUuids
import io.reactivex.Single
import io.reactivex.functions.Function

internal object ReadFirstCharacteristicFunction : Function<RxBleConnection, Single<ByteArray>> {
    override fun apply(connection: RxBleConnection): Single<ByteArray> {
        return connection.readCharacteristic(BleUuids.firmwareRevisionUuid)
    }
}
