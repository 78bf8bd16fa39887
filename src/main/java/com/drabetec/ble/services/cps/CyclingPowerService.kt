/*
 * Holds the UUIDs that identify the Bluetooth Cycling Power service and its control point and
 * measurement characteristics.
 */
package com.drabetec.ble.services.cps

import java.util.UUID

object CyclingPowerService {
    val SERVICE_UUID: UUID = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb")
    val CYCLING_POWER_CONTROL_POINT_UUID: UUID = UUID.fromString("00002a66-0000-1000-8000-00805f9b34fb")
    val CYCLING_POWER_MEASUREMENT_UUID: UUID = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb")
}
