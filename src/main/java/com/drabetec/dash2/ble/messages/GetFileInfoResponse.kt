package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Response: GET_FILE_INFO. On success a uint32 follows the status (the CRC32 or the size, as the
 * request asked); when the file is not found an int64 sinceWhen follows.
 */
data class GetFileInfoResponse(
    val status: Status,
    val fileSize: Long = 0L,
    val sinceWhen: Long = 0L,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.GET_FILE_INFO
    }

    enum class Status(val code: Int) {
        STATUS_SUCCESS(0x00),
        STATUS_NOT_FOUND(0x01),
        STATUS_ERROR(0x02);

        companion object {
            /**
             * Success of a GET_CRC32 request and of a GET_FILE_SIZE request.
             */
            val SUCCESS_CRC32 = STATUS_SUCCESS
            /**
             * Both aliases are the same constant, so the status alone cannot tell a CRC32 reply
             * from a size reply; the request decides what fileSize holds.
             */
            val SUCCESS_SIZE = STATUS_SUCCESS

            /**
             * Lookup from wire code to status; unknown codes give null.
             */
            val map = values().associateBy(Status::code)
        }
    }

    /**
     * Sized for the longest form: operation, status and the int64 sinceWhen, 10 bytes. The success
     * form takes 6 bytes.
     */
    override fun isLong(): Boolean {
        return (1 + 1 + 8) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val out = ByteArrayOutputStream(1 + 1 + 8)
        out.write(operation.code)
        out.write(status.code)
        // Only the field that matches the status is written. STATUS_ERROR gives a two-byte packet,
        // and the unused field is never sent.
        when (status) {
            Status.STATUS_SUCCESS -> out.writeUInt32(fileSize)
            Status.STATUS_NOT_FOUND -> out.writeLong(sinceWhen)
            else -> Unit
        }
        return out.toByteArray()
    }
}
