/*
 * Encodes the OPEN_PUT_CHANGES response, which carries a status together with a fragment count and
 * a change size. toPacket writes the operation byte, the status code byte and two uint32 values,
 * which is the 10-byte layout in the table.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Response: OPEN_PUT_CHANGES
 *
 * | Field           | Type     | Length in bytes | Offset in bytes |
 * |-----------------|----------|-----------------|-----------------|
 * | Operation Code  | Enum:    | 1               | 0               |
 * | Response Code   | Enum:    | 1               | 1               |
 * |                 |          |                 |                 |
 * | Total Fragments | uint32_t | 4               | 2               |
 * | Changes Size    | uint32_t | 4               | 6               |
 */
data class OpenPutChangesResponse(
    val status: Status,
    val totalFragmentCount: Long,
    val changesSize: Long,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_PUT_CHANGES
    }

    enum class Status(val code: Int) {
        SUCCESS(0),
        ERROR(1),
        ;

        companion object {
            val map = values().associateBy(Status::code)
            /**
             * fromCode maps a received code back to a Status. Any code other than 0 or 1 yields
             * null, so callers have to handle a null result.
             */
            fun fromCode(type: Int) = map.get(type)
        }
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(1 + 1 + 4 + 4)
        stream.write(operation.code)
        stream.write(status.code)
        stream.writeUInt32(totalFragmentCount)
        stream.writeUInt32(changesSize)
        return stream.toByteArray();
    }

    override fun isLong(): Boolean {
        // 1 + 1 + 4 + 4 = 10 is the fixed packet length, so the message counts as long only when
        // maxPacketSize is below 10.
        return (1 + 1 + 4 + 4) > maxPacketSize
    }
}
