/*
 * Base for fragment messages, which share the fragment operation; isLong is false, so a fragment
 * is never split again.
 */
package com.drabetec.smartbike.ble.messages

abstract class LongMessage(maxPacketSize: Int) : Message(
    OPERATION,
    maxPacketSize) {

  override val isLong: Boolean get() = false

  companion object {
    val OPERATION = Operation.LONG_MESSAGE_FRAGMENT
  }

}
