/*
 * Timer task that asks DashPlatformHandler to refresh its discovered devices each time it fires.
 */
package com.drabetec.dash2.ui.hybrid.platform

import java.util.TimerTask

class RefreshDiscoveredDevicesTask(
    private val handler: DashPlatformHandler
) : TimerTask() {
    override fun run() {
        handler.refreshDiscoveredDevices()
    }
}
