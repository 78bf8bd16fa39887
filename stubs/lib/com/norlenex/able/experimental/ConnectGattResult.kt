// Stand-in for the BLE coroutine library com.norlenex.able.experimental, which no registry serves;
// written from this project's callers.
package com.norlenex.able.experimental

/**
 * Outcome of [CoroutinesDevice.connectGatt].
 */
sealed class ConnectGattResult {
    /** The link is up; [gatt] runs the GATT operations on it. */
    data class Success(val gatt: Gatt) : ConnectGattResult()

    /** The waiting coroutine was cancelled (for example by a timeout); the connection attempt was closed. */
    data class Canceled(val cause: Throwable) : ConnectGattResult()

    /** The connection could not be made; the connection attempt was closed. */
    data class Failure(val cause: Throwable) : ConnectGattResult()
}
