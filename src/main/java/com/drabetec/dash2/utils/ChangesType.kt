/*
 * Numbers each category of a Changes message with an integer code, and map looks a constant up by
 * that code, returning null for an unknown code.
 */
package com.drabetec.dash2.utils

enum class ChangesType(val code: Int) {
    USER(0),
    DEVICE_SETTING(1),
    NOTIFICATION_SETTING(2),
    MAP_SETTING(3),
    USER_THRESHOLD_POWER_SETTING(4),
    USER_THRESHOLD_HEART_RATE_SETTING(5),
    UNIT_SETTING(6),
    PROFILES(7),
    ANT_SENSORS(8),
    BLE_SENSORS(9),
    COURSES(10),
    WORKOUTS(11),
    ACTIVITIES(12),
    TILE_SETS(13);

    companion object {
        val map = values().associateBy(ChangesType::code)
    }
}
