package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Response: CONCAT_FILE. After the status come the count of chunks stored for the path (uint32),
 * the setup time (int64) and the nul-terminated path.
 */
data class ConcatFileResponse(
    val status: Status,
    val totalChunkCount: Long,
    val setupTime: Long,
    val path: String,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.CONCAT_FILE
    }

    /**
     * These codes are numbered apart from ClosePutFileResponse; ERROR_INVALID_CRC is 0x03 here and
     * 0x01 there, so always decode with this class's map.
     */
    enum class Status(val code: Int) {
        SUCCESS_INFO(0x00),
        SUCCESS_COMBINE_AND_DELETE(0x01),
        ERROR_NOT_FOUND(0x02),
        ERROR_INVALID_CRC(0x03),
        ERROR_INVALID_SIZE(0x04);

        companion object {
            /**
             * Lookup from wire code to status; unknown codes give null.
             */
            val map = values().associateBy(Status::code)
        }
    }

    override fun isLong(): Boolean {
        // Fourteen fixed bytes (operation, status, the uint32 count and the int64 setup time) plus
        // the path and its zero byte.
        return (1 + 1 + 4 + 8 + path.length + 1) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val pathBytes = path.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(1 + 1 + 4 + 8 + pathBytes.size + 1)
        stream.write(operation.code)
        stream.write(status.code)
        stream.writeUInt32(totalChunkCount)
        stream.writeLong(setupTime)
        stream.write(pathBytes)
        // Ends the path, in the same nul-terminated form as the request.
        stream.write(0)
        return stream.toByteArray()
    }
}
