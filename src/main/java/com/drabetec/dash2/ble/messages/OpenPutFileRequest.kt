/*
 * Encodes an OPEN_PUT_FILE request, which announces an upload by its fragment count, file size and
 * destination path. toPacket writes the operation byte and two uint32 values, then the toPayload
 * bytes, so the path starts at offset 9. Those bytes are the path in STRING_ENCODING plus a 0x00
 * terminator.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

/**
 * Request: OPEN_PUT_FILE
 *
 * | Field            | Type                  | Length in bytes | Offset in bytes |
 * |------------------|-----------------------|-----------------|-----------------|
 * | Operation Code   | Enum:                 | 1               | 0               |
 * | Total Fragments  | uint32_t              | 4               | 1               |
 * | File Size        | uint32_t              | 4               | 5               |
 * | Path             | nul-terminated string | variable        | 9               |
 */
data class OpenPutFileRequest(
    val totalFragmentCount: Long,
    val fileSize: Long,
    val path: String,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_PUT_FILE
    }

    override fun isLong(): Boolean {
        // This is counted from path.length. For example, a 20-character path gives 1 + 4 + 4 + 20
        // + 1 = 30, compared with maxPacketSize. A character that takes several encoded bytes
        // makes the real packet longer than this count.
        return (1 + 4 + 4 + path.length + 1) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val payload = toPayload()
        val stream = ByteArrayOutputStream(1 + 4 + 4 + payload.size)
        stream.write(operation.code)
        stream.writeUInt32(totalFragmentCount)
        stream.writeUInt32(fileSize)
        stream.write(toPayload())
        return stream.toByteArray();
    }

    fun toPayload(): ByteArray {
        val nameBytes = path.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(nameBytes.size + 1)
        stream.write(nameBytes)
        // The 0x00 ends the nul-terminated path field, so a path containing U+0000 would be cut
        // short there by a reader of that field.
        stream.write(0x00)
        return stream.toByteArray()
    }
}
