/*
 * Sends a request message to the device's API characteristic packet by packet and waits for the
 * matching reply among characteristic-change notifications. execute writes every packet, then
 * reads notifications, reassembles StartLongMessage sequences through LongMessageBuilder, and
 * skips replies whose operation differs from the request's. Each result is also sent to
 * responseChannel, where getResponse receives it. executeNoReturn puts any failure on that channel
 * as an ExceptionMessage before rethrowing it.
 */
package com.drabetec.dash2.ble.commands

import android.bluetooth.BluetoothGatt
import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.messages.ExceptionMessage
import com.drabetec.dash2.ble.messages.LongMessageBuilder
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.NoMessage
import com.drabetec.dash2.ble.messages.StartLongMessage
import java.io.IOException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

open class ApiCommand(
    @JvmField val request: Message
) : BleCommand() {
  /**
   * A conflated channel keeps only the latest message, so send never suspends and a later
   * getResponse still sees the last result.
   */
  @JvmField
  val responseChannel = Channel<Message>(Channel.CONFLATED)

  override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
    try {
      executeWithTimeout(gatt, maxPacketSize, timeoutMillis)
    } catch (e: Exception) {
      // A caller waiting in getResponse sees the failure, including a timeout, instead of waiting
      // out its own timeout.
      responseChannel.send(ExceptionMessage(e))
      throw e
    }
  }

  open suspend fun executeWithTimeout(
      gatt: Gatt,
      maxPacketSize: Int,
      timeoutMillis: Long = defaultTimeoutMillis
  ): Message = withTimeout(timeoutMillis) {
    execute(gatt, maxPacketSize)
  }

  open suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis): Message {
    return withTimeout(timeoutMillis) {
      responseChannel.receive()
    }
  }

  open suspend fun execute(gatt: Gatt, maxPacketSize: Int): Message {
    request.maxPacketSize = maxPacketSize
    // The subscription is opened before any write, so a reply arriving right after the last packet
    // is not lost.
    val characteristicChannel = gatt.onCharacteristicChanged.openSubscription()
    try {
      val service = gatt.getService(Dash2Service.SERVICE_UUID)
          ?: throw IOException("Service not found: ${Dash2Service.SERVICE_UUID}")
      val characteristic = service.getCharacteristic(Dash2Service.API_CHARACTERISTIC_UUID)
          ?: throw IOException("Characteristic not found: ${Dash2Service.API_CHARACTERISTIC_UUID}")
      for (packet in request) {
        val write = gatt.writeCharacteristic(characteristic, packet.toValidPacket(), packet.writeType)
        // Any write whose status is not GATT_SUCCESS aborts the command with the remaining packets
        // unsent.
        if (write.status != BluetoothGatt.GATT_SUCCESS) {
          throw IOException("Write failed")
        }
      }
      // For requests without a reply, the command completes right after the writes, with NoMessage
      // as its result.
      if (!request.hasResponse) {
        val noMessage = NoMessage()
        responseChannel.send(noMessage)
        return noMessage
      }
      lateinit var response: Message
      var isResponse = false
      while (!isResponse) {
        var notification = characteristicChannel.receive()
        // Notifications from other characteristics are dropped.
        while (notification.characteristic.uuid != Dash2Service.API_CHARACTERISTIC_UUID) {
          notification = characteristicChannel.receive()
        }
        val message = Message.fromPacket(notification.value)
        // LongMessageBuilder expects to receive a StartLongMessage
        // before any contiguous followup messages arrive
        response = if (message is StartLongMessage) {
          val builder = LongMessageBuilder()
          var part: Message = message
          while (!builder.done) {
            builder.addMessage(part)
            // Breaking here avoids waiting for a notification after the final part has completed
            // the builder.
            if (builder.done) break
            var next = characteristicChannel.receive()
            while (next.characteristic.uuid != Dash2Service.API_CHARACTERISTIC_UUID) {
              next = characteristicChannel.receive()
            }
            part = Message.fromPacket(next.value)
          }
          if (!builder.done) {
            throw IOException("Attempt to build without all messages.")
          }
          // The reassembled payload is parsed as one message.
          Message.fromPacket(builder.payload)
        } else {
          message
        }
        // Ignore responses of a different operation, for example long messages
        // for operations that the app isn't interested in.
        isResponse = response.operation == request.operation
      }
      responseChannel.send(response)
      return response
    } finally {
      // Runs on success, failure and timeout, so the subscription never outlives the command.
      characteristicChannel.cancel()
    }
  }

}
