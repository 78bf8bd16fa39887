/*
 * Version query that is a single opcode byte, and isLong is true only when maxPacketSize is below
 * one.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

class GetApiVersionRequest : Message(OPERATION) {
  companion object {
    val OPERATION = Operation.API_VERSION
  }

  override fun isLong(): Boolean {
    return 1 > maxPacketSize
  }

  override fun toPacket(): ByteArray {
    val output = ByteArrayOutputStream(1)
    output.write(operation.code)
    return output.toByteArray()
  }
}
