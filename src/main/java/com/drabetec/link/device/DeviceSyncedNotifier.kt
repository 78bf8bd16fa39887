/*
 * Runnable that DeviceManager.notifyDeviceSynced posts to the main thread. It calls onSynced on
 * each manager listener and logs any listener that throws, then moves on to the next.
 */
package com.drabetec.link.device

import android.util.Log
import com.drabetec.utils.TAG

internal class DeviceSyncedNotifier(private val manager: DeviceManager, private val device: Device) : Runnable {
    override fun run() {
        for (listener in manager.listeners) {
            try {
                listener.onSynced(device)
            } catch (e: Exception) {
                Log.w(manager.TAG, "notifyDeviceSynced failed for listener")
            }
        }
    }

}
