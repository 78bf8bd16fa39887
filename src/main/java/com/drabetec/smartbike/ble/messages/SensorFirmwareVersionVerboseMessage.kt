/*
 * Serializes a sensor firmware version message: operation code byte, command value byte, antId
 * through writeUInt16, then the version string as UTF-8 bytes with no length prefix, so its length
 * is given only by where the packet ends.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class SensorFirmwareVersionVerboseMessage(
    val command: SensorFirmwareVersionMessage.Command,
    val antId: Int = 0,
    val version: String = ""
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.SENSOR_FIRMWARE_VERSION
    }
    override val isLong
        get() = 4 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(4 + version.length)
        stream.write(operation.code)
        stream.write(command.value)
        stream.writeUInt16(antId)
        stream.write(version.toByteArray())
        return stream.toByteArray()
    }
}
