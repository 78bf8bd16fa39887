/*
 * Encodes indoor bike simulation parameters as seven bytes: opcode, wind speed, grade, crr and cw.
 */
package com.drabetec.ble.services.ftms

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class FtmsSetIndoorBikeParametersMessage(
    val windSpeed: Int = 0,
    val grade: Float = 0f,
    val crr: Int = 0,
    val cw: Int = 0
) : Message(OPERATION) {
    /**
     * Capacity 7 matches the bytes written. For example, grade 2.5 becomes 250, and toInt
     * truncates, so 0.019 becomes 1.
     */
    override fun toPacket() = ByteArrayOutputStream(7).run {
        write(operation.code)
        writeUInt16(windSpeed)
        // grade is sent in hundredths
        writeUInt16((grade * 100).toInt())
        // write keeps only the low 8 bits, so 300 is sent as 44.
        write(crr)
        write(cw)
        toByteArray()
    }

    companion object {
        val OPERATION = Operation.SET_INDOOR_BIKE_SIMULATION_PARAMETERS
    }
}
