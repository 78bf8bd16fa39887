/*
 * Version reply: opcode, versionCode byte and subVersionCode byte, then the version as a
 * zero-terminated string.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class GetApiVersionResponse(
  val versionCode: Int,
  val subVersionCode: Int,
  val version: String
) : Message(OPERATION) {
  companion object {
    val OPERATION = Operation.API_VERSION
  }

  override fun isLong(): Boolean {
    // Length check uses a fixed allowance of 10 plus the version characters and the terminator.
    return 10 + version.length + 1 > maxPacketSize
  }

  override fun toPacket(): ByteArray {
    val payload = toPayload()
    val output = ByteArrayOutputStream(10 + payload.size)
    output.write(operation.code)
    // Each code is written as one byte, and write keeps only the low eight bits, so 258 becomes 2.
    output.write(versionCode)
    output.write(subVersionCode)
    output.write(toPayload())
    return output.toByteArray()
  }

  // Zero-terminated version string
  fun toPayload(): ByteArray {
    val versionBytes = version.toByteArray(Message.STRING_ENCODING)
    val output = ByteArrayOutputStream(versionBytes.size + 1)
    output.write(versionBytes)
    output.write(0)
    return output.toByteArray()
  }
}
