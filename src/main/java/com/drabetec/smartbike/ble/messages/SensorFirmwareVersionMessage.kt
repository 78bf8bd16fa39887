/*
 * Encodes a two-byte firmware version request of operation code and command value, and defines the
 * command codes that the response parser maps back to message types.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class SensorFirmwareVersionMessage(val command: Command) : Message(
        operation = OPERATION
) {

    override val isLong: Boolean get() {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val packet = ByteArrayOutputStream(2)
        packet.write(operation.code)
        packet.write(command.value)
        return packet.toByteArray()
    }

    enum class Command(val value: Int) {
        SUBSCRIBE(0),
        UNSUBSCRIBE(1),
        GET_LEFT_FIRMWARE_VERSION(2),
        NO_FIRMWARE_VERSION(3),
        GET_RIGHT_FIRMWARE_VERSION(4),
        FIRMWARE_VERSION(0xA);

        companion object {
            val map = Command.values().associateBy(Command::value)
            /**
             * Unlike the enum's name-based valueOf, this overload looks up the numeric value and
             * throws IllegalArgumentException for an unknown code such as 5.
             */
            fun valueOf(value: Int) = map[value] ?: throw IllegalArgumentException("Bad value: $value")
        }
    }

    companion object {
        val OPERATION = Operation.SENSOR_FIRMWARE_VERSION
    }

}
