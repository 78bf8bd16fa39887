/*
 * Encodes a target power as the opcode byte followed by the target, written with writeInt16 and
 * parsed back as int16.
 */
package com.drabetec.ble.services.ftms

import com.drabetec.utils.writeInt16
import java.io.ByteArrayOutputStream

data class FtmsSetTargetPowerMessage(val target: Int = 0) : Message(OPERATION) {
    override fun toPacket() = ByteArrayOutputStream(3).run {
        write(operation.code)
        writeInt16(target)
        toByteArray()
    }

    companion object {
        val OPERATION = Operation.SET_TARGET_POWER
    }
}
