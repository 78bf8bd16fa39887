/*
 * Restarts device monitoring by handing off to DeviceManager.reinitMonitoring.
 */
package com.drabetec.link.device

class DeviceMonitoringRestarter(private val manager: DeviceManager) {

    fun run() {
        manager.reinitMonitoring()
    }

}
