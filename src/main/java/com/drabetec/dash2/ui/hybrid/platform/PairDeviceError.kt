/*
 * Reports a failed pairing by calling PlatformPermission.requestBluetoothEnabled, then failing the
 * pending Result with code Error and the given message.
 */
package com.drabetec.dash2.ui.hybrid.platform

import com.drabetec.link.ui.hybrid.platform.PlatformPermission
import com.drabetec.link.ui.hybrid.platform.Result

class PairDeviceError(
    private val result: Result,
    private val errorMessage: String
) {
    fun run() {
        PlatformPermission.requestBluetoothEnabled()
        result.error("Error", errorMessage, null)
    }
}
