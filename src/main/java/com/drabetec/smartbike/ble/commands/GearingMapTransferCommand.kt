/*
 * Splits a gearing map byte array into GearingMapMessage fragments and sends each as its own
 * GearingDataFragmentCommand. Both timed entry points wrap execute in withTimeout, so the whole
 * transfer shares one limit of ten seconds by default.
 */
package com.drabetec.smartbike.ble.commands

import com.norlenex.able.experimental.Gatt
import com.drabetec.ble.BleCommand
import com.drabetec.smartbike.ble.messages.GearingMapMessage
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.MessageIterator
import com.drabetec.smartbike.ble.messages.NoMessage
import kotlinx.coroutines.withTimeout

/**
 * Command used to send a gearing map to the bike in fragments.
 */
class GearingMapTransferCommand(
  private val data: ByteArray
) : BleCommand() {

  override val defaultTimeoutMillis = 10_000L

  suspend fun execute(
    gatt: Gatt,
    maxPacketSize: Int
  ) {

    val dataFirstMessage = GearingMapMessage(data = data).apply { this.maxPacketSize = maxPacketSize }

    // Fragments go out strictly one after another, and an exception or timeout in one stops the
    // loop, so no later fragment is sent.
    for (dataMessage in MessageIterator(message = dataFirstMessage)){

      // The cast throws ClassCastException if the iterator yields any other message type.
      val fragmentCommand = GearingDataFragmentCommand(dataMessage as GearingMapMessage)
      fragmentCommand.executeWithTimeout(gatt, maxPacketSize)
    }
  }

  override suspend fun executeNoReturn(gatt: Gatt,
                                       maxPacketSize: Int,
                                       timeoutMillis: Long) =
      withTimeout(timeoutMillis) { this@GearingMapTransferCommand.execute(gatt, maxPacketSize) }

  /**
   * Returns NoMessage once every fragment is sent, since the transfer has no reply of its own;
   * exceeding the limit throws TimeoutCancellationException.
   */
  suspend fun executeWithTimeout(gatt: Gatt,
                                 maxPacketSize: Int,
                                 timeoutMillis: Long = defaultTimeoutMillis): Message =
      withTimeout(timeoutMillis) { this@GearingMapTransferCommand.execute(gatt, maxPacketSize) }.let { NoMessage() }
}
