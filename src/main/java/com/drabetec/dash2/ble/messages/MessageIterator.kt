package com.drabetec.dash2.ble.messages

import java.io.ByteArrayInputStream

/**
 * Walks a message as packets: the message itself when it fits one packet, else its packet cut
 * into a start fragment (5-byte header), middle fragments (2-byte header) and an end fragment
 * (3-byte header).
 */
class MessageIterator(val message: Message) : Iterator<Message> {
  val fragments: List<Message> =
      if (message.isLong()) {
        val innerMessagePacket = message.toPacket()
        val maxPacketSize = message.maxPacketSize
        val input = ByteArrayInputStream(innerMessagePacket)
        // With maxPacketSize 20, the start carries 15 bytes, each middle 18, and the end at most
        // 17. A 50-byte packet splits as 15, 18 and 17.
        val startPacketSize = maxPacketSize - 5
        val packetSize = maxPacketSize - 2
        var bytesRemaining = innerMessagePacket.size

        mutableListOf<Message>().apply {
          val startPayload = ByteArray(startPacketSize)
          // isLong held, so the packet is longer than maxPacketSize and fills the whole start
          // payload.
          input.read(startPayload)
          add(StartLongMessage(message.operation, innerMessagePacket.size, startPayload, maxPacketSize))
          bytesRemaining -= startPacketSize

          var fragmentNumber = 1
          // Middles are cut while the rest would not fit an end fragment with its 3-byte header;
          // the end then takes everything left.
          while (bytesRemaining > maxPacketSize - 3) {
            val middlePayload = ByteArray(packetSize)
            input.read(middlePayload)
            add(MiddleLongMessage(fragmentNumber, middlePayload, maxPacketSize))
            bytesRemaining -= packetSize
            ++fragmentNumber
          }

          val endPayload = ByteArray(bytesRemaining)
          input.read(endPayload)
          // The count covers the start and middle fragments, as LongMessageBuilder checks it.
          add(EndLongMessage(size, endPayload, maxPacketSize))
        }
      } else {
        listOf(message)
      }

  /**
   * next() reads at size minus remaining, so fragments come out in order, start first.
   */
  var messagesRemainingCount: Int = fragments.size

  override fun hasNext(): Boolean {
    return messagesRemainingCount > 0
  }

  override fun next(): Message {
    val nextMessage = fragments[fragments.size - messagesRemainingCount]
    --messagesRemainingCount
    return nextMessage
  }
}
