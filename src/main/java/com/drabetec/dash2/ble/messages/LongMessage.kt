/*
 * Base of fragment messages: one shared operation code, and never split again.
 */
package com.drabetec.dash2.ble.messages

abstract class LongMessage(maxPacketSize: Int) : Message(
    OPERATION,
    maxPacketSize) {

  override fun isLong(): Boolean = false

  companion object {
    val OPERATION = Operation.LONG_MESSAGE_FRAGMENT
  }
}
