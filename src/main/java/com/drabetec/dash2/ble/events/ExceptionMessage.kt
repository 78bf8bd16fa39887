package com.drabetec.dash2.ble.events

/**
 * A message indicating an exception.
 */
data class ExceptionMessage (
    /**
     * Cause exception.
     */
    val cause: Exception?
) : BaseEventMessage(0xFE) {

    /**
     * Calling this throws NotImplementedError. The message uses id 0xFE.
     */
    override fun toPacket(): ByteArray {
        TODO()
    }
}
