package com.drabetec.ble.services.cps

import com.drabetec.utils.int16
import com.drabetec.utils.uint16
import com.drabetec.utils.uint8
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class CpsMeasurementMessage(
    val command: Command,
    val flags: MeasurementFlags,
    val instantPower: Int,
    val balance: Double,
    val accumTorque: Double,
    val accumCrankRevs: Int,
    val lastCrankEventTime: Double
) : Message(CpsGetCrankLengthMessage.OPERATION) {

    enum class Command(val code: Int) {
        SUBSCRIBE(0x0),
        UNSUBSCRIBE(0x1),
        EVENT(0x2);

        companion object {
            private val map = values().associateBy(Command::code)
        }
    }

    /**
     * Decodes the low six bits of flags; each property is true only when its bit is set.
     */
    data class MeasurementFlags(
        val flags: Int
    ) {
        /**
         * Example: flags 0x21 sets balance (bit 0) and crankRev (bit 5); every other property is
         * false.
         */
        val balance = (flags and 1) > 0
        private val balanceRef = ((flags shr 1) and 1) > 0
        /**
         * Bit 2; bit 3, read just below, is kept private.
         */
        val accumTorque = ((flags shr 2) and 1) > 0
        private val accumTorqueSource = ((flags shr 3) and 1) > 0
        val wheelRev = ((flags shr 4) and 1) > 0
        val crankRev = ((flags shr 5) and 1) > 0
    }

    companion object {
        /**
         * Reads a Cycling Power Measurement notification: 16-bit flags and signed power, then the
         * optional fields the flags announce, in the order the service defines them.
         */
        fun fromPacket(packet: ByteArray): CpsMeasurementMessage {
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
            val flags = MeasurementFlags(buffer.uint16)
            val instantPower = buffer.int16
            // Balance is sent in half percent, torque in 1/32 Nm.
            val balance = if (flags.balance) buffer.uint8 / 2.0 else 0.0
            val accumTorque = if (flags.accumTorque) buffer.uint16 / 32.0 else 0.0
            // Wheel revolution data (32-bit revolutions, 16-bit event time) is skipped.
            if (flags.wheelRev) {
                buffer.position(buffer.position() + 6)
            }
            var accumCrankRevs = 0
            var lastCrankEventTime = 0.0
            if (flags.crankRev) {
                accumCrankRevs = buffer.uint16
                // The event time is sent in 1/1024 s.
                lastCrankEventTime = buffer.uint16 / 1024.0
            }
            return CpsMeasurementMessage(
                Command.EVENT,
                flags,
                instantPower,
                balance,
                accumTorque,
                accumCrankRevs,
                lastCrankEventTime
            )
        }
    }
}
