package com.drabetec.ble

import java.util.UUID

/**
 * Common UUIDs
 */
object Common {
    /**
     * UUID for the descriptor that enables or disables notification of an updated value for a characteristic
     *
     * From Bluetooth Specifications: uuid-org-bluetooth-descriptor-gatt-characteristic_client_characteristic_configuration.xml
     */
    val CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
