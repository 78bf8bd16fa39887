/*
 * Splits a message into packets that fit its maxPacketSize and iterates over them; a message that
 * is not long yields only itself. Gearing map data is cut into plain GearingMapMessage chunks. Any
 * other long message becomes one start fragment, numbered middle fragments and an end fragment
 * that LongMessageBuilder can rejoin. The list is built in the constructor, and next walks it with
 * a countdown.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayInputStream
import kotlin.math.min

class MessageIterator(val message: Message) : Iterator<Message> {
  val fragments: List<Message> =
      if (message.isLong) {
        when (message) {
          is GearingMapMessage -> {
            val map = message.data
            val maxPacketSize = message.maxPacketSize
            val input = ByteArrayInputStream(map)
            var bytesRemaining = map.size
            // Room left in each packet after its 2-byte header
            val packetSize = maxPacketSize - 2

            mutableListOf<Message>().apply {
              while (bytesRemaining > 0) {
                val bytes = ByteArray(min(bytesRemaining, packetSize))
                input.read(bytes)

                add(GearingMapMessage(bytes))

                // Subtracting the full chunk size can drive the count below zero after the last
                // chunk, and that still ends the loop.
                bytesRemaining -= packetSize
              }
            }
          }
          else -> {
            val innerMessageOperation = message.operation
            val innerMessagePacket = message.toPacket()
            val maxPacketSize = message.maxPacketSize

            val input = ByteArrayInputStream(innerMessagePacket)

            // Payload room after the start (5 bytes) and middle (2 bytes) fragment headers
            val startPacketSize = maxPacketSize - 5
            val packetSize = maxPacketSize - 2

            var bytesRemaining = innerMessagePacket.size

            mutableListOf<Message>().apply {
              // Example with maxPacketSize 20 and a 40-byte inner packet: the start carries 15
              // bytes, leaving 25. Since 25 exceeds 17, one middle carries 18, leaving 7 for the
              // end fragment.
              var payloadSize = startPacketSize
              val startPayload = ByteArray(payloadSize)
              input.read(startPayload)

              add(StartLongMessage(
                  innerMessageOperation,
                  innerMessagePacket.size,
                  startPayload,
                  maxPacketSize
              ))

              bytesRemaining -= startPacketSize

              var fragmentNumber = 1

              // The end fragment header takes 3 bytes
              while (bytesRemaining > maxPacketSize - 3) {
                payloadSize = packetSize
                val middlePayload = ByteArray(payloadSize)
                input.read(middlePayload)

                add(MiddleLongMessage(fragmentNumber, middlePayload, maxPacketSize))

                bytesRemaining -= payloadSize
                ++fragmentNumber
              }

              payloadSize = bytesRemaining
              val endPayload = ByteArray(payloadSize)
              input.read(endPayload)

              // Here size is the list's own size, so it counts the start and middle fragments
              // already added, and the builder compares it with its fragmentCount.
              add(EndLongMessage(size, endPayload, maxPacketSize))
            }
          }
        }
      } else {
        listOf(message)
      }

  var messagesRemainingCount: Int = fragments.size

  override fun hasNext(): Boolean {
    return messagesRemainingCount > 0
  }

  override fun next(): Message {
    val nextMessage =
        if (message.isLong) {
          // Counting down from fragments.size gives the indexes 0, 1, 2 and so on in order.
          val fragmentToReturnIndex = fragments.size - messagesRemainingCount

          fragments[fragmentToReturnIndex]
        } else {
          message
        }

    --messagesRemainingCount

    return nextMessage
  }

}
