/*
 * Turns a BLE scan into one result for a suspended coroutine. The first scan result resumes it
 * with that device's address, and a scan failure resumes it with an IOException.
 */
package com.drabetec.smartbike

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes with the address of the first device found, then stops scanning.
 */
internal class MacAddressScanCallback(
        private val continuation: CancellableContinuation<String>,
        private val scanner: BluetoothLeScanner,
        deviceName: String,
        scanSettings: ScanSettings.Builder
) : ScanCallback() {

    /**
     * Ensures the continuation is resumed at most once, so any later result or failure is ignored.
     */
    private var scanning = true

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (scanning) {
            continuation.resume(result.device.address)

            scanner.stopScan(this)
            scanning = false
        }
    }

    override fun onScanFailed(errorCode: Int) {
        if (!scanning) return
        scanning = false
        continuation.resumeWithException(IOException("BLE scan failed: $errorCode"))
    }

}
