/*
 * Builds a set-time packet of the operation byte followed by the timestamp, and reports that no
 * response is expected.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import java.io.ByteArrayOutputStream

class SetTimeMessage(val timestamp: Long) : Message(OPERATION) {

	override val hasResponse get() = false
	
	/**
	 * The packet has a fixed size of 9 bytes, one for the operation and eight for the timestamp,
	 * so it is long only if maxPacketSize is under 9.
	 */
	override fun isLong() = 9 > maxPacketSize

	override fun toPacket(): ByteArray {
		val stream = ByteArrayOutputStream(9)
		stream.write(operation.code)
		stream.writeLong(timestamp)
		return stream.toByteArray()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is SetTimeMessage) return false

		if (timestamp != other.timestamp) return false

		return true
	}

	override fun hashCode(): Int {
		return timestamp.hashCode()
	}

	override fun toString(): String {
		return "SetTimeMessage(timestamp=$timestamp)"
	}

	companion object {
		val OPERATION = Operation.SET_TIME
	}
}
