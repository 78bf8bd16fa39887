/*
 * Holds the fixed service UUID used to recognize Dash1 units.
 */
package com.drabetec.dash1.ble

import java.util.UUID

object Dash1Service {
    val SERVICE_UUID: UUID = UUID.fromString("7e0682b0-7b8f-4645-ae2a-a88d4a42e9a6")
}
