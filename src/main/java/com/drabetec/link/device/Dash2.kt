/*
 * Models a second-generation head unit whose feature list depends on the firmware build and whose
 * model comes from its advertised name.
 */
package com.drabetec.link.device

import valderex.com.au.dao.headunit.TPDevice

class Dash2(name: String, mac: String) : Dash(name, mac) {

    var setupTime: Long = 0

    init {
        dashVersion = 2
        product = "Dash"

        workoutDays = 7
        // build is null at construction, so only SETTINGS is present until this runs again after a
        // build is set.
        setFeaturesFromBuild()

        // Names are already underscore-free from Device.create, e.g. "Dash M50" maps to SDM1 and
        // any other name to SDL2.
        model = if (name.startsWith("Dash M")) "SDM1" else "SDL2"
    }

    override fun setFeaturesFromBuild() {
        val featuresList = mutableListOf(Features.SETTINGS.string)

        // Features beyond settings are enabled based on the firmware build.
        build?.let {
            // Each threshold is checked on its own, so the list keeps the order settings, routes,
            // page editing, firmware.
            if (it >= TPDevice.DASH2_ROUTES_FEATURE_FROM_BUILD) featuresList.add(Features.ROUTES.string)
            if (it >= TPDevice.DASH2_PAGE_EDITING_FEATURE_FROM_BUILD) featuresList.add(Features.PAGE_EDITING.string)
            if (it >= TPDevice.DASH2_FIRMWARE_FEATURE_FROM_BUILD) featuresList.add(Features.FIRMWARE.string)
        }

        features = featuresList.toTypedArray()
    }

    override fun updateFromTpDevice(tpDevice: TPDevice) {
        super.updateFromTpDevice(tpDevice)
        tpDevice.lastDeviceSyncSequenceNumber
        // This overrides the workoutDays copied by super, keeping it at seven.
        workoutDays = 7
    }

    companion object {
        val DEFAULT_FEATURES = arrayOf(Features.SETTINGS.string, Features.ROUTES.string, Features.PAGE_EDITING.string)
    }
}
