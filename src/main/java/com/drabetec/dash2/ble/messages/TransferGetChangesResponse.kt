/*
 * Encodes the two-byte reply to a get-changes request. It uses the same operation code as
 * TransferGetChangesRequest, followed by one status code.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class TransferGetChangesResponse(
    val status: Status,
): Message(OPERATION) {
    companion object {
        val OPERATION = Operation.TRANSFER_GET_CHANGES
    }

    enum class Status (val code: Int) {
        SUCCESS(0x00),
        ERROR_INVALID_RANGE(0x01),
        ERROR_CHANGES_NOT_OPEN(0x02),
        ERROR_TRANSFER_IN_PROGRESS(0x03);

        companion object {
            /**
             * Public lookup from a received status byte to its Status; get returns null for any
             * code not listed above.
             */
            val map = values().associateBy(Status::code)
        }
    }

    override fun isLong(): Boolean {
        return 2 > 20
    }

    override fun toPacket(): ByteArray {
        val out = ByteArrayOutputStream(2)
        out.write(operation.code)
        out.write(status.code)
        return out.toByteArray()
    }
}
