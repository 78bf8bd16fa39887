/*
 * Reassembles a fragmented message. A StartLongMessage sizes the buffer, MiddleLongMessages append
 * in numbered order, and an EndLongMessage checks the fragment count and the total size before
 * marking the builder done. Once done, build parses the joined bytes as an ordinary packet through
 * Message.fromPacket. Ordering errors and size mismatches throw IOException, while adding after
 * completion or building too early fails require.
 */
package com.drabetec.smartbike.ble.messages

import java.io.IOException

class LongMessageBuilder {
  var done: Boolean = false
  var totalPayloadSize: Int = 0
  lateinit var payload: ByteArray
  var payloadSize: Int = 0
  var fragmentCount: Int = 0

  fun addFragment(fragment: ByteArray) {
    if (!::payload.isInitialized) {
      throw IOException("Received fragment before start of long message")
    }
    // Rejects any fragment that would overflow the buffer sized from the start message's total.
    if (fragment.size > payload.size - payloadSize) {
      throw IOException("Fragment exceeds total payload size. Expected at most: " +
          "${payload.size - payloadSize}, Found: ${fragment.size}")
    }
    fragment.copyInto(payload, payloadSize)
    payloadSize += fragment.size
    ++fragmentCount
  }

  fun addMessage(message: Message) {
    require(!done) { "Received unexpected message: $message" }

    // Messages of any other type match no branch and are ignored.
    when (message) {
      is StartLongMessage -> {
        if (message.totalPayloadSize < 0) {
          throw IOException("Invalid total payload size: ${message.totalPayloadSize}")
        }
        totalPayloadSize = message.totalPayloadSize
        payload = ByteArray(totalPayloadSize)

        addFragment(message.fragment)
      }
      is MiddleLongMessage -> {
        if (message.fragmentNumber != fragmentCount) {
          throw IOException("Unexpected fragment number. Expected: $fragmentCount, " +
              "Found: ${message.fragmentNumber}")
        }

        addFragment(message.fragment)
      }
      is EndLongMessage -> {
        // Here fragmentCount counts the start and middle fragments; after a start and one middle
        // it is 2, which matches the count the sender put in the end fragment.
        if (message.totalFragmentCount != fragmentCount) {
          throw IOException("Unexpected total fragment count. Expected: ${message.totalFragmentCount}, " +
              "Found: $fragmentCount")
        }

        addFragment(message.fragment)

        if (totalPayloadSize != payloadSize) {
          throw IOException("Unexpected total payload size. Expected: $totalPayloadSize, " +
              "Found: $payloadSize")
        }

        done = true
      }
    }
  }

  fun build(): Message {
    require(done) { "Attempt to build without all messages." }

    return Message.fromPacket(payload)
  }

}
