package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import java.io.ByteArrayOutputStream

/**
 * Request: OPEN_GET_CHANGES, the changes of one type after a point in time.
 *
 * | Field          | Type     | Length in bytes | Offset in bytes |
 * |----------------|----------|-----------------|-----------------|
 * | Operation Code | Enum:    | 1               | 0               |
 * | Since          | int64_t  | 8               | 1               |
 * | Changes Type   | Enum:    | 1               | 9               |
 */
data class OpenGetChangesRequest(
    val since: Long,
    val type: ChangesType,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.OPEN_GET_CHANGES
    }

    /**
     * Wire codes of the kinds of change; they match the numbers of Model.ModelType.
     */
    enum class ChangesType(val code: Int) {
        /**
         * ALL makes getChanges gather every kind of change in one set.
         */
        ALL(0x00),
        ACTIVITY(0x01),
        ANT_SENSOR(0x02),
        BLE_SENSOR(0x03),
        COURSE(0x04),
        COURSE_USB(0x05),
        COURSE_CALENDAR(0x06),
        COURSE_FAVORITE(0x07),
        DEVICE_SETTING(0x08),
        MAP_SETTING(0x09),
        NOTIFICATION_SETTING(0x0a),
        PROFILE(0x0b),
        TILE_SET(0x0c),
        UNIT_SETTING(0x0d),
        USER(0x0e),
        USER_THRESHOLD_HEART_RATE_SETTING(0x0f),
        USER_THRESHOLD_POWER_SETTING(0x10),
        WORKOUT(0x11),
        WORKOUT_USB(0x12),
        WORKOUT_CALENDAR(0x13),
        WORKOUT_FAVORITE(0x14),
        WORKOUT_PRESET(0x15);

        companion object {
            /**
             * Lookup by code; an unknown code gives null.
             */
            val map = values().associateBy(ChangesType::code)
        }
    }

    /**
     * Ten bytes: the operation code, the int64 since and the one-byte type code.
     */
    override fun isLong(): Boolean {
        return (1 + 8 + 1) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(1 + 8 + 1)
        stream.write(operation.code)
        // since goes at offset 1 and the type at offset 9, as the table lays out.
        stream.writeLong(since)
        stream.write(type.code)
        return stream.toByteArray()
    }
}
