/*
 * Starts pairing with the controlled device and suspends until it is bonded, taking each new state
 * from bondStateChannel, which BondStateReceiver fills from system broadcasts.
 */
package com.drabetec.dash2.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.IOException

@SuppressLint("MissingPermission")
internal suspend fun Dash2BleControl.bondDevice(context: Context) {
    try {
        registerBondListener(context)
        // Listen for changes -> pass information to bondStateChannel
        var bondState = device.bondState
        sendPairingRequest()
        // If the device is already bonded, the wait is skipped; BOND_BONDING keeps the loop
        // waiting, and only BOND_NONE ends it early as a failure.
        while (bondState != BluetoothDevice.BOND_BONDED) {
            // Block until we get the next bond state change event
            bondState = bondStateChannel!!.receive()
            if (bondState == BluetoothDevice.BOND_NONE) break
        }
        if (bondState != BluetoothDevice.BOND_BONDED) {
            throw IOException("Failed to bond.")
        }
    } finally {
        // Runs after success, failure or cancellation, so the receiver is unregistered and
        // cleared.
        bondChangedReceiver?.let {
            context.unregisterReceiver(it)
            bondChangedReceiver = null
        }
    }
}
