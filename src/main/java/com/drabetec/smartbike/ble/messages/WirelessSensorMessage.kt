/*
 * Encodes a wireless sensor assignment or query: operation code, command code, then the bytes from
 * sensor.toByteArray(). isLong grows with sensor.size, so a large enough sensor payload exceeds
 * maxPacketSize.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class WirelessSensorMessage(
    val cmd: Command?,
    val sensor: Sensor
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.WIRELESS_SENSOR
    }

    enum class Command(val code: Int) {
        SET_LEFT_POWER_METER_BLE(0),
        SET_LEFT_POWER_METER_ANT(1),
        SET_HEART_RATE_BLE(2),
        SET_HEART_RATE_ANT(3),
        REMOVE_HEART_RATE(4),
        REMOVE_POWER_METER(5),
        SET_RIGHT_POWER_METER_BLE(6),
        SET_RIGHT_POWER_METER_ANT(7),
        GET_LEFT_POWER_METER(8),
        LEFT_POWER_METER_ANT(9),
        LEFT_POWER_METER_BLE(10),
        GET_RIGHT_POWER_METER(11),
        RIGHT_POWER_METER_ANT(12),
        RIGHT_POWER_METER_BLE(13);

        companion object {
            val map = values().associateBy(Command::code)
            fun fromCode(code: Int) = map[code]
        }
    }

    override val isLong: Boolean
        get() = 2 + sensor.size > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(2 + sensor.size)
        stream.write(operation.code)
        // cmd is nullable in the constructor, but the !! throws NullPointerException when it is
        // null, so only a message that carries a command can be serialized.
        stream.write(cmd!!.code)
        stream.write(sensor.toByteArray())
        return stream.toByteArray()
    }
}
