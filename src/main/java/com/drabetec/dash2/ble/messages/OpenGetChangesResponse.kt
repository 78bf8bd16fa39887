/*
 * Builds the OPEN_GET_CHANGES response from a status, a fragment count, a size and a timestamp.
 * toPacket writes the operation byte, the status byte, two uint32 fields and a signed 64-bit value
 * in the order of the table above, which adds up to 1 + 1 + 4 + 4 + 8 = 24 bytes. isLong compares
 * that fixed length with maxPacketSize.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Response: OPEN_GET_CHANGES
 *
 * | Field           | Type     | Length in bytes | Offset in bytes |
 * |-----------------|----------|-----------------|-----------------|
 * | Operation Code  | Enum:    | 1               | 0               |
 * | Response Code   | Enum:    | 1               | 1               |
 * |                 |          |                 |                 |
 * | Total Fragments | uint32_t | 4               | 2               |
 * | File Size       | uint32_t | 4               | 6               |
 * | Last Change UTC | int64_t  | 8               | 10              |
 */
data class OpenGetChangesResponse(
    val status: Status,
    val totalFragmentCount: Long,
    val size: Long,
    val since: Long,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_GET_CHANGES
    }

    enum class Status(val code: Int) {
        SUCCESS(0),
        ERROR(1),
        ALL_FRAGMENTS_SENT(2),
        ;

        companion object {
            /**
             * fromCode looks a raw code up in this map and returns null for any code outside 0 to
             * 2, for example 3.
             */
            val map = values().associateBy(Status::code)
            fun fromCode(type: Int) = map[type]
        }
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(24)
        stream.write(operation.code)
        stream.write(status.code)
        stream.writeUInt32(totalFragmentCount)
        stream.writeUInt32(size)
        stream.writeLong(since)
        return stream.toByteArray();
    }

    override fun isLong(): Boolean {
        // The 24 is the table's total length, so this is true only when maxPacketSize is below 24.
        return 24 > maxPacketSize
    }
}
