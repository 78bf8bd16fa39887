/*
 * Lists the numeric operation codes that each message's toPacket writes as its first byte, with a
 * reverse lookup from code to constant.
 */
package com.drabetec.smartbike.ble.messages

enum class Operation(val code: Int) {
    SCTS_ID(0),
    WIRELESS_SENSOR(1),
    POWER(2),
    USER_WEIGHT(3),
    RESISTANCE(4),
    GRADIENT_SCALING_FACTOR(5),
    ZERO_RESET(6),
    BATTERY_PERCENT(7),
    POWER_DATA(8),
    ANT_SCANNER(9),
    POWER_METER_PAIRING(10),
    BUTTONS(11),
    GEARING(12),
    SENSOR_FIRMWARE_VERSION(13),

    PARAMETERS(16),

    NONE(251),

    FACTORY_CONTROL(252),
    STORE_SETTINGS(253),

    ERROR(254),

    LONG_MESSAGE_FRAGMENT(255);

    companion object {
        /**
         * Built once from all constants, so codes 14, 15 and 17 to 250 have no entry.
         */
        private val map = values().associateBy(Operation::code)
        /**
         * Takes an Int, unlike the generated String valueOf; an unknown code such as 14 throws
         * IllegalArgumentException instead of giving null.
         */
        fun valueOf(code: Int) = map[code]
                ?: throw IllegalArgumentException("Bad code: $code")
    }
}
