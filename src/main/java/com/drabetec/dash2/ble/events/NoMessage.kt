package com.drabetec.dash2.ble.events

/**
 * A message indicating no content.
 */
class NoMessage : BaseEventMessage(0xFE) {

    override fun toPacket(): ByteArray {
        TODO()
    }
}
