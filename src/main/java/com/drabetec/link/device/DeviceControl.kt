/*
 * Abstract base for controlling one device over BLE: it reads identity and battery values through
 * bleControl into the device object, connects once the BLE layer is ready, and manages a
 * per-device cache directory. Subclasses supply the device, the BLE control, sync scheduling and
 * device updates, and may override the hook methods. getAndUpdateDeviceInfo runs the single-value
 * readers in a fixed sequence. connect calls onConnect after a successful connect, or
 * repairTimedOutConnection after a timeout.
 */
package com.drabetec.link.device

import android.content.Context
import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.utils.TAG
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay

abstract class DeviceControl : Closeable {
    companion object {}

    abstract val device: Device

    abstract val bleControl: BleDeviceControl

    abstract fun scheduleSync(context: Context, taskType: DeviceState.TaskType)

    abstract fun scheduleAll(context: Context,
                             resetTimers: Boolean,
                             incRideFiles: Boolean,
                             incWorkouts: Boolean,
                             incRoutes: Boolean,
                             incConfigs: Boolean,
                             userRequest: Boolean)

    suspend fun getAndUpdateManufacturerName() {
        bleControl.getManufacturerName()
    }

    suspend fun getAndUpdateModelNumber() {
        device.model = bleControl.getModelNumber()

    }

    suspend fun getAndUpdateSerialNumber() {
        device.serial = bleControl.getSerialNumber()
    }

    open suspend fun getAndUpdateHardwareVersion() {
        device.hwVersion = bleControl.getHardwareRevision()
    }

    suspend fun getAndUpdateSoftwareVersion() {
        device.fwVersion = bleControl.getSoftwareRevision()
    }

    open suspend fun getAndUpdateBuildNumber() {
        // A null firmware revision leaves build null, and a non-numeric one such as "abc" is
        // logged and also stored as null, so build is either a parsed Double or null.
        device.build = bleControl.getFirmwareRevision()?.let {
            try {
                it.toDouble()
            } catch (e: NumberFormatException) {
                Log.e(TAG, "Build number is not a number: $it")
                null
            }
        }
        // Runs after build has been assigned on every call, including when build ended up null.
        device.setFeaturesFromBuild()
    }

    open suspend fun getAndUpdateDeviceInfo(): Boolean {
        getAndUpdateModelNumber()
        getAndUpdateBuildNumber()
        getAndUpdateSerialNumber()
        getAndUpdateSoftwareVersion()
        getAndUpdateHardwareVersion()
        getAndUpdateManufacturerName()



        // Only model, build and serial decide the result, so missing software, hardware or
        // manufacturer values still give true.
        return device.model != null &&
                device.build  != null &&
                device.serial != null
    }

    suspend fun getAndUpdateBatteryLevel() {
        // The value from the BLE layer is converted with toInt before it is stored.
        device.batteryLevel = bleControl.getBatteryLevel().toInt()
    }

    open suspend fun repairTimedOutConnection(context: Context, deviceAddress: String, autoConnect: Boolean) {
        //Do nothing by default
    }

    open suspend fun onConnect(context: Context) {
        //Do nothing by default
    }

    /**
     * Blocks by polling every 100 ms until the BLE layer reports ready; there is no timeout. A Dash
     * v1, whose bleControl is never started, overrides this and disconnect.
     */
    open suspend fun connect(context: Context, autoConnect: Boolean) {
        while (!bleControl.isReady.get()) {
            delay(100)
        }

        try {
            bleControl.connect(context, autoConnect)
            onConnect(context)
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "Failed to connect to ble device ${device.mac} due to timeout. Retrying with repair...")

            repairTimedOutConnection(context, device.mac, autoConnect)

        } catch (e: Exception) {
            Log.w(TAG, "Failed to connect to ble device ${device.mac}.")
        }
    }

    open suspend fun disconnect() {
        bleControl.disconnect()
    }


    /**
     * The directory sits under the app's external files dir, so a device with mac M maps to
     * devices/M there.
     */
    fun getCacheDir(context: Context) = File(context.getExternalFilesDir(""), "devices/%s".format(device.mac))

    open fun setupCacheDirs(context: Context) {
        getCacheDir(context).apply {
            if (!this.exists()) {
                // mkdirs also creates missing parents; a failure is only logged and callers get no
                // signal.
                if (!this.mkdirs()) {
                    Log.e(TAG, "Failed to created directory: ${this.absolutePath}")
                }
            }
        }
    }


    /**
     * Notifies the device manager that the device has been fully synced
     * */
    fun notifyDeviceSynced() {
        DeviceManager.instance.notifyDeviceSynced(device)
    }

    /**
     * Forgets a device. This should reset all device properties to default values and delete all cache files and folders.
     * */
    open fun forgetDevice() {
        //No behavior by default
    }

    abstract fun updateDevice(device: Device)
}
