/*
 * UUIDs for the Bluetooth SIG Battery Service and its Battery Level characteristic.
 */
package com.drabetec.ble.services.bas

import java.util.UUID

/**
 * Battery service constants
 */
object BatteryService {
    val SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val BATTERY_LEVEL_CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
}
