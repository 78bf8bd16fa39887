package com.drabetec.smartbike.ui.hybrid.platform

import com.drabetec.link.ui.hybrid.platform.PlatformPermission
import com.drabetec.link.ui.hybrid.platform.Result

// Asks for Bluetooth to be enabled and fails the call with the given message.
fun requireBluetoothScanPermissions(result: Result, errorMessage: String) {
    // Enabling Bluetooth is only requested here, with no wait for the outcome.
    PlatformPermission.requestBluetoothEnabled()
    // The call fails even when Bluetooth ends up enabled, so the caller must retry.
    result.error("Error", errorMessage, null)
}
