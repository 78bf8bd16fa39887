/*
 * Turns one event from a Dash device into calls on that device's task scheduler. run casts the
 * control to Dash1DeviceControl and takes the scheduler from its dashio. Ride pause and resume
 * events become ride-state changes, a button event is decoded and passed to every registered
 * button listener, and any other event id does nothing.
 */
package com.drabetec.link.services

import android.content.Context

import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_PushButton
import com.drabetec.link.device.Dash
import com.drabetec.link.device.DeviceControl

class DashEventRunnable(
        val control : DeviceControl,
        val context: Context,
        val eventId: Int,
        val payload: ByteArray
    ) : Runnable
{
    override fun run() {
        // The cast throws ClassCastException for any control that is not a Dash1DeviceControl, and
        // the !! on the next line throws if dashio has no scheduler.
        val dashControl = control as Dash1DeviceControl
        val taskScheduler = dashControl.dashio.taskScheduler!!

        when (eventId) {
            // Ride paused
            47 -> {
                taskScheduler.onRideStateChanged(context, Dash.RideState.IDLE)
            }
            // Ride resumed
            46 -> {
                taskScheduler.onRideStateChanged(context, Dash.RideState.IN_RIDE)
            }
            // Push button
            108 -> {
                // Bytes 4 and 5 of the payload are used as enum ordinals, so a shorter payload or
                // a byte outside the enum's range throws. A negative byte stays negative after
                // toInt.
                val button = BleCommand_Dash_V1_PushButton.BUTTONS.values()[payload[4].toInt()]
                val press = BleCommand_Dash_V1_PushButton.BUTTON_PRESS.values()[payload[5].toInt()]
                var _listeners = taskScheduler.dashio.buttonListeners

                // Forward event to all listeners
                synchronized(_listeners) {
                    for (listener in _listeners) {
                        try {
                            listener.onButton(button, press)
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }
            }
            else -> {
                // ignore all others
            }
        }
    }
}
