/*
 * Message for the RESPONSE code, with no payload, that serializes to an empty packet.
 */
package com.drabetec.ble.services.ftms

class ResponseMessage : Message(Operation.RESPONSE) {
    override fun toPacket() = byteArrayOf()
}
