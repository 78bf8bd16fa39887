/*
 * Encodes a resistance level as two bytes: the opcode, then the resistance.
 */
package com.drabetec.ble.services.ftms

import java.io.ByteArrayOutputStream

data class FtmsSetResistanceLevelMessage(val resistance: Int = 0) : Message(OPERATION) {
    override fun toPacket() = ByteArrayOutputStream(3).run {
        write(operation.code)
        // Only the low 8 bits are kept, so 256 is sent as 0.
        write(resistance)
        toByteArray()
    }

    companion object {
        val OPERATION = Operation.SET_RESISTANCE_LEVEL
    }
}
