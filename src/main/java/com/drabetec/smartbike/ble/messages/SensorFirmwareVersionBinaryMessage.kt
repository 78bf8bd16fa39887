/*
 * Encodes the binary firmware version event as nine bytes: operation code, command value, one byte
 * each for major, minor and patch, then two-byte manufacturer and ANT ids.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class SensorFirmwareVersionBinaryMessage(
        val command: SensorFirmwareVersionMessage.Command,
        val major: Int = 0,
        val minor: Int = 0,
        val patch: Int = 0,
        val manufacturerId: Int = 0,
        val antId: Int = 0
) : EventMessage(
        operation = OPERATION
) {

    override val isLong: Boolean get() {
        return 9 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val packet = ByteArrayOutputStream(9)
        packet.write(operation.code)
        packet.write(command.value)
        // Each of these single-byte writes keeps only the low eight bits, so a version part above
        // 255 wraps.
        packet.write(major)
        packet.write(minor)
        packet.write(patch)
        packet.writeUInt16(manufacturerId)
        packet.writeUInt16(antId)
        return packet.toByteArray()
    }

    companion object {
        val OPERATION = Operation.SENSOR_FIRMWARE_VERSION
    }

}
