/*
 * Rebuilds a long message from its fragments. addMessage takes a start, then middles in number
 * order, then an end, and addFragment copies each fragment's bytes in turn into a buffer sized by
 * the start's total. done turns true only after the end, and only when the copied byte count
 * equals that total.
 */
package com.drabetec.dash2.ble.messages

import java.io.IOException

/**
 * Joins a start fragment, numbered middle fragments and an end fragment into [payload], the
 * packet of the wrapped message.
 */
class LongMessageBuilder {
  var done: Boolean = false
  var totalPayloadSize: Int = 0
  lateinit var payload: ByteArray
  var payloadSize: Int = 0
  var fragmentCount: Int = 0

  /**
   * Appends at the current fill position. It throws if no start has allocated the buffer, or if
   * the fragment would overflow it (for example, 3 bytes left and a 5-byte fragment).
   */
  fun addFragment(fragment: ByteArray) {
    if (!::payload.isInitialized) {
      throw IOException("Received fragment before start of long message")
    }
    if (fragment.size > payload.size - payloadSize) {
      throw IOException("Fragment exceeds total payload size. Expected at most: " +
          "${payload.size - payloadSize}, Found: ${fragment.size}")
    }
    fragment.copyInto(payload, payloadSize)
    payloadSize += fragment.size
    ++fragmentCount
  }

  fun addMessage(message: Message) {
    // Any message after the end fails here with IllegalArgumentException, not IOException.
    require(!done) { "Received unexpected message: $message" }

    when (message) {
      is StartLongMessage -> {
        if (message.totalPayloadSize < 0) {
          throw IOException("Invalid total payload size: ${message.totalPayloadSize}")
        }
        totalPayloadSize = message.totalPayloadSize
        // The buffer is allocated before the start's own bytes are copied in, so addFragment's
        // initialization check passes for the start.
        payload = ByteArray(totalPayloadSize)
        addFragment(message.fragment)
      }
      is MiddleLongMessage -> {
        // The start counts as fragment 0, so middles must arrive as 1, 2, 3 in order.
        if (message.fragmentNumber != fragmentCount) {
          throw IOException("Unexpected fragment number. Expected: $fragmentCount, " +
              "Found: ${message.fragmentNumber}")
        }
        addFragment(message.fragment)
      }
      is EndLongMessage -> {
        // The end's count must equal the fragments already added, start included. For example, a
        // start and three middles give fragmentCount 4, so the end must say 4.
        if (message.totalFragmentCount != fragmentCount) {
          throw IOException("Unexpected total fragment count. Expected: ${message.totalFragmentCount}, " +
              "Found: $fragmentCount")
        }
        addFragment(message.fragment)
        // Checked after the end's bytes are copied, so a message that stops short of the announced
        // total is rejected.
        if (totalPayloadSize != payloadSize) {
          throw IOException("Unexpected total payload size. Expected: $totalPayloadSize, " +
              "Found: $payloadSize")
        }
        done = true
      }
      else -> throw IOException("Expected a long message, found $message")
    }
  }
}
