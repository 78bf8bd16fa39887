package com.drabetec.ble

/**
 * BLE connection listener
 */
interface BleDeviceListener {
    /**
     * Called when the state of the underlying Bluetooth LE connection changes.
     */
    fun onConnectionStateChanged(newState: BleDeviceControl.BleConnectionState)
}
