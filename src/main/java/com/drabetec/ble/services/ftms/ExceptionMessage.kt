/*
 * Wraps an exception as a NONE message; toPacket always throws NotImplementedError.
 */
package com.drabetec.ble.services.ftms

data class ExceptionMessage(val cause: Exception) : Message(Operation.NONE) {
    override fun toPacket(): ByteArray {
        throw NotImplementedError()
    }
}
