/*
 * Final fragment of a long message: a three-byte header of opcode, marker byte 255 and total
 * fragment count, followed by the fragment bytes.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.util.Objects

data class EndLongMessage(
  val totalFragmentCount: Int,
  val fragment: ByteArray,
  override var maxPacketSize: Int
) : LongMessage(maxPacketSize) {
  init {
    // Requires the header plus the fragment to fit in one packet, so with maxPacketSize 20 the
    // fragment may hold at most 17 bytes.
    require(fragment.size + 3 <= maxPacketSize)
    { "Packet size (${fragment.size + 3}) is greater than max packet size ($maxPacketSize)" }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other !is EndLongMessage) return false
    // Compares the fragment by content, because arrays in a data class otherwise compare by
    // reference.
    return operation == other.operation
        && maxPacketSize == other.maxPacketSize
        && totalFragmentCount == other.totalFragmentCount
        && fragment.contentEquals(other.fragment)
  }

  override fun hashCode(): Int {
    return Objects.hash(operation, maxPacketSize, totalFragmentCount, fragment)
  }

  override fun toPacket(): ByteArray {
    val output = ByteArrayOutputStream(1 + 1 + 1 + fragment.size)
    output.write(operation.code)
    output.write(255)
    // write keeps only the low eight bits, so only counts from 0 to 255 are sent unchanged.
    output.write(totalFragmentCount)
    output.write(fragment)
    return output.toByteArray()
  }

  override fun toString(): String {
    return "EndLongMessage(totalFragmentCount=$totalFragmentCount, fragment=${fragment.toHexString()})"
  }
}
