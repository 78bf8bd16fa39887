/*
 * Encodes a three-byte error packet: the operation code, opCode (default 0x00) and the error code.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class ErrorMessage(
    val opCode: Int = 0x00,
    val error: Companion.Error
) : Message(OPERATION) {

    /**
     * True only when maxPacketSize is below the packet's 3 bytes.
     */
    override val isLong: Boolean
        get() = 3 > maxPacketSize

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(3).let {
            it.write(operation.code)
            it.write(opCode)
            it.write(error.code)
            it.toByteArray()
        }
    }

    companion object {
        @JvmField
        val OPERATION = Operation.ERROR

        enum class Error(val code: Int) {
            ERROR_INVALID_ARGS(0x0),
            ERROR_INVALID_STATE(0x1);

            companion object {
                @JvmField
                val map = values().associateBy(Error::code)
                /**
                 * Returns null for a code with no matching Error.
                 */
                fun fromKind(kind: Int) = map[kind]
            }
        }
    }
}
