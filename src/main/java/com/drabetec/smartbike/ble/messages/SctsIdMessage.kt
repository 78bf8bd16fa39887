/*
 * Encodes a two-byte packet of the operation code followed by the id, of which
 * ByteArrayOutputStream.write keeps only the low eight bits.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class SctsIdMessage(val id: Int = 0) : Message(
        operation = OPERATION
) {

    override val isLong: Boolean get() {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val packet = ByteArrayOutputStream(2)
        packet.write(operation.code)
        packet.write(id)
        return packet.toByteArray()
    }

    companion object {
        val OPERATION = Operation.SCTS_ID
    }

}
