/*
 * Base for the Bluetooth devices the app tracks, holding identity, firmware and hardware details,
 * feature names and transient connection state. Device.create turns a scan result into a concrete
 * subclass by looking at the advertised service UUIDs, and notifyDeviceUpdated tells the
 * DeviceManager singleton that this device changed.
 */
package com.drabetec.link.device

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import com.drabetec.ble.services.cps.CyclingPowerService
import com.drabetec.dash1.ble.Dash1Service
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.smartbike.ble.SmartBikeConfigService

abstract class Device(var name: String, var mac: String, manufacturerId: Int = 0x45) {
    var ts: Long? = null
    var id: String? = null

    var manufacturerId: Int = manufacturerId
    var serial: String? = null
    var fwVersion: String? = null
    /**
     * build is a Double because Dash2 compares it against numeric feature thresholds.
     */
    var build: Double? = null
    var hwVersion: String? = null
    var hwBuild: Double? = null
    var product: String? = null
    var model: String? = null

    var features = arrayOf<String>()

    var isKnownDevice: Boolean = false

    @Transient @Volatile var isConnected: Boolean = false

    @Transient @Volatile var forget: Boolean = false

    open fun setFeaturesFromBuild() {
    }

    open val isBondedOnConnection = false

    @Transient @Volatile
    var batteryLevel: Int = -1

    companion object {

        @Throws(IllegalArgumentException::class)
        fun create(scanResult: ScanResult): Device {

            val services = scanResult.scanRecord?.serviceUuids ?: throw IllegalArgumentException()
            val scanDevice = scanResult.device
            // Underscores become spaces, e.g. "Dash_M50" becomes "Dash M50", which Dash2 relies on
            // to pick its model.
            val deviceName = (scanDevice.name ?: throw IllegalArgumentException()).replace('_', ' ')
            val deviceMac = scanDevice.address

            // The first matching service wins, so a device advertising several of these is created
            // as the earliest type listed.
            return when {
                services.contains(ParcelUuid(Dash1Service.SERVICE_UUID)) -> Dash1(deviceName, deviceMac)
                services.contains(ParcelUuid(Dash2Service.SERVICE_UUID)) -> Dash2(deviceName, deviceMac)
                services.contains(ParcelUuid(SmartBikeConfigService.FITNESS_SERVICE_UUID)) -> SmartBike(deviceName, deviceMac)
                // The DFU case tests the raw advertised name, before underscores are replaced, and
                // marks the bike as in DFU mode.
                services.contains(ParcelUuid(SmartBikeConfigService.SECURE_DFU_SERVICE_UUID)) && scanDevice.name == "Stages Bike-DFU" -> {
                    SmartBike(deviceName, deviceMac).apply { inDfuMode = true }
                }
                services.contains(ParcelUuid(CyclingPowerService.SERVICE_UUID)) -> PowerMeter(deviceName, deviceMac)
                else -> throw IllegalArgumentException()
            }
        }
    }

    fun notifyDeviceUpdated() {
        DeviceManager.getInstance().notifyDeviceUpdated(this)
    }
}
