/*
 * Builds the power meter pairing request packet: the operation code and command byte, followed by
 * a two-byte crank length field only when crankLength is non-zero.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class PowerMeterPairingRequestMessage(
        val command: PowerMeterPairingMessage.Command,
        val crankLength: Int = 0
) : Message(
        operation = OPERATION) {

    override val isLong: Boolean get() {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        if (crankLength == 0) {
            val packet = ByteArrayOutputStream(2)
            packet.write(operation.code)
            packet.write(command.code)
            return packet.toByteArray()
        } else {
            val packet = ByteArrayOutputStream(4)
            packet.write(operation.code)
            packet.write(command.code)
            // Integer arithmetic truncates: a crankLength of 172500 becomes 345000 / 1000 = 345
            // before the two-byte write.
            packet.writeUInt16(crankLength * 2 / 1000)
            return packet.toByteArray()
        }
    }

    companion object {
        val OPERATION = Operation.POWER_METER_PAIRING
    }

}
