/*
 * Message for the NONE code that serializes to an empty packet.
 */
package com.drabetec.ble.services.ftms

class NoMessage : Message(Operation.NONE) {
    override fun toPacket() = byteArrayOf()
}
