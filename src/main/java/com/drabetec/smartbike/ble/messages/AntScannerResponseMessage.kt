/*
 * Packet form of the ANT scanner status event, sharing ANT_SCANNER with AntScannerMessage. A
 * status alone gives 2 bytes. With a device type it gives 6 bytes: operation, status, type, rssi
 * and the 2-byte ANT id.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

/**
 * Scan status from the bike. Found sensors also carry their device type, rssi and ANT id; they
 * arrive as events while the scan runs.
 */
data class AntScannerResponseMessage(
    val status: Status,
    val deviceType: DeviceType? = null,
    val rssi: Int = 0,
    val antId: Int = 0
) : EventMessage(OPERATION) {

    /**
     * Uses the full 6-byte size even when no device type is sent.
     */
    override val isLong get() = 6 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(6)
        stream.write(operation.code)
        stream.write(status.code)
        if (deviceType != null) {
            stream.write(deviceType.code)
            // Only the low 8 bits are written, so an rssi of -60 becomes 0xC4.
            stream.write(rssi)
            // Little-endian: ANT id 0x1234 is written as 0x34, 0x12.
            stream.writeUInt16(antId)
        }
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.ANT_SCANNER
    }

    enum class Status(val code: Int) {
        ERROR(0),
        SCANNING(1),
        DISCOVERED(2),
        SCANNING_SENSOR_FOUND(3);

        companion object {
            private val map = values().associateBy(Status::code)
            /**
             * Unknown codes give null.
             */
            fun fromCode(code: Int) = map[code]
        }
    }

    /**
     * ANT+ device type numbers.
     */
    enum class DeviceType(val code: Int) {
        BIKE_POWER(0x0B),
        HEART_RATE(0x78),
        SPEED_CADENCE(0x79),
        CADENCE(0x7A),
        SPEED(0x7B);

        companion object {
            private val map = values().associateBy(DeviceType::code)
            fun fromCode(code: Int) = map[code]
        }
    }
}
