package com.drabetec.smartbike.ui.hybrid.platform

import com.drabetec.ble.BleDeviceControl
import com.drabetec.link.ui.hybrid.platform.Result

// Reports success once the scan for the device with the given address has returned.
suspend fun scanAndReportDiscoverable(deviceAddress: String, result: Result) {
    // Execution waits here until the scan call returns, so success is sent only afterwards.
    BleDeviceControl.scanForDeviceByAddress(deviceAddress)
    // The reply is true whenever the scan returns without throwing.
    result.success(true)
}
