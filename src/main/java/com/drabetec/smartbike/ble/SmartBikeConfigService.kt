/*
 * Holds the fixed BLE UUIDs the app uses to find the bike's configuration service, its request and
 * response characteristics, the fitness service and the DFU service.
 */
package com.drabetec.smartbike.ble

import java.util.UUID

object SmartBikeConfigService {
  @JvmField
  val SERVICE_UUID: UUID =
      UUID.fromString("0c46beaf-9c22-48ff-ae0e-c6eae1a2f4e5")

  @JvmField
  val API_REQUEST_CHARACTERISTIC_UUID: UUID =
      UUID.fromString("0c46beb1-9c22-48ff-ae0e-c6eae1a2f4e5")

  @JvmField
  val API_RESPONSE_CHARACTERISTIC_UUID: UUID =
      UUID.fromString("0c46beb0-9c22-48ff-ae0e-c6eae1a2f4e5")

  @JvmField
  val FITNESS_SERVICE_UUID: UUID =
      UUID.fromString("00001826-0000-1000-8000-00805f9b34fb")

  /** A Secure Device Firmware Update (DFU) service. */
  @JvmField
  val SECURE_DFU_SERVICE_UUID: UUID =
      UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
}
