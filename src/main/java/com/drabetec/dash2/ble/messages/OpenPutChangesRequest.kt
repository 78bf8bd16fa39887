/*
 * Encodes the OPEN_PUT_CHANGES request, which announces how many fragments and bytes of change
 * data follow. toPacket writes the operation byte and then the two counts as uint32 values, which
 * is the 9-byte layout in the table. isLong reports whether those 9 bytes exceed maxPacketSize.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Request: OPEN_PUT_CHANGES
 *
 * | Field           | Type     | Length in bytes | Offset in bytes |
 * |-----------------|----------|-----------------|-----------------|
 * | Operation Code  | Enum:    | 1               | 0               |
 * | Total Fragments | uint32_t | 4               | 1               |
 * | Changes Size    | uint32_t | 4               | 5               |
 */
data class OpenPutChangesRequest(
    val totalFragmentCount: Long,
    val changesSize: Long,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_PUT_CHANGES
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(1 + 4 + 4)
        stream.write(operation.code)
        stream.writeUInt32(totalFragmentCount)
        stream.writeUInt32(changesSize)
        return stream.toByteArray();
    }

    override fun isLong(): Boolean {
        return (1 + 4 + 4) > maxPacketSize
    }
}
