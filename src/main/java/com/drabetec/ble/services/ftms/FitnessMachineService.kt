/*
 * Holds the UUIDs of the fitness machine service and its control point characteristic.
 */
package com.drabetec.ble.services.ftms

import java.util.UUID

object FitnessMachineService {
    val SERVICE_UUID: UUID = UUID.fromString("00001826-0000-1000-8000-00805f9b34fb")
    val FITNESS_MACHINE_CONTROL_POINT_UUID: UUID = UUID.fromString("00002ad9-0000-1000-8000-00805f9b34fb")
}
