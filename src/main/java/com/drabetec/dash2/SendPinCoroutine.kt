/*
 * Delivers a pairing state and PIN code together to the device control's pin channel from a
 * suspending call.
 */
package com.drabetec.dash2

internal class SendPinCoroutine(
        private val control: Dash2DeviceControl,
        private val state: Dash2DeviceControl.PairingState,
        private val code: String) {

    suspend fun run() {
        control.pinChannel.send(Pair(state, code))
    }
}
