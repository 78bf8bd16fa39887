/*
 * Encodes a request for a range of changes: the operation code, then range.first and range.last,
 * each written through writeUInt32.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream
import kotlin.ranges.LongRange

data class TransferGetChangesRequest(
    val range: LongRange
): Message(OPERATION) {
    companion object {
        val OPERATION = Operation.TRANSFER_GET_CHANGES
    }

    override fun isLong(): Boolean {
        return 9 > 20
    }

    override fun toPacket(): ByteArray {
        val out = ByteArrayOutputStream(9)
        out.write(operation.code)
        // range.last is the inclusive end of the LongRange, and an empty range such as 5..4 is
        // sent as 5 then 4, unchanged.
        out.writeUInt32(range.first)
        out.writeUInt32(range.last)
        return out.toByteArray()
    }
}
