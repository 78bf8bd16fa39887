/*
 * Carries one numbered inner fragment of a long message as a 2-byte header (operation code, then
 * fragment number) followed by the fragment bytes. The constructor rejects packets longer than
 * maxPacketSize and numbers outside 1 to 254. The packet is written without a response. equals and
 * hashCode use the fragment's contents rather than array identity.
 */
package com.drabetec.smartbike.ble.messages

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.util.Objects

class MiddleLongMessage(
    val fragmentNumber: Int,
    val fragment: ByteArray,
    maxPacketSize: Int
) : LongMessage(maxPacketSize) {

  init {
    require(2 + fragment.size <= maxPacketSize) {
      "Packet size (${2 + fragment.size}) is greater than " +
          "max packet size ($maxPacketSize)"
    }

    // Number 1 is the first middle fragment, because the sender numbers middles after the start;
    // values up to 254 fit the single header byte, and 255 is excluded.
    require((fragmentNumber > 0) && (fragmentNumber < 255)) {
      "Invalid fragment number. " +
          "Expected a non start/end fragment number, " +
          "found $fragmentNumber"
    }
  }

  override val writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other !is MiddleLongMessage) return false
    return operation == other.operation
        && maxPacketSize == other.maxPacketSize
        && fragmentNumber == other.fragmentNumber
        && fragment.contentEquals(other.fragment)
  }

  override fun hashCode(): Int {
    return Objects.hash(operation, maxPacketSize, fragmentNumber, fragment.contentHashCode())
  }

  override fun toPacket(): ByteArray {
    val ostream = ByteArrayOutputStream(fragment.size + 2)

    ostream.run {
      write(operation.code)
      write(fragmentNumber)
      write(fragment)
    }

    return ostream.toByteArray()
  }

  override fun toString() =
      "MiddleLongMessage(" +
          "fragmentNumber=$fragmentNumber, " +
          "fragment=${fragment.toHexString()}, " +
          "writeType=$writeType, " +
          "maxPacketSize=$maxPacketSize" +
          ")"
}
