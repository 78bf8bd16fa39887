package com.drabetec.smartbike.ble.messages

/**
 * BLE sensor, sent as its name in UTF-8 with no length prefix or terminator.
 */
data class BleSensor(val id: String) : Sensor(id.toByteArray(Message.STRING_ENCODING).size) {

    /**
     * These are the same bytes whose count is passed to Sensor, so a change to the encoding here
     * must also change the size passed above.
     */
    override fun toByteArray(): ByteArray = id.toByteArray(Message.STRING_ENCODING)
}
