/*
 * Serializes a POWER_DATA (code 8) message into a 15-byte packet. The fields go in this order:
 * operation, command, a validity bit mask, instant and accumulated power as 32-bit values, a
 * 16-bit cadence, then the distribution and lrDiff bytes. No parser is defined here, and Command
 * offers both a nullable lookup and a throwing one.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import com.drabetec.utils.writeUInt32
import com.drabetec.utils.writeUInt8
import java.io.ByteArrayOutputStream

data class PowerDataMessage(
        val command: Command,
        val fieldsValidBitMask: Int = 0,
        val instantPower: Long = 0,
        val accumPower: Long = 0,
        val cadence: Int = 0,
        val distribution: Int = 0,
        val lrDiff: Int = 0) : EventMessage(OPERATION) {

    /**
     * The fixed 15 is 1+1+1+4+4+2+1+1 bytes, going by the writer names, compared with the
     * inherited maxPacketSize.
     */
    override val isLong get() = 15 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(15)
        stream.writeUInt8(operation.code)
        stream.writeUInt8(command.code)
        stream.writeUInt8(fieldsValidBitMask)
        stream.writeUInt32(instantPower)
        stream.writeUInt32(accumPower)
        stream.writeUInt16(cadence)
        stream.writeUInt8(distribution)
        stream.writeUInt8(lrDiff)
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.POWER_DATA
    }

    enum class Command(val code: Int) {
        SUBSCRIBE(0x00),
        UNSUBSCRIBE(0x01),
        EVENT(0x02);

        companion object {
            private val map = values().associateBy(Command::code)
            /**
             * Returns null for an unknown code such as 3, where valueOf throws.
             */
            fun fromCode(code: Int) = map[code]
            fun valueOf(code: Int) = map[code]
                    ?: throw IllegalArgumentException("Bad code: $code")
        }
    }
}
