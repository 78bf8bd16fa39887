/*
 * Asks the device to subscribe to, unsubscribe from or get gearing data with a three-byte packet:
 * gearing operation, subscription sub-operation, then the command code.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class GearingSubscriptionMessage(val command: Command) : Message(OPERATION) {

    enum class Command(val code: Int) {
        UNSUBSCRIBE(0),
        SUBSCRIBE(1),
        GET(2);

        companion object {
            @JvmField
            val map = Command.values().associateBy{ it.code }
            /**
             * Returns null for an unlisted code instead of throwing.
             */
            fun fromCode(code: Int) = map[code]
        }
    }

    companion object {
        val OPERATION = Operation.GEARING
        val SUB_OPERATION = GearingSubOperation.SUBSCRIPTION
    }

    override val isLong: Boolean get() {
        return 3 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(3).apply {
            write(operation.code)
            write(SUB_OPERATION.code)
            write(command.code)
        }.toByteArray()
    }
}
