/*
 * Wraps a device worker's run in sync-start and sync-finish notices to the BLE control, tagged
 * with its sync type, and checks whether the device's hardware build or firmware permits syncing.
 */
package com.drabetec.link.device.workers

import android.content.Context
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.link.device.DeviceState
import kotlinx.coroutines.runBlocking

abstract class DashSyncDeviceWorker(override val deviceControl: Dash2DeviceControl,
                                    val syncType: SyncStatusMessage.SyncType) : DeviceWorker(deviceControl) {


    fun canSyncDevice(): Boolean {
        val dash2 = deviceControl.device
        val hwBuild = dash2.hwBuild
        val fwVersion = dash2.fwVersion
        val versionCode = Dash2DeviceControl.DATABASE_VERSION_CODE
        val buildOK = hwBuild != null && hwBuild <= versionCode
        val alphaFW = fwVersion != null && fwVersion.contains("alpha")
        // Either test suffices: a known build at most the version code (build 3 against 5 passes),
        // or a firmware version containing "alpha".
        return buildOK || alphaFW
    }

    override fun runTask(context: Context, state: DeviceState) = runBlocking {
        deviceControl.bleControl.syncStarted(syncType)
        try {
            run(context, state)
        } finally {
            deviceControl.bleControl.syncFinished(syncType)
        }
    }
}
