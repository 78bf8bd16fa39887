/*
 * Runs a connection's control work as four concurrent child coroutines: one reads events, two take
 * commands from their channels and send each over the GATT link, and one turns connection-state
 * notifications into calls on the control. The command loops only log a failed command and keep
 * going. The state loop ends on any unexpected error. The function marks the control ready once
 * all four are launched, then suspends until every one finishes.
 */
package com.drabetec.dash2.ble

import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Runs the event read loop and three receive loops concurrently and suspends until all four
 * finish.
 */
internal suspend fun CoroutineScope.runControl(control: Dash2BleControl) {
    // Passing the scope's own context makes each job a child of the caller's job, so cancelling
    // the caller stops all four loops.
    val stateJob = async(coroutineContext) { control.readEvents() }
    val commandJob = async(coroutineContext) {
        while (isActive) {
            // While disconnected the loop sleeps a second instead of receiving, so queued commands
            // wait in the channel until a reconnect.
            if (control.isConnected) {
                with (control.channel.receive()) {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // must be caught first; a timed-out command is then logged and the loop
                    // continues instead of ending.
                    try {
                        executeNoReturn(gatt = control.gatt, maxPacketSize = control.maxPacketSize)
                    } catch (e: TimeoutCancellationException) {
                        Log.e(this@async.TAG, "Command failed: $this", e)
                    } catch (e: CancellationException) {
                        Log.w(this@async.TAG, "Command channel cancelled.")
                        throw e
                    } catch (e: Exception) {
                        Log.e(this@async.TAG, "Command failed: $this", e)
                    }
                }
            } else {
                delay(1_000L)
            }
        }
    }
    val eventCommandJob = async(coroutineContext) {
        while (isActive) {
            if (control.isConnected) {
                with (control.eventCommandChannel.receive()) {
                    try {
                        executeNoReturn(gatt = control.gatt, maxPacketSize = control.maxPacketSize)
                    } catch (e: TimeoutCancellationException) {
                        Log.e(this@async.TAG, "Command failed: $this", e)
                    } catch (e: CancellationException) {
                        Log.w(this@async.TAG, "Event channel cancelled.")
                        throw e
                    } catch (e: Exception) {
                        Log.e(this@async.TAG, "Command failed: $this", e)
                    }
                }
            } else {
                delay(1_000L)
            }
        }
    }
    val onConnChangeJob = async(coroutineContext) {
        while (isActive) {
            try {
                // The channel is set up late; wait until it exists.
                val onConnectionStateChangeChannel = try {
                    control.onConnectionStateChangeChannel
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                if (onConnectionStateChangeChannel == null) {
                    delay(1_000L)
                    continue
                }
                onConnectionStateChangeChannel.receive().let {
                    // An unknown state name makes valueOf throw, which reaches the general handler
                    // below.
                    control.onConnectionStateChanged(
                        newState = BleDeviceControl.BleConnectionState.valueOf(it.newState))
                }
            } catch (e: TimeoutCancellationException) {
                Log.e(TAG, "onConnectionStateChange handler failed.", e)
            } catch (e: CancellationException) {
                Log.w(TAG, "onConnectionStateChange handler cancelled.")
                throw e
            } catch (e: ClosedReceiveChannelException) {
                // The link dropped and its channel with it; poll until a connect opens the next.
                delay(1_000L)
            } catch (e: Exception) {
                Log.e(TAG, "onConnectionStateChange handler failed.", e)
                // Rethrowing ends this loop, and the failure reaches the awaitAll below.
                throw e
            }
        }
    }
    // Set before awaiting, because awaitAll does not return while the loops run.
    control.isReady.set(true)
    awaitAll(stateJob, commandJob, eventCommandJob, onConnChangeJob)
}
