/*
 * Carries a caught exception as a message that cannot be serialized to a packet.
 */
package com.drabetec.dash2.ble.messages

data class ExceptionMessage(
  val cause: Exception?
) : Message(Operation.NONE) {
  override fun toPacket(): ByteArray {
    throw NotImplementedError()
  }

  override fun isLong(): Boolean = false
}
