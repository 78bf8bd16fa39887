/*
 * Holds fixed UUIDs for the Bluetooth Device Information Service and six of its string
 * characteristics. Each one puts a 16-bit assigned value into the Bluetooth base UUID form.
 */
package com.drabetec.ble.services.dis

import java.util.UUID

object DeviceInformationService {

    /**
     * UUID.fromString parses each string once, when the object is first accessed; a malformed
     * string would throw at that point.
     */
    val SERVICE_UUID: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    val FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    val HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
    val MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")
    val MODEL_NUMBER_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
    val SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
    val SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID: UUID =
        UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")

}
