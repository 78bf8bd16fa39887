// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
package com.norlenex.able.experimental.messenger

/**
 * Settings for the GATT callback: [capacity] is the buffer size of the broadcast channels that carry
 * characteristic changes and connection state changes.
 */
data class GattCallbackConfig(
    val capacity: Int
)
