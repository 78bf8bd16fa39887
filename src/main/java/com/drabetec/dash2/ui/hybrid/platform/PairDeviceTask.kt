/*
 * Pairs the device held in a shared reference through DashPlatformHandler.pair, passing true and a
 * new SetupData.
 */
package com.drabetec.dash2.ui.hybrid.platform

import com.drabetec.dash2.SetupData
import com.drabetec.link.device.Device

import kotlin.jvm.internal.Ref

class PairDeviceTask(
    private val handler: DashPlatformHandler,
    private val mac: String,
    private val device: Ref.ObjectRef<Device?>
) {
    suspend fun run() {
        // The reference must be filled before run is called, because a null element throws
        // NullPointerException here.
        val connectedDevice = device.element!!
        val setup = SetupData()
        handler.pair(connectedDevice, true, setup)
    }
}
