/*
 * Asks for a file's CRC32 or size: opcode, command byte, then the zero-terminated path, while
 * isLong checks that layout against maxPacketSize.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class GetFileInfoRequest(
  val command: Command,
  val path: String
) : Message(OPERATION) {
  companion object {
    val OPERATION = Operation.GET_FILE_INFO
  }

  override fun isLong(): Boolean {
    // Counts the opcode, the command byte, the path characters and the terminator, so "/a" gives
    // 5.
    return 1 + 1 + path.length + 1 > maxPacketSize
  }

  override fun toPacket(): ByteArray {
    val payload = toPayload()
    val output = ByteArrayOutputStream(1 + 1 + payload.size)
    output.write(operation.code)
    output.write(command.code)
    output.write(toPayload())
    return output.toByteArray()
  }

  // Zero-terminated path
  fun toPayload(): ByteArray {
    val pathBytes = path.toByteArray(Message.STRING_ENCODING)
    val output = ByteArrayOutputStream(pathBytes.size + 1)
    output.write(pathBytes)
    output.write(0)
    return output.toByteArray()
  }

  enum class Command(val code: Int) {
    GET_CRC32(0x00),
    GET_FILE_SIZE(0x01);

    companion object {
      /**
       * Reverse lookup from wire code to Command, giving null for unknown codes.
       */
      val map = Command.values().associateBy(Command::code)
    }
  }
}
