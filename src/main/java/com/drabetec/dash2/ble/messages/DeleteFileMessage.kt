/*
 * Builds the delete-file packet: opcode, status byte and the path as a zero-terminated string,
 * while isLong checks the same layout against maxPacketSize.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class DeleteFileMessage(
  val status: Status,
  val path: String
) : Message(OPERATION) {
  companion object {
    val OPERATION = Operation.DELETE_FILE
  }

  override fun isLong(): Boolean {
    // Counts the opcode, the status byte, the path characters and the terminator, so path "x"
    // gives 4.
    return 1 + 1 + path.length + 1 > maxPacketSize
  }

  override fun toPacket(): ByteArray {
    val payload = toPayload()
    val output = ByteArrayOutputStream(1 + 1 + payload.size)
    output.write(operation.code)
    output.write(status.code)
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

  enum class Status(val code: Int) {
    DELETE_FILE(0x00),
    SUCCESS(0x01),
    ERROR(0x02),
    ERROR_INVALID_PATH(0x03);

    companion object {
      /**
       * Reverse lookup from wire code to Status, giving null for unknown codes.
       */
      val map = Status.values().associateBy(Status::code)
    }
  }
}
