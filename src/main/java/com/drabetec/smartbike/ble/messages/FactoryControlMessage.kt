package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.crc8
import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

/**
 * Request sent under the factory control operation. The ANT ids and serial number are used only by
 * SET_UICR.
 */
data class FactoryControlMessage(val command: Command,
                                 val leftPowerMeterAntId: Int = 0,
                                 val rightPowerMeterAntId: Int = 0,
                                 val serialNumber: String = "") : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.FACTORY_CONTROL
    }

    /**
     * Tests only the two-byte header (operation plus command) against maxPacketSize.
     */
    override val isLong: Boolean get() {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        return when (command) {
            // The erase command carries a fixed confirmation string
            Command.FACTORY_RESET -> ByteArrayOutputStream(14).apply {
                write(operation.code)
                write(command.code)
                write("ErAsE_BikE|0".toByteArray())
            }.toByteArray()
            // Payload: both ANT ids and 11 serial number bytes, followed by its CRC-8
            Command.SET_UICR -> ByteArrayOutputStream(18).apply {
                write(operation.code)
                write(command.code)
                val data = ByteArrayOutputStream(16).apply {
                    writeUInt16(leftPowerMeterAntId)
                    writeUInt16(rightPowerMeterAntId)
                    // The serial number must encode to at least 11 bytes or this write throws. Any
                    // bytes past the 11th are dropped.
                    write(serialNumber.toByteArray(), 0, 11)
                }.toByteArray()
                write(data)
                // The CRC covers only the 15 payload bytes, not the operation and command bytes
                // before them.
                write(crc8(data).toInt())
            }.toByteArray()
            else -> ByteArrayOutputStream(2).apply {
                write(operation.code)
                write(command.code)
            }.toByteArray()
        }

    }
}
