/*
 * Holds a Model.Changes value as a Message under Operation.NONE that reports itself as not long
 * and yields an empty packet.
 */
package com.drabetec.dash2.ble.commands

import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.Operation
import com.drabetec.dash2.protobuf.Model

class ChangesResponse(val changes: Model.Changes)
    : Message(Operation.NONE) {

    override fun isLong(): Boolean {
        return false
    }

    override fun toPacket(): ByteArray {
        return byteArrayOf()
    }

}
