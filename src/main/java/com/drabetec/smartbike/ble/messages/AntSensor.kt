package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

/**
 * ANT sensor, sent as its 16-bit device number.
 */
data class AntSensor(val id: Int) : Sensor(2) {

    /**
     * size is 2 from Sensor(2), matching the two bytes of the 16-bit id.
     */
    override fun toByteArray(): ByteArray = ByteArrayOutputStream(size).apply {
        writeUInt16(id)
    }.toByteArray()
}
