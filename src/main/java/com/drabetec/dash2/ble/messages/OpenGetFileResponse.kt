package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Response: OPEN_GET_FILE
 *
 * | Field              | Type                   | Length in bytes | Offset in bytes |
 * |--------------------|------------------------|-----------------|-----------------|
 * | Operation Code     | Enum:                  | 1               | 0               |
 * | Response Code      | Enum:                  | 1               | 1               |
 * |                    |  0 = success / ready   |                 |                 |
 * |                    |  1 = error / internal  |                 |                 |
 * |                    |  2 = success / all sent|                 |                 |
 * |                    |  3 = error / invalid   |                 |                 |
 * |                    |  4 = error / path is dir                 |                 |
 * |                    |  5 = error / to open   |                 |                 |
 * |                    |  6 = error / file too big                |                 |
 * |                    |  7 = error / aborted   |                 |                 |
 * | Total Fragments    | uint32_t               | 4               | 2               |
 * | File Size          | uint32_t               | 4               | 6               |
 * | File CRC32         | uint32_t               | 4               | 10              |
 * | Path               | nul-terminated string  | variable        | 14              |
 */
data class OpenGetFileResponse(
    val status: Status,
    val totalFragmentCount: Long,
    val fileSize: Long,
    val crc32: Long,
    val path: String,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_GET_FILE
    }

    /**
     * Codes 0 and 2 are successes, all others errors; the order must match the numeric codes sent
     * by the device.
     */
    enum class Status(val code: Int) {
        SUCCESS_READY(0),
        ERROR_INTERNAL(1),
        SUCCESS_ALL_SENT(2),
        ERROR_INVALID_PATH(3),
        ERROR_PATH_IS_DIR(4),
        ERROR_FAILED_TO_OPEN(5),
        ERROR_FILE_TOO_BIG(6),
        ERROR_ABORTED(7),
        ;

        /**
         * Empty companion, so unlike the other Status enums there is no fromCode lookup here.
         */
        companion object
    }

    /**
     * Always false, even for a path long enough to exceed maxPacketSize, so callers never treat
     * this response as long.
     */
    override fun isLong(): Boolean {
        // This will only happen if the path is too long
        return false
    }

    override fun toPacket(): ByteArray {
        val payload = toPayload()
        // Fixed header is 14 bytes (op, status, three uint32 fields), so the path starts at offset
        // 14 as in the table.
        val stream = ByteArrayOutputStream(1 + 1 + 4 + 4 + 4 + payload.size)
        stream.write(operation.code)
        stream.write(status.code)
        stream.writeUInt32(totalFragmentCount)
        stream.writeUInt32(fileSize)
        stream.writeUInt32(crc32)
        // Same bytes as payload; encoding twice keeps the output identical.
        stream.write(toPayload())
        return stream.toByteArray();
    }

    /**
     * The path is nul-terminated; the terminator is written after the encoded bytes.
     */
    fun toPayload(): ByteArray {
        val nameBytes = path.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(nameBytes.size + 1)
        stream.write(nameBytes)
        stream.write(0x00)
        return stream.toByteArray()
    }
}
