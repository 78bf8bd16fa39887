/*
 * Represents an intermediate fragment whose packet is the fragment number as the id byte followed
 * by raw payload bytes. It is checked against maxPacketSize and the reserved ids.
 */
package com.drabetec.dash2.ble.events

import com.drabetec.utils.toHexString
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays

/**
 * Middle fragment of a long event message.
 */
class MiddleLongMessage (
    /**
     * Fragment number.
     */
    fragmentNumber: Int,
    /**
     * Fragment payload.
     */
    val fragment: ByteArray,
    /**
     * Max packet size including fragment id.
     */
    maxPacketSize: Int
) : LongMessage(fragmentNumber, maxPacketSize) {

    init {
        require(1 + fragment.size <= maxPacketSize) {
            "Packet size (${1 + fragment.size}) is greater than max packet size ($maxPacketSize)"
        }
        // 0 and 0xFF are the start and end ids, so middle numbers must fall in 1..254.
        require(fragmentNumber in 1..0xFF - 1) {
            "Invalid fragment number. " +
            "Expected a non start/end fragment number, found $fragmentNumber"
        }
    }

    @Throws(IOException::class)
    override fun toPacket() = ByteArrayOutputStream(1 + fragment.size).apply {
        write(fragmentId)
        write(fragment)
    }.toByteArray()

    /**
     * Equality and hashing compare only the payload content and ignore the fragment number, so two
     * middles with the same bytes at different positions are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MiddleLongMessage

        if (!Arrays.equals(fragment, other.fragment)) return false

        return true
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(fragment)
    }

    override fun toString(): String {
        return "MiddleLongMessage(fragment=${fragment.toHexString()})"
    }

    companion object
}
