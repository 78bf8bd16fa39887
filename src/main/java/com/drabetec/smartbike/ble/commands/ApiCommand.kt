/*
 * execute writes the request's packets to the API request characteristic. It then reads
 * notifications from the API response characteristic until one matches the request, joining long
 * replies from their fragments. The result is both returned and sent to responseChannel, where
 * getResponse picks it up under its own timeout. executeNoReturn runs execute under a timeout and,
 * on any failure, sends an ExceptionMessage to that channel before rethrowing, so a caller waiting
 * in getResponse sees the failure.
 */
package com.drabetec.smartbike.ble.commands

import android.bluetooth.BluetoothGatt
import com.norlenex.able.experimental.Gatt
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.drabetec.ble.BleCommand
import com.drabetec.smartbike.ble.SmartBikeConfigService
import com.drabetec.smartbike.ble.messages.ErrorMessage
import com.drabetec.smartbike.ble.messages.ExceptionMessage
import com.drabetec.smartbike.ble.messages.LongMessageBuilder
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.NoMessage
import com.drabetec.smartbike.ble.messages.StartLongMessage
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeout

/**
 * Writes a request to the bike's API request characteristic and waits for the matching reply on
 * the API response characteristic.
 */
open class ApiCommand(
    val request: Message
) : BleCommand() {

  /**
   * Conflated: only the latest message is held, so a reply not yet received is replaced by the
   * next one sent.
   */
  val responseChannel = Channel<Message>(Channel.CONFLATED)

  override suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long) {
    try {
      executeWithTimeout(gatt, maxPacketSize, timeoutMillis)
    } catch (e: Exception) {
      // Sent before rethrowing, so getResponse returns this message at once instead of waiting for
      // its own timeout.
      responseChannel.send(ExceptionMessage(e))
      throw e
    }
  }

  open suspend fun executeWithTimeout(
      gatt: Gatt,
      maxPacketSize: Int,
      timeoutMillis: Long = defaultTimeoutMillis
  ): Message = withTimeout(timeoutMillis) {
    // execute has no time limit of its own. This timeout is the only bound on the writes and the
    // wait for a reply.
    execute(gatt, maxPacketSize)
  }

  open suspend fun getResponse(timeoutMillis: Long = defaultTimeoutMillis): Message {
    return withTimeout(timeoutMillis) {
      responseChannel.receive()
    }
  }

  /**
   * A reply of the request's operation is expected, or an error the bike reports for it.
   */
  open fun isExpectedResponse(response: Message?): Boolean {
    return when (response) {
      null -> false
      is ErrorMessage -> response.opCode == request.operation.code
      else -> response.operation == request.operation
    }
  }

  open suspend fun execute(gatt: Gatt, maxPacketSize: Int): Message {
    // Set before iterating, because splitting the request into packets depends on it.
    request.maxPacketSize = maxPacketSize
    // Subscribing before the writes means a reply sent right after the last write is not missed.
    // The finally block cancels the subscription on every exit.
    val characteristicChannel = gatt.onCharacteristicChanged.openSubscription()
    try {
      val service = gatt.getService(SmartBikeConfigService.SERVICE_UUID)
          ?: throw IOException("Service not found: ${SmartBikeConfigService.SERVICE_UUID}")
      val characteristic = service.getCharacteristic(SmartBikeConfigService.API_REQUEST_CHARACTERISTIC_UUID)
          ?: throw IOException("Characteristic not found: ${SmartBikeConfigService.API_REQUEST_CHARACTERISTIC_UUID}")
      for (packet in request) {
        val write = gatt.writeCharacteristic(characteristic, packet.toValidPacket(), packet.writeType)
        // Each packet must report GATT_SUCCESS. The first failure aborts the remaining writes.
        if (write.status != BluetoothGatt.GATT_SUCCESS) {
          throw IOException("Write failed")
        }
      }
      // A request without a reply completes with a NoMessage once all its packets are written.
      if (!request.hasResponse) {
        val noMessage = NoMessage()
        responseChannel.send(noMessage)
        return noMessage
      }
      var response: Message
      do {
        val message = Message.fromPacket(receiveResponse(characteristicChannel))
        response = if (message is StartLongMessage) {
          // The fragments that follow the start are joined and parsed as one message.
          val builder = LongMessageBuilder()
          builder.addMessage(message)
          while (!builder.done) {
            builder.addMessage(Message.fromPacket(receiveResponse(characteristicChannel)))
          }
          builder.build()
        } else {
          message
        }
        // Replies to other operations, for example events, are skipped.
      } while (!isExpectedResponse(response))
      responseChannel.send(response)
      return response
    } finally {
      characteristicChannel.cancel()
    }
  }

  private suspend fun receiveResponse(characteristicChannel: ReceiveChannel<OnCharacteristicChanged>): ByteArray {
    var notification = characteristicChannel.receive()
    // Notifications from other characteristics are dropped while waiting.
    while (notification.characteristic.uuid != SmartBikeConfigService.API_RESPONSE_CHARACTERISTIC_UUID) {
      notification = characteristicChannel.receive()
    }
    return notification.value
  }
}
