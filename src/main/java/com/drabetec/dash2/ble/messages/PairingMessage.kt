/*
 * Builds the pairing packet: the operation byte, a command byte, then the name encoded with
 * STRING_ENCODING and ended by a zero byte. toPacket takes its tail from toPayload, and isLong
 * measures the same two pieces so the caller can send an oversize packet through the long-message
 * path.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

class PairingMessage(val command: Command, val name: String) : Message(OPERATION) {

    enum class Command(val code: Int) {
        START_PAIRING(0),
        PAIRING_INITIATED(1),
        ERROR_FULL(2),
        ERROR_INTERNAL(3),
        DELETE_PAIRING(4),
        DELETE_INITIATED(5),
        NOT_BONDED(6);

        companion object {
            /**
             * Maps a received code back to its Command; unknown codes give null.
             */
            val map = values().associateBy(Command::code)
        }
    }

    /**
     * Compares the 2 header bytes plus the zero-terminated name against the maximum packet size.
     */
    override fun isLong() = 2 + toPayload().size > maxPacketSize

    override fun toPacket(): ByteArray {
        val payload = toPayload()
        // With a name that encodes to 4 bytes, the payload is 5 bytes and the packet is 7.
        val stream = ByteArrayOutputStream(payload.size + 2)
        stream.write(operation.code)
        stream.write(command.code)
        stream.write(toPayload())
        return stream.toByteArray()
    }

    // Name bytes followed by a zero terminator.
    fun toPayload(): ByteArray {
        val bytes = name.toByteArray(STRING_ENCODING)
        val stream = ByteArrayOutputStream(bytes.size + 1)
        stream.write(bytes)
        stream.write(0)
        return stream.toByteArray()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairingMessage) return false

        // Equality and hashCode both use command and name, so equal messages hash alike.
        if (command != other.command) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = command.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "PairingMessage(command=$command, name=$name)"
    }

    companion object {
        val OPERATION = Operation.PAIRING
    }
}
