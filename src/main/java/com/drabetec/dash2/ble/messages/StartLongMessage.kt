/*
 * Builds the first fragment of a long message, which is sent under the LONG_MESSAGE_FRAGMENT code
 * rather than the operation it carries. The packet has a 5-byte header: the fragment code, a zero
 * byte, the total payload size as a 16-bit value and the target operation code. The fragment bytes
 * follow, and the constructor rejects any fragment that would push the packet past maxPacketSize.
 */
package com.drabetec.dash2.ble.messages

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
        // With maxPacketSize 20 the fragment may hold at most 15 bytes; a larger one throws
        // IllegalArgumentException.
        require(fragment.size + 5 <= maxPacketSize) {
            "Packet size (${fragment.size + 5}) is " +
                    "greater than max packet size ($maxPacketSize)"
        }
    }

    /**
     * Sent as a GATT write without response, so the peer does not acknowledge it.
     */
    override val writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    override fun toPacket(): ByteArray {
        val bufferSize = 5 + fragment.size
        val stream = ByteArrayOutputStream(bufferSize)
        stream.write(Operation.LONG_MESSAGE_FRAGMENT.code)
        stream.write(0)
        stream.writeUInt16(totalPayloadSize)
        stream.write(targetOperation.code)
        stream.write(fragment)
        return stream.toByteArray()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StartLongMessage) return false
        if (operation != other.operation) return false
        if (maxPacketSize != other.maxPacketSize) return false
        if (targetOperation != other.targetOperation) return false
        if (totalPayloadSize != other.totalPayloadSize) return false
        // contentEquals is needed because array equals compares identity; hashCode uses
        // contentHashCode to match.
        if (!fragment.contentEquals(other.fragment)) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(
            operation, maxPacketSize, targetOperation, totalPayloadSize, fragment.contentHashCode())
    }

    override fun toString(): String {
        return "StartLongMessage(targetOperation=$targetOperation, totalPayloadSize=$totalPayloadSize, " +
                "fragment=${fragment.toHexString()}, writeType=$writeType)"
    }
}
