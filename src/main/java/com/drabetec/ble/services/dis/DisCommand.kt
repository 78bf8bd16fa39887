/*
 * Reads one Device Information Service string characteristic, chosen by the Command enum, and
 * hands the result to callers through a channel. executeNoReturn runs execute under a timeout.
 * execute finds the service and characteristic, reads it and sends a DeviceInformation to
 * responseChannel. A failure is also sent there, as a DeviceInformation carrying the exception,
 * before it is rethrown. getResponse receives from that channel and rethrows any carried
 * exception.
 */
package com.drabetec.ble.services.dis

import android.bluetooth.BluetoothGatt
import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/**
 * Class representing a device information command.
 */
class DisCommand(
    val command: Command
) : BleCommand() {

    /**
     * Conflated, so a send never suspends and only the newest unread result is kept, replacing any
     * older one.
     */
    val responseChannel = Channel<DeviceInformation>(Channel.CONFLATED)

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            withTimeout(timeoutMillis) {
                execute(gatt)
            }
        } catch (exception: Exception) {
            // Publishing the failure, including a timeout, wakes a caller waiting in getResponse
            // with the error instead of leaving it to its own timeout.
            responseChannel.send(
                DeviceInformation(
                    command,
                    exception = exception
                )
            )

            throw exception
        }
    }

    suspend fun execute(gatt: Gatt) : DeviceInformation {
        // Get service
        val service = gatt.getService(DeviceInformationService.SERVICE_UUID)
            ?: throw IOException("Service not found: ${DeviceInformationService.SERVICE_UUID}")

        // Function to get characteristic
        val getCharacteristic = { uuid: UUID ->
            service.getCharacteristic(uuid)
                ?: throw IOException("Characteristic not found: $uuid")
        }

        // Get characteristic
        val uuid = when (command) {
            // The when is an expression over the enum, so it must cover every Command constant; a
            // new constant without a branch will not compile.
            Command.FIRMWARE_REVISION -> DeviceInformationService.FIRMWARE_REVISION_STRING_CHARACTERISTIC_UUID
            Command.HARDWARE_REVISION -> DeviceInformationService.HARDWARE_REVISION_STRING_CHARACTERISTIC_UUID
            Command.MANUFACTURER_NAME -> DeviceInformationService.MANUFACTURER_NAME_STRING_CHARACTERISTIC_UUID
            Command.MODEL_NUMBER -> DeviceInformationService.MODEL_NUMBER_STRING_CHARACTERISTIC_UUID
            Command.SERIAL_NUMBER -> DeviceInformationService.SERIAL_NUMBER_STRING_CHARACTERISTIC_UUID
            Command.SOFTWARE_REVISION -> DeviceInformationService.SOFTWARE_REVISION_STRING_CHARACTERISTIC_UUID
        }

        val characteristic = getCharacteristic(uuid)

        // Read characteristic
        val onRead = gatt.readCharacteristic(characteristic)
        if (onRead.status == BluetoothGatt.GATT_FAILURE) {
            throw IOException("Write failed")
        }

        val disResponse = DeviceInformation(
            command,
            onRead
        )

        // Sent before returning, so both the direct caller and getResponse see the same result.
        responseChannel.send(disResponse)

        return disResponse
    }

    suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis) : DeviceInformation {
        val disResponse = withTimeout(timeoutMillis) {
            responseChannel.receive()
        }

        // A failure result is turned back into a thrown exception rather than returned.
        disResponse.exception?.let {
            throw it
        }

        return disResponse
    }

    enum class Command(val code: Int) {
        FIRMWARE_REVISION   (0),
        HARDWARE_REVISION   (1),
        MANUFACTURER_NAME   (2),
        MODEL_NUMBER        (3),
        SERIAL_NUMBER       (4),
        SOFTWARE_REVISION   (5);

        companion object {
            private val map = values().associateBy {
                it.code
            }
        }
    }
}
