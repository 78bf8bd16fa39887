package com.drabetec.dash2.ble.events

import android.bluetooth.BluetoothGattCharacteristic
import com.drabetec.utils.uint16
import com.drabetec.utils.uint8
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A BLE event message or a fragment of a long event message.
 *
 * Multi-byte values in packets are little endian.
 */
abstract class BaseEventMessage (
    /**
     * Fragment identifier determines the fragment type.
     */
    val fragmentId: Int,
    /**
     * Max packet size including fragment id.
     */
    var maxPacketSize: Int = 20,
) {

    /**
     * Default acknowledged write; StartLongMessage overrides this with a no-response write.
     */
    open val writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

    /**
     * Convert to a packet.
     */
    @Throws(IOException::class)
    abstract fun toPacket(): ByteArray

    companion object {

        /**
         * Parse packet data and return the corresponding event message.
         */
        fun fromPacket(packet: ByteArray): BaseEventMessage {

            // 0xFE marks a message that fits in a single packet
            if (packet[0].toUByte() == 0xFE.toUByte()) {
                return EventMessage.fromPacket(packet)
            }

            // Wrapped only after the 0xFE check, so this path handles fragments of long messages;
            // uint16 fields read in little-endian order.
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)

            // Id 0 is the start fragment and 0xFF the end fragment. Any other id is a middle
            // fragment whose id is its fragment number.
            return when (val fragmentId = buffer.uint8) {
                0 -> {
                    val totalPayloadSize = buffer.uint16
                    val topic = EventMessage.Topic.valueOf(buffer.uint8)
                    val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    // The received packet length is passed as max packet size, so the size check
                    // in the constructor always passes.
                    StartLongMessage(topic, totalPayloadSize, payload, packet.size)
                }
                0xFE -> {
                    throw IllegalArgumentException("Not a long message.")
                }
                0xFF -> {
                    val totalFragmentCount = buffer.uint8
                    val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    EndLongMessage(totalFragmentCount, payload, packet.size)
                }
                else -> {
                    val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    MiddleLongMessage(fragmentId, payload, packet.size)
                }
            }
        }
    }
}
