/*
 * Encodes a resistance request as three bytes: the operation code, the command code, then the
 * resistance scaled into one byte.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

data class ResistanceMessage(val command: Command, val resistance: Int = 0) : Message(
        operation = OPERATION
) {

    override val isLong: Boolean get() {
        return 3 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val packet = ByteArrayOutputStream(3)
        packet.write(operation.code)
        packet.write(command.code)
        // Scale so that a resistance of 200 maps to 255
        packet.write((resistance * 1.275f).roundToInt())
        return packet.toByteArray()
    }

    enum class Command(val code: Int) {
        GET_RESISTANCE(0),
        SET_RESISTANCE(1);

        companion object {
            val map = Command.values().associateBy(Command::code)
            /**
             * Returns null for a code with no matching command.
             */
            fun fromCode(code: Int) = map[code]
        }
    }

    companion object {
        val OPERATION = Operation.RESISTANCE
    }

}
