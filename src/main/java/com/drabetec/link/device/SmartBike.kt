/*
 * Extends Device with a bike's live readings, per-side power meter identity, version and
 * calibration, pending firmware update details and crank length. Its init fixes product and model.
 * It sets inDfuMode only when the name is exactly the DFU variant.
 */
package com.drabetec.link.device

class SmartBike(name: String, mac: String) : Device(name = name, mac = mac) {

    var level: Int = 0
    var resistance: Int = 0
    var grade: Float = 0f
    var power: Long = 0
    var cadence: Int = 0
    var targetPower: Int = 0
    var rightPowerMeterAntId: Int = 0
    var leftPowerMeterAntId: Int = 0
    var leftPowerMeterVersionCode: Int = 0
    var leftPowerMeterVersion: String = ""
    var rightPowerMeterVersion: String = ""
    var rightPowerMeterVersionCode: Int = 0
    var leftPowerMeterSerialNumber: Long = 0
    var rightPowerMeterSerialNumber: Long = 0
    var leftPowerMeterCalibration: Int = 0
    var rightPowerMeterCalibration: Int = 0
    var powerDistribution: Int = 0

    var firmwareUpdate: FirmwareUpdate = FirmwareUpdate("",0,"","")
    var powerMeterFirmwareUpdate: FirmwareUpdate = FirmwareUpdate("",0,"","")

    /**
     * 172500 for 172.5 mm means one unit is a micrometre.
     */
    var crankLength: Int = 172500 // In fractions of a meter - 172.5 mm

    var inDfuMode = false

    init {
        product = "Stages Bike"
        model = "SB20"
        if (name == "Stages Bike-DFU") {
            inDfuMode = true
        }
    }

    companion object {
        // Evaluated once when the class is loaded.
        private val settings = Dash.Features.SETTINGS.string
    }
}
