/*
 * Builds the copy-file packet: opcode, status byte, then the source and destination filenames as
 * zero-terminated strings encoded with Message.STRING_ENCODING. isLong estimates the same layout
 * to decide whether the packet exceeds maxPacketSize, and toPacket assembles the header and then
 * appends toPayload.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

class CopyFileMessage(
  val status: Status,
  val fromFilename: String,
  val toFilename: String
) : Message(OPERATION) {
  companion object {
    val OPERATION = Operation.COPY_FILE
  }

  override fun isLong(): Boolean {
    // Counts the opcode, the status byte, the characters of each filename and both terminators, so
    // copying "a" to "b" gives 6.
    return 1 + 1 + fromFilename.length + 1 + toFilename.length + 1 > maxPacketSize
  }

  override fun toPacket(): ByteArray {
    val payload = toPayload()
    val output = ByteArrayOutputStream(1 + 1 + payload.size)
    output.write(operation.code)
    output.write(status.code)
    output.write(toPayload())
    return output.toByteArray()
  }

  // Both filenames, each terminated by a zero byte
  fun toPayload(): ByteArray {
    val fromFilenameBytes = fromFilename.toByteArray(Message.STRING_ENCODING)
    val toFilenameBytes = toFilename.toByteArray(Message.STRING_ENCODING)
    val output = ByteArrayOutputStream(fromFilenameBytes.size + 1 + toFilenameBytes.size + 1)
    output.write(fromFilenameBytes)
    output.write(0)
    output.write(toFilenameBytes)
    output.write(0)
    return output.toByteArray()
  }

  enum class Status(val code: Int) {
    COPY(0x00),
    SUCCESS(0x01),
    ERROR_INVALID_PATH(0x02);

    companion object {
      /**
       * Maps each wire code back to its Status; an unknown code yields null from get.
       */
      val map = Status.values().associateBy(Status::code)
    }
  }
}
