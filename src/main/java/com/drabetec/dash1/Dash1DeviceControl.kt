/*
 * Manages one Dash1 head unit by building a BLE link (bleDeviceControl) and a DashIO_V1 that runs
 * its traffic over that link, then routing scheduling, connect and teardown through them.
 * scheduleAll hands its flags to the dashio task scheduler unchanged. forgetDevice clears the
 * signed-in user from the unit if it can, deletes the ride and config caches kept for the unit,
 * cancels its queued tasks and finally closes the dashio control. connect and disconnect act on
 * the GATT state of bleDeviceControl only.
 */
package com.drabetec.dash1

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.drabetec.dash1.ble.BleDeviceControl
import com.drabetec.dash1.ble.BleDeviceControlDashV1
import com.drabetec.dash1.ble.Dash1BleControl
import com.drabetec.dash1.ble.commands.v1.DashIO_V1
import com.drabetec.link.Link
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.Dash1
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceState
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.workers.cloud.SyncConfigFilesCloudWorker
import com.drabetec.link.tasks.tasks.workers.v1.SyncConfigFilesDashV1Worker
import com.drabetec.link.tasks.tasks.workers.v1.SyncRideFilesDashV1Worker
import com.drabetec.utils.TAG
import com.drabetec.utils.delete
import java.io.IOException

class Dash1DeviceControl(device: Dash1, bluetoothDevice: BluetoothDevice):
    DeviceControl(), Runnable {

    /**
     * Generic BLE control; its MTU and service setup are not implemented and it is never started,
     * so real traffic, connect and disconnect go through bleDeviceControl below.
     */
    override val bleControl: com.drabetec.ble.BleDeviceControl = Dash1BleControl(bluetoothDevice)

    /**
     * Declared before dashio because Kotlin initializes properties in declaration order and
     * dashio's initializer reads this value. dashio therefore shares the same link object.
     */
    val bleDeviceControl: BleDeviceControl =
        BleDeviceControlDashV1(Link.instance.applicationContext, device, bluetoothDevice)

    val dashio = DashIO_V1(Link.instance.applicationContext, device, bleDeviceControl)
    override val device: Dash1 = device

    override fun scheduleSync(context: Context, taskType: DeviceState.TaskType) {
    }

    override fun scheduleAll(context: Context,
                             resetTimers: Boolean,
                             incRideFiles: Boolean,
                             incWorkouts: Boolean,
                             incRoutes: Boolean,
                             incConfigs: Boolean,
                             userRequest: Boolean
    ) {
        dashio.taskScheduler.rescheduleAll(context, resetTimers, incRideFiles, incWorkouts, incRoutes, incConfigs, userRequest)
    }

    /**
     * Clearing the user is tried only while the unit is connected and only when a signed-in user
     * id exists. The cleanup below runs in every case.
     */
    override fun forgetDevice() {
        if (device.isConnected) {
            val userId = UserManager.SINGLETON?.user?.id
            if (userId != null) {
                dashio.clearUser(userId)
            }
        }

        // drop cached ride and config data kept for this device
        val taskScheduler = dashio.taskScheduler
        // The device-side config cache is keyed by the device object. The two cloud config
        // directories are keyed by the device's MAC address. Each directory is deleted only if it
        // exists.
        val context = Link.instance.applicationContext
        SyncRideFilesDashV1Worker.clear(context, taskScheduler.device)
        val deviceCachedConfigDir = SyncConfigFilesDashV1Worker.getDeviceCachedConfigDir(context, taskScheduler.device)
        if (deviceCachedConfigDir.exists()) {
            delete(deviceCachedConfigDir)
        }
        val cloudCachedConfigDir = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, taskScheduler.device.mac)
        if (cloudCachedConfigDir.exists()) {
            delete(cloudCachedConfigDir)
        }
        val cloudUploadConfigDir = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, taskScheduler.device.mac)
        if (cloudUploadConfigDir.exists()) {
            delete(cloudUploadConfigDir)
        }

        // Queued tasks are cancelled after the caches are deleted. Nothing is rescheduled here, so
        // no sync for this device remains queued.
        GlobalService.instance?.cancel(taskScheduler.device)

        // Close runs last, after clearUser has had the still-open control. An IOException is only
        // logged, so forgetDevice always returns normally.
        try { close() }
        catch (e: IOException) {
            Log.e(TAG, "Failed to close device control.", e) }
    }

    override suspend fun connect(context: Context, autoConnect: Boolean) {
        // only a link that is down is requested again; one that is up or on its way is left alone
        if (bleDeviceControl.myBleState == BleDeviceControl.BleState.disconnected) bleDeviceControl.reset()
    }

    override suspend fun disconnect() {
        // If no GATT handle exists, the safe call makes this a no-op. The context and autoConnect
        // arguments of connect are likewise unused.
        bleDeviceControl.mGatt?.disconnect()
    }

    override fun updateDevice(device: Device) {
        TODO("not implemented")
    }
    /**
     * Closes dashio's control, not bleControl or bleDeviceControl directly.
     */
    override fun close() {
        dashio.control.close()
    }

    override fun run() {
    }
}
