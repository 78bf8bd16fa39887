/*
 * Message for operation NONE (code 251) whose packet is empty and which is never long.
 */
package com.drabetec.smartbike.ble.messages

class NoMessage : Message(Operation.NONE) {

    override val isLong = false

    override fun toPacket() = ByteArray(0)
}
