/*
 * Parses an incoming firmware version packet into a message object. After the leading operation
 * code is checked, the second byte picks the result type: the left and right version queries yield
 * a verbose message, and every other command yields a binary one. Each branch rewraps the whole
 * packet and reads it again from the first byte, checking that message type's own operation code
 * before reading its fields.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.uint16
import com.drabetec.utils.uint8
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN

object SensorFirmwareVersionResponseMessage {

    val OPERATION = Operation.SENSOR_FIRMWARE_VERSION

    fun fromPacket(packet: ByteArray): Message {
        val buffer = ByteBuffer.wrap(packet)
        // Multi-byte fields are read in little-endian order; each branch's fresh buffer sets this
        // again.
        buffer.order(LITTLE_ENDIAN)
        val operationCode = buffer.uint8
        if (OPERATION.code != operationCode) {
            throw IOException("Wrong operation code, expected: ${OPERATION.code}, found: $operationCode")
        }
        // An unknown command byte makes valueOf throw IllegalArgumentException rather than return
        // a message.
        return when (SensorFirmwareVersionMessage.Command.valueOf(buffer.uint8)) {
            SensorFirmwareVersionMessage.Command.GET_LEFT_FIRMWARE_VERSION,
            SensorFirmwareVersionMessage.Command.GET_RIGHT_FIRMWARE_VERSION -> {
                val packet = ByteBuffer.wrap(packet)
                packet.order(LITTLE_ENDIAN)
                val operationCode = packet.uint8
                if (SensorFirmwareVersionVerboseMessage.OPERATION.code != operationCode) {
                    throw IOException("Wrong operation code, expected: ${SensorFirmwareVersionVerboseMessage.OPERATION.code}, found: $operationCode")
                }
                val command = SensorFirmwareVersionMessage.Command.valueOf(packet.uint8)
                // A packet of only the two header bytes yields a verbose message built from the
                // command alone.
                if (packet.hasRemaining()) {
                    SensorFirmwareVersionVerboseMessage(
                            command,
                            packet.uint16,
                            if (packet.remaining() > 0) {
                                val bytes = ByteArray(packet.remaining())
                                packet.get(bytes, 0, bytes.size)
                                String(bytes, Charsets.UTF_8)
                            } else {
                                ""
                            }
                    )
                } else {
                    SensorFirmwareVersionVerboseMessage(command)
                }
            }
            SensorFirmwareVersionMessage.Command.SUBSCRIBE,
            SensorFirmwareVersionMessage.Command.UNSUBSCRIBE,
            SensorFirmwareVersionMessage.Command.NO_FIRMWARE_VERSION,
            SensorFirmwareVersionMessage.Command.FIRMWARE_VERSION -> {
                val packet = ByteBuffer.wrap(packet)
                packet.order(LITTLE_ENDIAN)
                val operationCode = packet.uint8
                if (SensorFirmwareVersionBinaryMessage.OPERATION.code != operationCode) {
                    throw IOException("Wrong operation code, expected: ${SensorFirmwareVersionBinaryMessage.OPERATION.code}, found: $operationCode")
                }
                val command = SensorFirmwareVersionMessage.Command.valueOf(packet.uint8)
                // Once any byte follows the header, all seven field bytes are read: three single
                // bytes, then two two-byte values.
                if (packet.hasRemaining()) {
                    SensorFirmwareVersionBinaryMessage(
                            command,
                            packet.uint8,
                            packet.uint8,
                            packet.uint8,
                            packet.uint16,
                            packet.uint16
                    )
                } else {
                    SensorFirmwareVersionBinaryMessage(command)
                }
            }
        }
    }

}
