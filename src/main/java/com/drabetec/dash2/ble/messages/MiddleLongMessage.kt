/*
 * One numbered middle fragment of a long message. The checks in init keep its packet within
 * maxPacketSize and its number clear of the start's place. equals and hashCode compare the
 * fragment bytes by content, so two fragments carrying equal bytes match.
 */
package com.drabetec.dash2.ble.messages

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.util.Objects

/**
 * One middle fragment of a long message: operation byte, fragment number (1 to 254), then payload.
 */
class MiddleLongMessage(
    val fragmentNumber: Int,
    val fragment: ByteArray,
    maxPacketSize: Int
) : LongMessage(maxPacketSize) {

  init {
    // Two header bytes plus the payload must fit. For example, 18 payload bytes fill a 20-byte
    // packet exactly.
    require(2 + fragment.size <= maxPacketSize) {
      "Packet size (${2 + fragment.size}) is greater than max packet size ($maxPacketSize)"
    }
    // Zero is the start fragment's place in the builder's count, so middle numbers begin at 1. The
    // number is written as a single byte.
    require(fragmentNumber in 1..254) {
      "Invalid fragment number. Expected a non start/end fragment number, found $fragmentNumber"
    }
  }

  override val writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

  override fun toPacket(): ByteArray {
    val stream = ByteArrayOutputStream(2 + fragment.size)
    stream.write(operation.code)
    stream.write(fragmentNumber)
    stream.write(fragment)
    return stream.toByteArray()
  }

  /**
   * Arrays compare by reference under ==, so the fragment is compared with contentEquals. hashCode
   * uses contentHashCode to stay consistent with it.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MiddleLongMessage) return false
    return operation == other.operation
        && maxPacketSize == other.maxPacketSize
        && fragmentNumber == other.fragmentNumber
        && fragment.contentEquals(other.fragment)
  }

  override fun hashCode(): Int {
    return Objects.hash(operation, maxPacketSize, fragmentNumber, fragment.contentHashCode())
  }

  override fun toString(): String {
    return "MiddleLongMessage(fragmentNumber=$fragmentNumber, fragment=${fragment.toHexString()})"
  }
}
