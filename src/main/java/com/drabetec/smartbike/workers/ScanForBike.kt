/*
 * Scans for the bike by its MAC, writes the address and name the scan returns into the caller's
 * reference holders, then reports that the scan finished.
 */
package com.drabetec.smartbike.workers

import com.drabetec.ble.BleDeviceControl
import com.drabetec.link.device.SmartBike
import kotlin.jvm.internal.Ref

internal suspend fun UpdateFirmwareDeviceWorker.scanForBike(
        device: SmartBike,
        deviceAddress: Ref.ObjectRef<String>,
        deviceName: Ref.ObjectRef<String>
) {
    val result = BleDeviceControl.scanForDeviceByAddress(device.mac)
    deviceAddress.element = result.address
    deviceName.element = result.name
    state.updateMessage("Scan completed...")
}
