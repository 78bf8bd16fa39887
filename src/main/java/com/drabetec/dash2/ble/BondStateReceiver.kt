/*
 * Turns system bond-state broadcasts into values for bondStateChannel, where bondDevice waits for
 * them. Only broadcasts for dash2.device are used; each one is logged with its old and new state.
 */
package com.drabetec.dash2.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.drabetec.utils.TAG
import kotlinx.coroutines.launch

class BondStateReceiver(private val dash2: Dash2BleControl) : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
            val hostDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Broadcasts for other devices are dropped, since the channel carries one device's
            // state.
            if (hostDevice == dash2.device) {
                // A missing extra defaults to BOND_NONE, which bondDevice treats as a failed bond.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                val previousBondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.BOND_NONE
                )
                Log.i(
                    TAG,
                    "Bonding for ${dash2.device.name} changed from ${Dash2BleControl.bondStateToString(
                        previousBondState
                    )} to ${Dash2BleControl.bondStateToString(bondState)}"
                )
                // onReceive cannot suspend, so the send runs in a coroutine launched in the
                // controller's scope.
                dash2.launch(dash2.coroutineContext) {
                    dash2.bondStateChannel!!.send(bondState)
                }
            }
        }
    }
}
