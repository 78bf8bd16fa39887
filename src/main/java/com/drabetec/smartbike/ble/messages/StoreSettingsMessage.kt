/*
 * Encodes a settings storage request as two bytes, the operation code and then the command code;
 * the enum also lists progress and result codes.
 */
package com.drabetec.smartbike.ble.messages

import java.io.ByteArrayOutputStream

data class StoreSettingsMessage(
    val command: Command
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.STORE_SETTINGS
    }

    enum class Command(val code: Int) {
        STORE(0),
        IN_PROGRESS(1),
        ERROR(2),
        STORED(3),
        STORED_AND_APPLIED(4);

        companion object {
            val map = values().associateBy(Command::code)
            /**
             * Looks codes up in a map built once from all entries; an unknown code returns null.
             */
            fun fromCode(code: Int) = map[code]
        }
    }
    override val isLong
        get() = 2 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(2)
        stream.write(operation.code)
        stream.write(command.code)
        return stream.toByteArray()
    }
}
