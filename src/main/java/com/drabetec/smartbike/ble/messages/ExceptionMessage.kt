/*
 * Wraps a nullable exception under Operation.NONE. toPacket always throws NotImplementedError.
 */
package com.drabetec.smartbike.ble.messages

data class ExceptionMessage(
    val cause: Exception?
) : Message(Operation.NONE) {

    override val isLong: Boolean
        get() = false

    override fun toPacket(): ByteArray {
        throw NotImplementedError()
    }
}
