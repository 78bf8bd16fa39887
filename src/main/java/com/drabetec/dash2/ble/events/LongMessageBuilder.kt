/*
 * Accumulates fragment payloads into a preassigned buffer, advancing the write offset and the
 * fragment count for each fragment.
 */
package com.drabetec.dash2.ble.events

/**
 * Builds a long message.
 */
class LongMessageBuilder {

    var fragmentCount = 0
    var totalPayloadSize = 0

    private var payloadSize = 0

    lateinit var payload: ByteArray

    var done = false

    fun addFragment(fragment: ByteArray) {
        // payload must be assigned first and be large enough, or this throws.
        fragment.copyInto(payload, destinationOffset = payloadSize)
        payloadSize += fragment.size
        fragmentCount++
    }
}
