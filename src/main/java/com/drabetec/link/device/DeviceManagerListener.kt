/*
 * Callbacks through which listeners follow a device's lifecycle, each call passing the affected
 * Device.
 */
package com.drabetec.link.device

interface DeviceManagerListener {

    fun onAdded(device: Device)

    fun onConnected(device: Device)

    fun onDisconnected(device: Device)

    fun onUpdated(device: Device)

    fun onRemove(device: Device)

    fun onSynced(device: Device)
}
