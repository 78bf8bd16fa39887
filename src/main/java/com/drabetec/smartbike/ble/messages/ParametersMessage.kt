/*
 * Builds and parses the three-byte PARAMETERS (code 16) packet: operation code, command code, then
 * the brake flag. toPacket and fromPacket use the same field order, so a packet written by one
 * reads back through the other. fromPacket rejects any packet whose first value is not 16, and
 * Command.valueOf rejects any command code other than 0 or 1.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.toBoolean
import com.drabetec.utils.uint8
import com.drabetec.utils.writeBoolean
import com.drabetec.utils.writeUInt8
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class ParametersMessage(val command: Command, val brakeEnabled: Boolean = false) : Message(OPERATION) {

    /**
     * A getter, so the comparison of the fixed 3 bytes with the inherited maxPacketSize runs on
     * every read.
     */
    override val isLong get() = 3 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(3)
        stream.writeUInt8(operation.code)
        stream.writeUInt8(command.code)
        stream.writeBoolean(brakeEnabled)
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.PARAMETERS

        fun fromPacket(packet: ByteArray): ParametersMessage {
            val stream = ByteBuffer.wrap(packet)
            stream.order(ByteOrder.LITTLE_ENDIAN)
            val operationCode = stream.uint8
            // Checked before the remaining fields are read, so a packet for another operation
            // fails with IOException instead of being decoded as parameters.
            if (operationCode != OPERATION.code) {
                throw IOException("Wrong operation code, expected: $OPERATION, found: $operationCode")
            }
            return ParametersMessage(
                    command = Command.valueOf(stream.uint8),
                    brakeEnabled = stream.uint8.toBoolean())
        }
    }

    enum class Command(val code: Int) {
        SET_PARAMETERS(0),
        GET_PARAMETERS(1);

        companion object {
            private val map = values().associateBy(Command::code)
            /**
             * Codes other than 0 and 1 throw IllegalArgumentException.
             */
            fun valueOf(code: Int) = map[code]
                    ?: throw IllegalArgumentException("Bad code: $code")
        }
    }
}
