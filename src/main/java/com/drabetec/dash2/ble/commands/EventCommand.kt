package com.drabetec.dash2.ble.commands

import android.bluetooth.BluetoothGatt
import com.google.protobuf.GeneratedMessageV3
import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.events.BaseEventMessage
import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.ble.events.ExceptionMessage
import com.drabetec.dash2.ble.events.NoMessage
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/**
 * Publishes [event] on the pub/sub characteristic, split into long message fragments when it
 * doesn't fit one packet. Events get no reply, so the command is done once every packet is written.
 */
class EventCommand(val event: GeneratedMessageV3) : BleCommand() {

    /**
     * Conflated, so send never suspends and only the latest outcome is kept for getResponse.
     */
    val responseChannel = Channel<BaseEventMessage>(Channel.CONFLATED)

    suspend fun execute(gatt: Gatt, maxPacketSize: Int) {
        val message = EventMessage(event)
        // This must be set before iterating, since it decides whether the event is split into
        // fragments.
        message.maxPacketSize = maxPacketSize
        val service = gatt.getService(Dash2Service.SERVICE_UUID)
            ?: throw IOException("Service not found: ${Dash2Service.SERVICE_UUID}")
        val characteristic = service.getCharacteristic(Dash2Service.PUB_SUB_CHARACTERISTIC_UUID)
            ?: throw IOException("Characteristic not found: ${Dash2Service.PUB_SUB_CHARACTERISTIC_UUID}")
        // The first failed write stops the loop, so no later packet is sent after a gap.
        for (packet in message) {
            val write = gatt.writeCharacteristic(characteristic, packet.toPacket(), packet.writeType)
            if (write.status != BluetoothGatt.GATT_SUCCESS) {
                throw IOException("Write failed")
            }
        }
        // This is only reached after every packet was written, so NoMessage means full success.
        responseChannel.send(NoMessage())
    }

    override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
        try {
            // One timeout covers the service lookup and all writes together, not each packet.
            withTimeout(timeoutMillis) {
                execute(gatt, maxPacketSize)
            }
        } catch (e: Exception) {
            // Waiters in getResponse get the failure instead of waiting for their own timeout.
            responseChannel.send(ExceptionMessage(e))
            // The error is rethrown so the caller of executeNoReturn sees it too, timeouts
            // included.
            throw e
        }
    }

    /** Suspends until the event is sent, rethrowing any failure as EventException. */
    suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis) = withTimeout(timeoutMillis) {
        // Only one outcome is buffered, so a second getResponse call waits until its own timeout.
        when (val response = responseChannel.receive()) {
            is NoMessage -> Unit
            is ExceptionMessage -> throw EventException(response)
            else -> throw IllegalStateException("Unexpected response message: $response")
        }
    }
}
