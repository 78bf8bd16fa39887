/*
 * Reads file-transfer fragments from a channel of characteristic notifications and writes each
 * payload to the output stream until the expected fragment count is reached. Notifications from
 * other characteristics are skipped, and progress is reported as a percentage after each fragment.
 */
package com.drabetec.dash2.ble.commands

import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.drabetec.dash2.ble.Dash2Service
import kotlinx.coroutines.channels.ReceiveChannel
import java.io.OutputStream

class ReadStreamCommand(
    val channel: ReceiveChannel<OnCharacteristicChanged>,
    val stream: OutputStream,
    val totalFragmentsCount: Long,
    val onProgress: ((Float) -> Unit)? = null
) {

    suspend fun execute(): Long {
        var currentFragment = 0L
        var bytesRead = 0L

        // If totalFragmentsCount is zero or negative, the loop never runs and 0 is returned.
        while (currentFragment < totalFragmentsCount) {
            var value: OnCharacteristicChanged = channel.receive()

            // Skip all characteristics except the one for file transfer
            while (value.characteristic.uuid != Dash2Service.FILE_TRANSFER_CHARACTERISTIC_UUID) {
                value = channel.receive()
            }

            stream.write(value.value)
            bytesRead += value.value.size
            currentFragment ++

            onProgress?.invoke(currentFragment.toFloat() / totalFragmentsCount * 100f)
        }
        return currentFragment
    }
}
