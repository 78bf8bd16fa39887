package com.drabetec.dash2.ble

import java.util.UUID

/**
 * The service and its three characteristics share one UUID and differ only in the last digit of
 * the first group, so any new characteristic should follow that pattern.
 */
object Dash2Service {
    /**
     * BLE Service UUID
     */
    val SERVICE_UUID: UUID = UUID.fromString("7e0682c0-7b8f-4645-ae2a-a88d4a42e9a6")

    /**
     * Characteristic for API commands
     */
    val API_CHARACTERISTIC_UUID: UUID = UUID.fromString("7e0682c1-7b8f-4645-ae2a-a88d4a42e9a6")
    /**
     * Characteristic for file transfer
     */
    val FILE_TRANSFER_CHARACTERISTIC_UUID: UUID = UUID.fromString("7e0682c2-7b8f-4645-ae2a-a88d4a42e9a6")

    /**
     * Characteristic for publish/subscribe
     */
    val PUB_SUB_CHARACTERISTIC_UUID: UUID = UUID.fromString("7e0682c3-7b8f-4645-ae2a-a88d4a42e9a6")
}
