package com.drabetec.smartbike.ui.hybrid.platform

import com.drabetec.ble.BleDeviceControl
import com.drabetec.link.ui.hybrid.platform.Result

// Reports success once the scan for the named device has returned.
suspend fun scanAndReportDiscoverable(name: String, result: Result) {
    // Execution waits here until the scan call returns, so success is sent only afterwards.
    BleDeviceControl.scanForDeviceByName(name)
    // The reply is true whenever the scan returns without throwing.
    result.success(true)
}
