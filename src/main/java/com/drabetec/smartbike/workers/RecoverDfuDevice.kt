/*
 * Scans for a bike advertising the DFU-mode name, then uses the reference holders to make the
 * caller target that address and treat the update as a recovery.
 */
package com.drabetec.smartbike.workers

import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.utils.TAG
import kotlin.jvm.internal.Ref

internal suspend fun UpdateFirmwareDeviceWorker.recoverDfuDevice(
        deviceAddress: Ref.ObjectRef<String>,
        isDfuRecovery: Ref.BooleanRef
) {
    val result = BleDeviceControl.scanForDeviceByName("Stages Bike-DFU")
    deviceAddress.element = result.address
    isDfuRecovery.element = true
    Log.w(TAG, "Found a smart bike in dfu mode: ${deviceAddress.element}. Recovering...")
    state.updateMessage("Recovering from previous update...")
}
