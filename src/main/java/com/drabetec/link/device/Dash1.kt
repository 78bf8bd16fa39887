/*
 * Models a first-generation head unit with a fixed feature set and seven workout days;
 * updateFromTpDevice also copies its language and factory builds.
 */
package com.drabetec.link.device

import valderex.com.au.dao.headunit.TPDevice

class Dash1(name: String, mac: String) : Dash(name, mac) {

    var langBuild: Int? = null
    var factoryBuild: Int? = null

    init {
        dashVersion = 1
        product = "dash"
        // build is still null when this runs, so a new instance starts as "D1"; the model is later
        // replaced by the server's value.
        model = if (build?.toInt()?.let  { it >= TPDevice.NOTABLE_BUILD_L10FROM } == true) {
            "L10"
        } else {
            "D1"
        }
        features = DEFAULT_FEATURES
        workoutDays = 7
    }

    override fun updateFromTpDevice(tpDevice: TPDevice) {
        super.updateFromTpDevice(tpDevice)
        langBuild = tpDevice.langBuild
        factoryBuild = tpDevice.factoryBuild
        tpDevice.days
    }

    companion object {
        val DEFAULT_FEATURES = arrayOf(Features.SETTINGS.string, Features.FIRMWARE.string, Features.PAGE_EDITING.string)
    }
}
