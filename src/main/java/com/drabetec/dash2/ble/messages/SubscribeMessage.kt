/*
 * Builds a three-byte packet that subscribes to an event, unsubscribes from one or clears all
 * subscriptions, and reports that no response is expected.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

class SubscribeMessage(val cmd: Command, val eventId: Int = 0) : Message(OPERATION) {

	override val hasResponse get() = false

	enum class Command(val code: Int) {
		SUBSCRIBE(0),
		UNSUBSCRIBE(1),
		UNSUBSCRIBE_ALL(2);

		companion object {
			/**
			 * Decodes a received command code; unknown codes give null.
			 */
			val map = values().associateBy(Command::code)
		}
	}

	override fun isLong() = 3 > maxPacketSize

	override fun toPacket(): ByteArray {
		val stream = ByteArrayOutputStream(3)
		stream.write(operation.code)
		// The event id goes before the command byte, the reverse of the constructor order; each is
		// written as one byte, keeping only its low 8 bits.
		stream.write(eventId)
		stream.write(cmd.code)
		return stream.toByteArray()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is SubscribeMessage) return false

		if (cmd != other.cmd) return false
		if (eventId != other.eventId) return false

		return true
	}

	override fun hashCode(): Int {
		var result = cmd.hashCode()
		result = 31 * result + eventId
		return result
	}

	override fun toString(): String {
		return "SubscribeMessage(cmd=$cmd, eventId=$eventId)"
	}

	companion object {
		val OPERATION = Operation.SUBSCRIBE_TO_EVENTS
	}
}
