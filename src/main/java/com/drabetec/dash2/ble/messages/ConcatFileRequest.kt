package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Request: CONCAT_FILE, about the chunks stored on the device for a path.
 *
 * | Field          | Type                 | Length in bytes | Offset in bytes |
 * |----------------|----------------------|-----------------|-----------------|
 * | Operation Code | Enum:                | 1               | 0               |
 * | Command        | Enum:                | 1               | 1               |
 * |                | 0 = Get chunk info   |                 |                 |
 * |                | 1 = Combine chunks and delete them |   |                 |
 * | File CRC32     | uint32_t             | 4               | 2               |
 * | File Size      | uint32_t             | 4               | 6               |
 * | Path Name      | nul-terminated string | variable       | 10              |
 */
data class ConcatFileRequest(
    val command: Command,
    val crc32: Long,
    val fileSize: Long,
    val path: String,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.CONCAT_FILE
    }

    /**
     * These codes go out as the byte at offset 1, so they must keep the values in the table above.
     */
    enum class Command(val code: Int) {
        GET_INFO(0x00),
        COMBINE_CHUNKS_AND_DELETE(0x01),
    }

    /**
     * Ten header bytes (operation, command, CRC32, size) plus the path and its zero byte. For
     * example, a 20-character path gives 31.
     */
    override fun isLong(): Boolean {
        return (1 + 1 + 4 + 4 + path.length + 1) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val payload = toPayload()
        val stream = ByteArrayOutputStream(1 + 1 + 4 + 4 + payload.size)
        stream.write(operation.code)
        stream.write(command.code)
        // The combined file is checked against this CRC32 and size.
        stream.writeUInt32(crc32)
        // The size is held in a Long but goes out as a uint32, like the CRC32 before it.
        stream.writeUInt32(fileSize)
        stream.write(payload)
        return stream.toByteArray()
    }

    // Zero-terminated path
    fun toPayload(): ByteArray {
        // The path is encoded with STRING_ENCODING, and a zero byte is appended to end the
        // nul-terminated field.
        val pathBytes = path.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(pathBytes.size + 1)
        stream.write(pathBytes)
        stream.write(0)
        return stream.toByteArray()
    }
}
