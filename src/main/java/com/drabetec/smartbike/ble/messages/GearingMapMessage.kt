/*
 * Sends a block of gearing map bytes as one fragment, prefixed by the gearing operation and
 * fragment sub-operation codes; no reply is expected.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class GearingMapMessage(val data: ByteArray) : Message(OPERATION) {

    companion object {
        val OPERATION = Operation.GEARING
        val SUB_OPERATION = GearingSubOperation.FRAGMENT
    }

    override val hasResponse: Boolean get() {
        return false
    }

    /**
     * Compares array contents, because the data-class default would compare the ByteArray
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GearingMapMessage

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    override val isLong: Boolean get() {
        // Two header bytes come before the data, so 19 data bytes make a 21-byte packet.
        return data.size + 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(2).apply {
            write(operation.code)
            write(SUB_OPERATION.code)
            write(data)
        }.toByteArray()
    }

}
