/*
 * Sends one request to the fitness machine control point and hands the answer to waiters through a
 * conflated channel. executeNoReturn runs execute under a timeout. On any failure, it sends an
 * ExceptionMessage into responseChannel before rethrowing. execute writes the packet, keeps only
 * changes on the control point characteristic, and skips parsed messages until one is a
 * ResponseMessage, which it both sends to the channel and returns. getResponse reads the channel
 * under its own timeout and turns an ExceptionMessage into a ControlPointException.
 */
package com.drabetec.ble.services.ftms

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/**
 * Writes one request to the fitness machine control point and waits for its RESPONSE indication.
 */
open class ControlPointCommand(
    val request: Message
) : BleCommand() {

    /**
     * Conflated, so the channel holds just the latest message and send never suspends; a failure
     * sent after an unread response replaces it.
     */
    val responseChannel = Channel<Message>(Channel.CONFLATED)

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            withTimeout(timeoutMillis) {
                execute(gatt, maxPacketSize)
            }
        } catch (e: Exception) {
            // Waiters in getResponse get the failure instead of waiting for their own timeout.
            responseChannel.send(ExceptionMessage(e))
            throw e
        }
    }

    suspend fun execute(gatt: Gatt, maxPacketSize: Int): Message {
        request.maxPacketSize = maxPacketSize
        // Subscribed before writing so the indication that answers the write is not missed.
        val indications = gatt.onCharacteristicChanged.openSubscription()
        try {
            val service = gatt.getService(FitnessMachineService.SERVICE_UUID)
                ?: throw IOException("Service not found: ${FitnessMachineService.SERVICE_UUID}")
            val characteristic = service.getCharacteristic(FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID)
                ?: throw IOException("Characteristic not found: ${FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID}")
            val write = gatt.writeCharacteristic(
                characteristic,
                request.toValidPacket(),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )
            if (write.status != BluetoothGatt.GATT_SUCCESS) {
                throw IOException("Write failed")
            }
            var response: Message
            // The inner loop skips indications for other characteristics and the outer loop skips
            // control point messages that are not responses, so execute waits until a
            // ResponseMessage arrives or the caller's timeout cancels it.
            do {
                var indication = indications.receive()
                while (indication.characteristic.uuid != FitnessMachineService.FITNESS_MACHINE_CONTROL_POINT_UUID) {
                    indication = indications.receive()
                }
                response = Message.fromPacket(indication.value)
            } while (response !is ResponseMessage)
            responseChannel.send(response)
            return response
        } finally {
            // Cancelling in finally releases the subscription on success, on a thrown failure and
            // on timeout cancellation alike.
            indications.cancel()
        }
    }

    suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis): Message {
        val response = withTimeout(timeoutMillis) {
            responseChannel.receive()
        }
        if (response is ExceptionMessage) {
            throw ControlPointException(response)
        }
        return response
    }
}
