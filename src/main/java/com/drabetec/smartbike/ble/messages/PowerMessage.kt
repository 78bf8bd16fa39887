/*
 * Builds the six-byte POWER (code 2) packet: operation code, command code, then the power as a
 * little-endian 32-bit int counted in half units. Command lists three requests and is looked up by
 * code with either a nullable or a throwing variant.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt8
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class PowerMessage(val command: Command, val power: Int = 0) : Message(OPERATION) {

    /**
     * Declared size is 6; toPacket writes 2 + 4 bytes.
     */
    override val isLong get() = 6 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(6)
        stream.writeUInt8(operation.code)
        stream.writeUInt8(command.code)
        // Power is sent in units of 0.5
        val buffer = ByteBuffer.allocate(4)
        // Little-endian is set on this buffer only; the stream itself has no byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // Dividing by 0.5f doubles the value in float and then truncates it, so power 150 gives
        // 300, sent as bytes 2C 01 00 00.
        buffer.putInt((power / 0.5f).toInt())
        stream.write(buffer.array())
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.POWER
    }

    enum class Command(val code: Int) {
        SET_TARGET_POWER(0),
        GET_CALCULATED_POWER(1),
        GET_LAST_POWER(2);

        companion object {
            private val map = values().associateBy(Command::code)
            fun fromCode(code: Int) = map[code]
            /**
             * Unknown codes such as 3 throw, while fromCode returns null.
             */
            fun valueOf(code: Int) = map[code]
                    ?: throw IllegalArgumentException("Bad code: $code")
        }
    }
}
