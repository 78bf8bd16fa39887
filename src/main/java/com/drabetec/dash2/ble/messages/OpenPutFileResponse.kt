/*
 * Builds the outgoing open-put-file packet: the operation byte, a status byte, the fragment count
 * and file size, then the path with a zero terminator. isLong lets the sending side check this
 * layout against maxPacketSize from Message to choose between one packet and a long message.
 * toPacket assembles the bytes, with toPayload supplying the tail. Equality and hashing cover all
 * four constructor fields.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

class OpenPutFileResponse(
    val status: Status,
    val totalFragmentCount: Long,
    val fileSize: Long,
    val path: String
) : Message(OPERATION) {

	enum class Status(val code: Int) {
		SUCCESS(0),
		ERROR(1);

		companion object {
			/**
			 * Decodes a received status code; any code other than 0 or 1 gives null.
			 */
			val map = values().associateBy(Status::code)
		}
	}

	/**
	 * Reserves 10 header bytes plus the terminator, measured on the path's character count.
	 */
	override fun isLong() = path.length + 10 + 1 > maxPacketSize

	override fun toPacket(): ByteArray {
		val payload = toPayload()
		val stream = ByteArrayOutputStream(payload.size + 10)
		stream.write(operation.code)
		stream.write(status.code)
		stream.writeUInt32(totalFragmentCount)
		stream.writeUInt32(fileSize)
		stream.write(toPayload())
		return stream.toByteArray()
	}

	// Path bytes followed by a zero terminator.
	fun toPayload(): ByteArray {
		val bytes = path.toByteArray(STRING_ENCODING)
		val stream = ByteArrayOutputStream(bytes.size + 1)
		stream.write(bytes)
		stream.write(0)
		return stream.toByteArray()
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other !is OpenPutFileResponse) return false

		if (status != other.status) return false
		if (totalFragmentCount != other.totalFragmentCount) return false
		if (fileSize != other.fileSize) return false
		if (path != other.path) return false

		return true
	}

	override fun hashCode(): Int {
		var result = status.hashCode()
		result = 31 * result + totalFragmentCount.hashCode()
		result = 31 * result + fileSize.hashCode()
		result = 31 * result + path.hashCode()
		return result
	}

	override fun toString(): String {
		return "OpenPutFileResponse(status=$status, totalFragmentCount=$totalFragmentCount, fileSize=$fileSize, path=$path)"
	}

	companion object {
		val OPERATION = Operation.OPEN_PUT_FILE
	}
}
