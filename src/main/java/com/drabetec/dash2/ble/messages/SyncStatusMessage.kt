/*
 * Encodes a sync start or end notice as three bytes: the operation code, the action code, then the
 * type code. No reply is expected, because hasResponse is false.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class SyncStatusMessage(
    val syncAction: SyncAction,
    val syncType: SyncType,
): Message(OPERATION) {
    companion object {
        val OPERATION = Operation.SYNC_STATUS
    }

    enum class SyncAction (val code: Int) {
        START( 0x00 ),
        END (0x01);

        companion object {
            private val map = values().associateBy(SyncAction::code)
        }
    }
    enum class SyncType (val code: Int) {
        ACTIVITIES(0x00),
        WORKOUTS(0x01),
        ROUTES(0x02),
        SETTINGS(0x03),
        FILE(0x04),
        OTHER(0x05);

        companion object {
            private val map = values().associateBy(SyncType::code)
        }
    }


    override val hasResponse: Boolean
        get() = false

    override fun isLong(): Boolean {
        // The packet is always 3 bytes, so it counts as long only when maxPacketSize is below 3.
        return 3 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val out = ByteArrayOutputStream(3)
        // write(Int) keeps only the low 8 bits, so each code takes exactly one byte.
        out.write(operation.code)
        out.write(syncAction.code)
        out.write(syncType.code)
        return out.toByteArray()
    }
}
