/*
 * Serializes a POWER_METER_PAIRING (code 10) message. The packet holds the operation and command
 * bytes, a scaled crank length, and then the ANT id and serial number of the left device followed
 * by those of the right. No parser is defined here, and Command offers a nullable fromCode beside
 * a throwing valueOf.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import com.drabetec.utils.writeUInt32
import com.drabetec.utils.writeUInt8
import java.io.ByteArrayOutputStream

data class PowerMeterPairingMessage(
        val command: Command,
        val crankLength: Int = 0,
        val leftAntId: Int = 0,
        val leftSerialNumber: Long = 0,
        val rightAntId: Int = 0,
        val rightSerialNumber: Long = 0) : EventMessage(OPERATION) {

    /**
     * Compares a fixed declared size of 14 with the inherited maxPacketSize on each read.
     */
    override val isLong get() = 14 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(14)
        stream.writeUInt8(operation.code)
        stream.writeUInt8(command.code)
        // Integer arithmetic: crankLength 172500 gives 345000 / 1000 = 345, and any value below
        // 500 becomes 0.
        stream.writeUInt16((crankLength * 2) / 1000)
        stream.writeUInt16(leftAntId)
        stream.writeUInt32(leftSerialNumber)
        stream.writeUInt16(rightAntId)
        stream.writeUInt32(rightSerialNumber)
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.POWER_METER_PAIRING
    }

    enum class Command(val code: Int) {
        GET_STATUS(0),
        DEVICES_ARE_PAIRED(1),
        DEVICE_IS_NOT_PAIRED(2),
        RESTART_PAIRING(3),
        IN_PROGRESS(4),
        FAILED(5);

        companion object {
            private val map = values().associateBy(Command::code)
            fun fromCode(code: Int) = map[code]
            /**
             * Codes above 5 or below 0 throw IllegalArgumentException.
             */
            fun valueOf(code: Int) = map[code]
                    ?: throw IllegalArgumentException("Bad code: $code")
        }
    }
}
