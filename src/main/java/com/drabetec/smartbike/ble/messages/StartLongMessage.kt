/*
 * Builds the first packet of a payload too large for one BLE write. The packet holds a fragment
 * operation code, a zero byte, the full payload size as 16 bits, the operation that payload
 * belongs to, and then the first slice of the payload. Construction rejects a fragment that would
 * overflow the packet, and the packet is written without response.
 */
package com.drabetec.smartbike.ble.messages

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.toHexString
import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream
import java.util.Objects

class StartLongMessage(
    val targetOperation: Operation,
    val totalPayloadSize: Int,
    val fragment: ByteArray,
    maxPacketSize: Int
) : LongMessage(maxPacketSize) {
    init {
        // The header takes 5 bytes, so with a maxPacketSize of 20 the fragment may hold at most 15
        // bytes; a longer fragment throws IllegalArgumentException.
        require(5 + fragment.size <= maxPacketSize) {
            "Packet size (${5 + fragment.size}) is greater than max packet size ($maxPacketSize)"
        }
    }
    override val writeType: Int
        get() = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    override fun equals(other: Any?): Boolean {
        // Arrays compare by identity, so fragment is compared by content, which matches the
        // contentHashCode used in hashCode.
        return this.takeIf { it === other } != null || other is StartLongMessage &&
            operation == other.operation &&
            maxPacketSize == other.maxPacketSize &&
            targetOperation == other.targetOperation &&
            totalPayloadSize == other.totalPayloadSize &&
            fragment.contentEquals(other.fragment)
    }

    override fun hashCode(): Int {
        return Objects.hash(operation, maxPacketSize, targetOperation, totalPayloadSize, fragment.contentHashCode())
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(5 + fragment.size)
        stream.write(Operation.LONG_MESSAGE_FRAGMENT.code)
        stream.write(0)
        stream.writeUInt16(totalPayloadSize)
        stream.write(targetOperation.code)
        stream.write(fragment)
        return stream.toByteArray()
    }

    override fun toString(): String {
        return "StartLongMessage(targetOperation=$targetOperation, " +
            "totalPayloadSize=$totalPayloadSize, " +
            "fragment=${fragment.toHexString()}, " +
            "writeType=$writeType)"
    }
}
