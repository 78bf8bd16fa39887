/*
 * Parses the device's reply to a factory control request and can encode it again as two bytes: the
 * operation code and then the command code. fromPacket checks the operation code before it looks
 * up the command.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.uint8
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class FactoryControlResponseMessage(val command: Command) : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.FACTORY_CONTROL

        fun fromPacket(packet: ByteArray): FactoryControlResponseMessage {
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)

            val operationCode = buffer.uint8

            // A packet for any other operation is rejected with IOException instead of being read
            // as a factory reply.
            if (operationCode != OPERATION.code) {
                throw IOException("Wrong operation code, expected: $OPERATION, found: $operationCode")
            }

            val commandCode = buffer.uint8
            // A command code missing from Command.map raises IllegalArgumentException, so
            // fromPacket never returns a null command.
            val command = Command.map[commandCode] ?: throw IllegalArgumentException("Bad code: $commandCode")

            return FactoryControlResponseMessage(command)
        }
    }

    override val isLong: Boolean get() {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(2).apply {
            write(operation.code)
            write(command.code)
        }.toByteArray()
    }
}
