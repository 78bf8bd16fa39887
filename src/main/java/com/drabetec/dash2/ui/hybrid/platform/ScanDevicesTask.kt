/*
 * Runnable that first sends the handler's current discovered devices to the UI as onScanDevices,
 * then starts a filtered BLE scan that reports to the given callback.
 */
package com.drabetec.dash2.ui.hybrid.platform

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

class ScanDevicesTask(
    private val handler: DashPlatformHandler,
    private val scanner: BluetoothLeScanner,
    private val scanFilters: List<ScanFilter>,
    private val scanSettingsBuilder: ScanSettings.Builder,
    private val callback: ScanCallback,
) : Runnable {
    override fun run() {
        handler.callUISide("onScanDevices", handler.discoveredDevices)
        // The settings are built from the builder on every run, so changes made to the builder
        // apply at the next start.
        scanner.startScan(scanFilters, scanSettingsBuilder.build(), callback)
    }
}
