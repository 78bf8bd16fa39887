/*
 * Holds the state shared by head units: sync timestamps, workout days, firmware update info and
 * feature names, plus ride and upload status that is transient, so it is not serialized, and
 * volatile, so writes are seen across threads. updateFromTpDevice overwrites the stored fields
 * from a server TPDevice record, and subclasses call it first before copying their own fields.
 */
package com.drabetec.link.device

import net.valderex.services.users.headunit.VUserHeadunitFirmware
import valderex.com.au.dao.headunit.TPDevice

abstract class Dash(name: String, mac: String): Device(name, mac) {

    override val isBondedOnConnection = true

    enum class Features(val string: String) {
        SETTINGS("settings"),
        FIRMWARE("firmware"),
        ROUTES("routes"),
        PAGE_EDITING("pageEditing")
    }

    var dashVersion: Int = 0

    var fwUpdate: VUserHeadunitFirmware? = null

    @Transient @Volatile var pendingUploadsDash: Int = 0

    /**
     * map turns a raw value back into a state, e.g. map[1] is IN_RIDE; a value with no entry gives
     * null.
     */
    enum class RideState(val value: Int) {
        IDLE(0),
        IN_RIDE(1),
        UNKNOWN(2);

        companion object {
            val map = values().associateBy(RideState::value)
        }
    }

    var dirtyMask: Int? = null

    // How many days worth of workouts are synced to the head-unit.
    var workoutDays: Int? = null

    /** Time until which incoming push notifications are ignored. */
    @Transient @Volatile
    var ignorePushNotificationsUntil: Long = 0

    var lastWorkoutSync: Long? = null
    var lastRouteSync: Long? = null
    var lastConfigSync: Long = 0
    var lastDeviceSync: Long? = null

    @Transient @Volatile var rideState: RideState = RideState.UNKNOWN

    @Transient @Volatile var ridesOnPhoneT: List<String> = mutableListOf()
    @Transient @Volatile var ridesOnDashT: List<String> = mutableListOf()

    /**
     * Pushes are ignored for 60 000 ms, one minute, from the time of the call.
     */
    fun markIgnorePushNotificationsUntil() {
        ignorePushNotificationsUntil = System.currentTimeMillis() + 60000
    }

    /**
     * Local values are replaced wholesale by the server's, so a sync time changed locally is lost
     * after this runs.
     */
    open fun updateFromTpDevice(tpDevice: TPDevice) {
        ts = tpDevice.ts
        id = tpDevice.id
        tpDevice.manufacturer
        serial = tpDevice.serial
        fwVersion = tpDevice.fwVersion
        build = tpDevice.build
        hwVersion = tpDevice.hwVersion
        hwBuild = tpDevice.hwBuild
        product =  tpDevice.product
        model = tpDevice.model
        fwUpdate = tpDevice.fwUpdate

        // Not used.
        tpDevice.manual

        dirtyMask = tpDevice.dirtyMask
        workoutDays = tpDevice.workoutDays
        lastWorkoutSync = tpDevice.lastWorkoutSync
        lastRouteSync = tpDevice.lastRouteSync
        lastConfigSync = tpDevice.lastConfigSync
        lastDeviceSync =  tpDevice.lastDeviceSync
        isKnownDevice = tpDevice.isKnownDevice
        dashVersion = tpDevice.dashVersion
    }

    companion object
}
