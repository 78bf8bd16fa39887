/*
 * Receives a snapshot from DeviceState.broadcast after each change.
 */
package com.drabetec.link.device

interface DeviceStateListener {
    fun onUpdate(state: DeviceState)
}
