package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Request: CLOSE_PUT_CHANGES, sent after the last fragment of a put-changes transfer.
 *
 * | Field          | Type     | Length in bytes | Offset in bytes |
 * |----------------|----------|-----------------|-----------------|
 * | Operation Code | Enum:    | 1               | 0               |
 * | Command        | Enum:    | 1               | 1               |
 * |                | 0 = Apply changes |        |                 |
 * |                | 1 = Drop changes  |        |                 |
 * | Purge Deletes  | bool     | 1               | 2               |
 * | Changes CRC32  | uint32_t | 4               | 3               |
 */
data class ClosePutChangesRequest(
    val command: Command,
    val crc32: Long,
    val purgeDeletes: Boolean = false,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.CLOSE_PUT_CHANGES
    }

    enum class Command(val code: Int) {
        APPLY_CHANGES(0x00),
        DROP_CHANGES(0x01),
    }

    override fun isLong(): Boolean {
        // The packet is a fixed 7 bytes: opcode, command, purge flag and CRC32. It counts as long
        // only when maxPacketSize is under 7.
        return (1 + 1 + 1 + 4) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(1 + 1 + 1 + 4)
        stream.write(operation.code)
        // Each code is written as a single byte, so it must stay within 0 to 255.
        stream.write(command.code)
        // Purging deletes drops the tombstones on the device.
        stream.write(if (purgeDeletes) 1 else 0)
        // The CRC32 takes four bytes at offset 3. It is held in a Long so values above
        // Int.MAX_VALUE fit.
        stream.writeUInt32(crc32)
        return stream.toByteArray()
    }
}
