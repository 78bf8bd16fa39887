package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Request: CLOSE_PUT_FILE, sent at the end of a put-file transfer.
 *
 * | Field          | Type     | Length in bytes | Offset in bytes |
 * |----------------|----------|-----------------|-----------------|
 * | Operation Code | Enum:    | 1               | 0               |
 * | Command        | Enum:    | 1               | 1               |
 * |                | 0 = Save          |        |                 |
 * |                | 1 = Drop          |        |                 |
 * |                | 2 = Save as temp  |        |                 |
 * | File CRC32     | uint32_t | 4               | 2               |
 */
data class ClosePutFileRequest(
    val command: Command,
    val crc32: Long,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.CLOSE_PUT_FILE
    }

    /**
     * These codes go out as the byte at offset 1, so they must keep the values in the table above.
     */
    enum class Command(val code: Int) {
        SAVE(0x00),
        DROP(0x01),
        SAVE_AS_TEMP(0x02),
    }

    /**
     * Six bytes in all: the operation code, the command and the four-byte CRC32, with no variable
     * part.
     */
    override fun isLong(): Boolean {
        return (1 + 1 + 4) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(1 + 1 + 4)
        stream.write(operation.code)
        stream.write(command.code)
        // The CRC32 is held in a Long so the whole unsigned 32-bit range fits; only four bytes go
        // on the wire.
        stream.writeUInt32(crc32)
        return stream.toByteArray()
    }
}
