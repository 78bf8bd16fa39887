/*
 * Battery percent request, made of the operation, a command byte with GET_BATTERY_PERCENT as its
 * only value, and a percent byte that defaults to 0.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class BatteryPercentMessage(
    val command: Command,
    val batteryPercent: Byte = 0
) : Message(OPERATION) {

    /**
     * Three bytes: operation, command and the battery percent.
     */
    override val isLong get() = 3 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(3)
        stream.write(operation.code)
        stream.write(command.code)
        // The byte's bits are written unchanged, so -1 is sent as 0xFF.
        stream.write(batteryPercent.toInt())
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.BATTERY_PERCENT
    }

    enum class Command(val code: Int) {
        GET_BATTERY_PERCENT(0);

        companion object {
            private val map = values().associateBy(Command::code)
            /**
             * Unknown codes give null.
             */
            fun fromCode(code: Int) = map[code]
        }
    }
}
