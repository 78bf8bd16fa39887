/*
 * Encodes a get or set request for user and equipment weight as a 6-byte packet: operation code,
 * command code, then each weight as a 16-bit value written by writeUInt16.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class WeightMessage(
    val command: Command,
    val userWeightKg: Float = 0f,
    val equipmentWeightKg: Float = 0f
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.USER_WEIGHT
    }

    enum class Command(val code: Int) {
        GET_WEIGHT(0),
        SET_WEIGHT(1);

        companion object {
            val map = values().associateBy(Command::code)
            fun fromCode(code: Int) = map[code]
        }
    }
    override val isLong
        get() = 6 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(6)
        stream.write(operation.code)
        stream.write(command.code)
        // weights are sent in units of 0.01 kg
        stream.writeUInt16((userWeightKg / .01f).toInt())
        // Each weight is divided and then truncated by toInt, so 72.5 kg is sent as 7250 and any
        // part below 0.01 kg is dropped.
        stream.writeUInt16((equipmentWeightKg / .01f).toInt())
        return stream.toByteArray()
    }
}
