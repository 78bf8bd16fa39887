/*
 * Splits one EventMessage into the packets to send, in order. When the message is too large for
 * one packet, its serialized packet is cut into a StartLongMessage, as many MiddleLongMessages as
 * needed and an EndLongMessage, all built eagerly at construction. Otherwise the message itself is
 * the only item. next() walks that list using messagesRemainingCount, which hasNext() checks.
 */
package com.drabetec.dash2.ble.events

import java.io.ByteArrayInputStream

/**
 * Iterates over the packets of an event message, splitting it into long message
 * fragments when it doesn't fit in a single packet.
 */
class EventMessageIterator (
    val message: EventMessage
) : Iterator<BaseEventMessage> {

    /**
     * The same size test is repeated in next() to choose between the fragment list and the message
     * itself.
     */
    var fragments = if ((1 + 1 + message.event.serializedSize > message.maxPacketSize)) {
        val topic = message.topic
        val packet = message.toPacket()
        val mtu = message.maxPacketSize

        ByteArrayInputStream(packet).run {
            val fragments = ArrayList<BaseEventMessage>()

            // Header sizes: start = id + total size + topic, middle = id, end = id + fragment count
            val startSize = mtu - 1 - 2 - 1
            val middleSize = mtu - 1
            val endSize = mtu - 1 - 1

            // For example, with mtu 20 the start carries 16 bytes, each middle 19 and the end up
            // to 18, so a 50-byte packet becomes a start of 16, one middle of 19 (34 left exceeds
            // 18) and an end of 15.
            var remainingSize = packet.size

            ByteArray(startSize)
                .also { read(it) }
                .also {
                    fragments.add(
                        StartLongMessage(
                            topic = topic,
                            totalPayloadSize = packet.size,
                            fragment = it,
                            maxPacketSize = mtu
                        )
                    )
                }.also {
                    remainingSize -= it.size
                }

            // Middle numbers begin at 1 because 0 is the start id, and MiddleLongMessage rejects
            // numbers above 254.
            var fragmentNumber = 0x01

            while (remainingSize > endSize) {
                ByteArray(middleSize)
                    .also { read(it) }
                    .also {
                        fragments.add(
                            MiddleLongMessage(
                                fragment = it,
                                fragmentNumber = fragmentNumber,
                                maxPacketSize = mtu
                            )
                        )
                        fragmentNumber++
                    }.also {
                        remainingSize -= it.size
                    }
            }

            ByteArray(remainingSize)
                .also { read(it) }
                .also {
                    fragments.add(
                        EndLongMessage(
                            totalFragmentCount = fragments.size,
                            fragment = it,
                            maxPacketSize = mtu
                        )
                    )
                }

            fragments
        }
    } else {
        listOf(this@EventMessageIterator.message)
    }

    var messagesRemainingCount = fragments.size

    override fun hasNext(): Boolean {
        return messagesRemainingCount > 0
    }

    override fun next(): BaseEventMessage {
        return (
            if (1 + 1 + message.event.serializedSize > message.maxPacketSize) {
                fragments[fragments.size - messagesRemainingCount]
            } else {
                this@EventMessageIterator.message
            }
        ).also {
            messagesRemainingCount--
        }
    }
}
