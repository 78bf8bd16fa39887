/*
 * Represents the closing fragment of a fragmented event. Its packet is the 0xFF id byte, a
 * one-byte fragment count and then the remaining payload bytes. The constructor checks that the
 * packet fits maxPacketSize, and equality and hashing go by the count and the payload content.
 */
package com.drabetec.dash2.ble.events

import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays

/**
 * Last fragment of a long event message.
 */
class EndLongMessage (
    /**
     * Total fragment count (including start long message).
     */
    val totalFragmentCount: Int,
    /**
     * Fragment payload.
     */
    val fragment: ByteArray,
    /**
     * Max packet size including fragment id.
     */
    maxPacketSize: Int
) : LongMessage(0xFF, maxPacketSize) {

    init {
        // Two header bytes (id and count) come before the payload, so with maxPacketSize 20 the
        // payload may be at most 18 bytes.
        require(1 + 1 + fragment.size <= maxPacketSize) {
            "Packet size (${1 + 1 + fragment.size}) is greater than max packet size ($maxPacketSize)"
        }
    }


    @Throws(IOException::class)
    override fun toPacket() = ByteArrayOutputStream(1 + 1 + fragment.size).apply {
        write(fragmentId)
        // write(Int) keeps only the low 8 bits, so the count goes out as one byte.
        write(totalFragmentCount)
        write(fragment)
    }.toByteArray()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EndLongMessage

        if (totalFragmentCount != other.totalFragmentCount) return false
        if (!Arrays.equals(fragment, other.fragment)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = totalFragmentCount
        result = 31 * result + Arrays.hashCode(fragment)
        return result
    }

    override fun toString(): String {
        return "EndLongMessage(totalFragmentCount=$totalFragmentCount, fragment=${fragment.toHexString()})"
    }

    companion object
}
