/*
 * Builds the last fragment of a long message. Its packet is the operation code, the marker byte
 * 0xFF, the total fragment count and then the fragment bytes. Equality and hashing compare the
 * fragment's contents, not the array reference.
 */
package com.drabetec.smartbike.ble.messages


import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.util.Objects

class EndLongMessage(
    val totalFragmentCount: Int,
    val fragment: ByteArray,
    maxPacketSize: Int
) : LongMessage(maxPacketSize) {

    /**
     * Throws IllegalArgumentException when the 3 header bytes plus the fragment exceed
     * maxPacketSize. For example, a maxPacketSize of 20 allows at most 17 fragment bytes.
     */
    init {
        require(fragment.size + 3 <= maxPacketSize) {
            "Packet size (${fragment.size + 3}) is greater than max packet size ($maxPacketSize)"
        }
    }

    override fun equals(
        other: Any?
    ): Boolean {
        return if (other is EndLongMessage) {
            operation == other.operation
                    && maxPacketSize == other.maxPacketSize
                    && totalFragmentCount == other.totalFragmentCount
                    && fragment.contentEquals(other.fragment)
        } else false
    }

    override fun hashCode(): Int {
        // contentHashCode keeps the hash consistent with equals, which uses contentEquals.
        return Objects.hash(operation, maxPacketSize, totalFragmentCount, fragment.contentHashCode())
    }

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(3 + fragment.size).let {
            it.write(operation.code)
            it.write(0xFF)
            // Only the low byte is written, so a count of 256 goes out as 0.
            it.write(totalFragmentCount)
            it.write(fragment)
            it.toByteArray()
        }
    }

    override fun toString(): String {
        return "EndLongMessage(totalFragmentCount=$totalFragmentCount, fragment=${fragment.toHexString()})"
    }
}
