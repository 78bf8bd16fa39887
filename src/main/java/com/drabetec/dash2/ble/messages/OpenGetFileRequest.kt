/*
 * Encodes an OPEN_GET_FILE request, which starts or aborts a file fetch for a path. toPacket
 * writes the operation byte and the command byte, then the bytes from toPayload. Those bytes are
 * the path encoded with STRING_ENCODING, followed by one 0x00 terminator.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

/**
 * Request: OPEN_GET_FILE
 *
 * | Field          | Type                 | Length in bytes | Offset in bytes |
 * |----------------|----------------------|-----------------|-----------------|
 * | Operation Code | Enum:                | 1               | 0               |
 * | Command        | Enum:                | 1               | 1               |
 * |                | 0 = Get              |                 |                 |
 * |                | 1 = Abort            |                 |                 |
 * | Path Name      | nul-terminted string | variable        | 2               |
 */
data class OpenGetFileRequest(
    val command: Command,
    val path: String) : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.OPEN_GET_FILE
    }

    override fun isLong(): Boolean {
        // This uses path.length in characters, not the encoded byte count. For example, a
        // 10-character path gives 1 + 1 + 10 + 1 = 13, which matches the packet size only when
        // each character encodes to one byte.
        return (1 + 1 + path.length + 1) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val payload = toPayload()
        // The payload size is used only as the buffer's starting capacity, and
        // ByteArrayOutputStream grows past it if needed.
        val stream = ByteArrayOutputStream(1 + 1 + payload.size)
        stream.write(operation.code)
        stream.write(command.code)
        stream.write(toPayload())
        return stream.toByteArray()
    }

    fun toPayload(): ByteArray {
        val nameBytes = path.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(nameBytes.size + 1)
        stream.write(nameBytes)
        // The 0x00 marks the end of the path for the receiver, so a path containing U+0000 would
        // be read as ending there.
        stream.write(0x00)
        return stream.toByteArray()
    }

    enum class Command(val code: Int) {
        GET(0),
        ABORT(1),
        ;

        companion object {
            private val map = values().associateBy(Command::code)
            /**
             * Codes other than 0 and 1 give null.
             */
            fun fromCode(type: Int) = map[type]
        }
    }
}
