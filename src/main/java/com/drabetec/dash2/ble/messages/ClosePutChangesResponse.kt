package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

/**
 * Response: CLOSE_PUT_CHANGES, the operation byte then a one-byte result code.
 */
data class ClosePutChangesResponse(
    val status: Status,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.CLOSE_PUT_CHANGES
    }

    /**
     * SUCCESS_SAVE is the only success code. The codes must match the device's result byte.
     */
    enum class Status(val code: Int) {
        SUCCESS_SAVE(0x00),
        ERROR_INVALID_CRC(0x01),
        ERROR_INVALID_SIZE(0x02),
        ERROR_INVALID_STATE(0x03);

        companion object {
            /**
             * Lookup from wire code to status; unknown codes give null.
             */
            val map = values().associateBy(Status::code)
        }
    }

    override fun isLong(): Boolean {
        // The packet is always two bytes, the opcode and then the status code.
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val out = ByteArrayOutputStream(2)
        out.write(operation.code)
        out.write(status.code)
        return out.toByteArray()
    }
}
