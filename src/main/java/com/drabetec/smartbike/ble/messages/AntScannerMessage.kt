package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

/**
 * Starts an ANT scan on the bike for the given number of time units.
 */
data class AntScannerMessage(val timeUnits: Int) : Message(OPERATION) {

    /**
     * The packet is 2 bytes, so it counts as long only when maxPacketSize is below 2, for example
     * 1.
     */
    override val isLong get() = 2 > maxPacketSize

    /**
     * Two bytes: operation, then the time units, which keep only their low 8 bits.
     */
    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(2)
        stream.write(operation.code)
        stream.write(timeUnits)
        return stream.toByteArray()
    }

    companion object {
        val OPERATION = Operation.ANT_SCANNER
    }
}
