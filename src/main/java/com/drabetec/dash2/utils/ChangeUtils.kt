/*
 * Strips chosen categories from a protobuf Changes message and tests whether a Changes message
 * carries anything. filter copies the message through a builder and clears the fields for each
 * ChangesType it has picked. isEmpty checks each single setting for presence and each repeated
 * field for entries. CONFIG_SET groups 11 of the 14 ChangesType values, leaving out ACTIVITIES,
 * COURSES and WORKOUTS.
 */
package com.drabetec.dash2.utils

import com.drabetec.dash2.protobuf.Model.Changes

val CONFIG_SET =
    setOf(
        ChangesType.PROFILES,
        ChangesType.UNIT_SETTING,
        ChangesType.NOTIFICATION_SETTING,
        ChangesType.DEVICE_SETTING,
        ChangesType.ANT_SENSORS,
        ChangesType.BLE_SENSORS,
        ChangesType.MAP_SETTING,
        ChangesType.USER,
        ChangesType.USER_THRESHOLD_HEART_RATE_SETTING,
        ChangesType.USER_THRESHOLD_POWER_SETTING,
        ChangesType.TILE_SETS
    )

fun Changes.filter(
    keep: Set<ChangesType> = setOf(),
    drop: Set<ChangesType> = setOf(),
): Changes {
    val fullSet = ChangesType.values().toSet()

    // When keep is non-empty, every type outside keep is cleared, and drop is always cleared as
    // well, so a type in both sets is cleared. For example, keep = {COURSES} clears the other 13
    // fields. With both sets empty, nothing is cleared and the result matches the input.
    val filters = mutableSetOf<ChangesType>()
    if (keep.isNotEmpty()) filters.addAll(fullSet - keep)
    filters.addAll(drop)

    // The builder starts as a copy of this message, so the receiver itself is left unchanged.
    val builder = Changes.newBuilder(this)
    for (type in filters) {
        when (type) {
            ChangesType.ACTIVITIES -> builder.clearActivities()
            ChangesType.ANT_SENSORS -> builder.clearAntSensors()
            ChangesType.BLE_SENSORS -> builder.clearBleSensors()
            ChangesType.COURSES -> builder.clearCourses()
            ChangesType.DEVICE_SETTING -> builder.clearDeviceSetting()
            ChangesType.MAP_SETTING -> builder.clearMapSetting()
            ChangesType.NOTIFICATION_SETTING -> builder.clearNotificationSetting()
            ChangesType.PROFILES -> builder.clearProfiles()
            ChangesType.UNIT_SETTING -> builder.clearUnitSetting()
            ChangesType.USER -> builder.clearUser()
            ChangesType.USER_THRESHOLD_HEART_RATE_SETTING -> builder.clearUserThresholdHeartRateSetting()
            ChangesType.USER_THRESHOLD_POWER_SETTING -> builder.clearUserThresholdPowerSetting()
            ChangesType.WORKOUTS -> builder.clearWorkouts()
            ChangesType.TILE_SETS -> builder.clearTileSets()
        }
    }
    return builder.build()
}

/**
 * Returns true if the object has no changes.
 */
fun Changes.isEmpty(): Boolean {
    // Single settings count only when their field is set, and repeated fields count only when they
    // have at least one entry.
    return when {
        hasDeviceSetting() -> false
        hasMapSetting() -> false
        hasNotificationSetting() -> false
        hasUnitSetting() -> false
        hasUser() -> false
        hasUserThresholdHeartRateSetting() -> false
        hasUserThresholdPowerSetting() -> false
        activitiesList.isNotEmpty() -> false
        antSensorsList.isNotEmpty() -> false
        bleSensorsList.isNotEmpty() -> false
        coursesList.isNotEmpty() -> false
        profilesList.isNotEmpty() -> false
        tileSetsList.isNotEmpty() -> false
        workoutsList.isNotEmpty() -> false
        else -> true
    }
}
