package com.drabetec.dash2.ble.messages

/**
 * Outcome of a request that has no reply; it carries no bytes.
 */
class NoMessage : Message(Operation.NONE) {

    override fun isLong(): Boolean = false

    /**
     * An empty packet; it is never split, since isLong is false.
     */
    override fun toPacket() = ByteArray(0)
}
