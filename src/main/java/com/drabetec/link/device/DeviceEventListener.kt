/*
 * Callback for receiving DeviceEvent objects as devices report them.
 */
package com.drabetec.link.device

interface DeviceEventListener {

    fun onDeviceEvent(event: DeviceEvent)
}
