/*
 * Builds the zero-reset event packet exchanged over BLE. The data class holds a command, a sensor
 * status and offset fields, and toPacket writes them in a fixed order after the operation code
 * handed to EventMessage. The nested Command and SensorStatus enums map wire codes to constants
 * and back. SensorStatus also converts to the link layer's ZeroResetStatus. The defaults let a
 * request be built from a command alone.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.link.events.ZeroResetStatus
import com.drabetec.utils.writeInt16
import com.drabetec.utils.writeUInt16
import com.drabetec.utils.writeUInt32
import java.io.ByteArrayOutputStream

data class ZeroResetMessage(
        val command: Command,
        val sensorStatus: SensorStatus = SensorStatus.INITIATED,
        val fieldsValidBitMask: Int = 0,
        val leftOffset: Int = 0,
        val rightOffset: Int = 0,
        val manufacturerCode: Long = 0,
        val companyId: Int = 0,
        val torqueOffset: Int = 0
    ) :
        EventMessage(OPERATION) {

    companion object {
        val OPERATION = Operation.ZERO_RESET

        // Encoded packet length in bytes
        private const val size = 20
    }

    /**
     * This is true when the declared encoded length exceeds maxPacketSize.
     */
    override val isLong: Boolean
        get() = size > maxPacketSize

    /**
     * The size argument only sets the initial buffer capacity, and the stream grows as needed. The
     * write order below is the wire layout, so reordering these lines changes the packet.
     */
    override fun toPacket(): ByteArray =
            ByteArrayOutputStream(size).also {
                with(it) {
                    // ByteArrayOutputStream.write keeps only the low 8 bits of an Int, so each
                    // code and the bit mask must fit in one byte.
                    write(operation.code)
                    write(command.code)
                    write(sensorStatus.code)
                    write(fieldsValidBitMask)
                    writeInt16(leftOffset)
                    writeInt16(rightOffset)
                    writeUInt32(manufacturerCode)
                    writeUInt16(companyId)
                    writeInt16(torqueOffset)
                }
            }.toByteArray()

    enum class Command(val code: Int) {
        REQUEST_ZERO_RESET(0x00),
        RESPONSE_ZERO_RESET(0x01);

        companion object {
            /**
             * The lookup map is built once per enum from its constants.
             */
            private val map = values().associateBy { it.code }
            /**
             * This returns null for a code with no matching constant, so callers must handle
             * unknown bytes.
             */
            fun fromCode(code: Int) = map[code]
        }
    }

    enum class SensorStatus(val code: Int) {
        INITIATED(0x00),
        SUCCESS(0x01),
        ERROR_NO_CONNECTION(0x02),
        ERROR_TIMEOUT(0x03),
        ERROR_REQUEST(0x04),
        ERROR_INVALID_CRANK_POSITION(0x05),
        MANUFACTURER_CODE(0x06);

        companion object {
            private val map = values().associateBy { it.code }
            fun fromCode(code: Int) = map[code]
        }

        /**
         * The when is an exhaustive expression, so adding a SensorStatus constant fails to compile
         * until a branch is added here.
         */
        fun toZeroResetStatus() =
            when(this) {
                INITIATED -> ZeroResetStatus.INITIATED
                SUCCESS -> ZeroResetStatus.SUCCESS
                ERROR_NO_CONNECTION -> ZeroResetStatus.ERROR_NO_CONNECTION
                ERROR_TIMEOUT -> ZeroResetStatus.ERROR_TIMEOUT
                ERROR_REQUEST -> ZeroResetStatus.ERROR_REQUEST
                ERROR_INVALID_CRANK_POSITION -> ZeroResetStatus.ERROR_INVALID_CRANK_POSITION
                MANUFACTURER_CODE -> ZeroResetStatus.MANUFACTURER_CODE
            }
    }
}
