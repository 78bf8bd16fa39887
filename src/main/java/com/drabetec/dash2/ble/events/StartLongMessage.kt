/*
 * Represents the first fragment of a long message: a four-byte header of id 0, the two-byte total
 * payload size and the one-byte topic id, followed by the first payload bytes. It is written
 * without response, and equality covers the topic, size, payload content and write type.
 */
package com.drabetec.dash2.ble.events

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.toHexString
import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays

/**
 * Start long message of a fragmented message.
 */
class StartLongMessage (
    val topic: EventMessage.Topic,
    val totalPayloadSize: Int,
    val fragment: ByteArray,
    maxPacketSize: Int
) : LongMessage(
    fragmentId = 0x00,
    maxPacketSize = maxPacketSize
) {

    init {
        // With maxPacketSize 20, the four header bytes leave room for 16 payload bytes.
        require(1 + 2 + 1 + fragment.size <= maxPacketSize) {
            "Packet size (${1 + 2 + 1 + fragment.size}) is greater than max packet size ($maxPacketSize)"
        }
    }

    /**
     * Overrides the base default write type for this fragment only, while middle and end fragments
     * keep the default.
     */
    override val writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    @Throws(IOException::class)
    override fun toPacket() = ByteArrayOutputStream(1 + 2 + 1 + fragment.size).apply {
        write(fragmentId)
        writeUInt16(totalPayloadSize)
        // write(Int) keeps only the low 8 bits of topic.id.
        write(topic.id)
        write(fragment)
    }.toByteArray()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StartLongMessage

        if (topic != other.topic) return false
        if (totalPayloadSize != other.totalPayloadSize) return false
        if (!Arrays.equals(fragment, other.fragment)) return false
        if (writeType != other.writeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = topic.hashCode()
        result = 31 * result + totalPayloadSize
        result = 31 * result + Arrays.hashCode(fragment)
        result = 31 * result + writeType
        return result
    }

    override fun toString(): String {
        return "StartLongMessage(topic=$topic, totalPayloadSize=$totalPayloadSize, fragment=${fragment.toHexString()})"
    }

    companion object
}
