/*
 * Drives a cycling power meter over BLE. queryServicesAndSubscribe turns on indications for the
 * control point and notifications for measurements, then opens subscriptions to
 * characteristic-change and connection-state events. run() blocks its thread and runs three
 * polling coroutines: one decodes packets into Message objects and sends them on eventChannel, one
 * executes queued commands while connected, and one forwards connection-state changes. The loops
 * wait until the subscriptions exist, so run() may start before queryServicesAndSubscribe. close()
 * closes eventChannel and cancels whichever subscriptions were opened, and run() calls it on exit.
 */
package com.drabetec.powermeter.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log
import com.drabetec.utils.TAG
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener
import com.drabetec.ble.Common
import com.drabetec.ble.services.cps.CpsControlPointMessage
import com.drabetec.ble.services.cps.CpsMeasurementMessage
import com.drabetec.ble.services.cps.CyclingPowerService
import com.drabetec.ble.services.cps.Message
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import com.norlenex.able.experimental.messenger.OnConnectionStateChange

class PowerMeterBleControl : BleDeviceControl {

    /**
     * Decoded measurement and control-point messages for consumers; with capacity 100, the receive
     * loop suspends on send once 100 messages are unread.
     */
    val eventChannel = Channel<Message>(100)
    /**
     * Assigned only in queryServicesAndSubscribe, so every reader checks isInitialized first.
     */
    private lateinit var eventReceiveChannel: ReceiveChannel<OnCharacteristicChanged>
    private lateinit var onConnectionStateChangeChannel: ReceiveChannel<OnConnectionStateChange>

    constructor(device: BluetoothDevice, listener : BleDeviceListener? = null)
            : super(device, listener) { }

    override fun close()
    {
        Log.d(TAG, "onClose")
        eventChannel.close()
        // Without these checks, close() would throw UninitializedPropertyAccessException if
        // subscriptions were never opened.
        if (::eventReceiveChannel.isInitialized) {
            eventReceiveChannel.cancel()
        }
        if (::onConnectionStateChangeChannel.isInitialized) {
            onConnectionStateChangeChannel.cancel()
        }
        super.close()
    }

    override suspend fun configureMtu() {
        // mtu changes only on GATT_SUCCESS; on failure the previous value is kept and only logged.
        val onMtuChanged = gatt.requestMtu(23)
        if (onMtuChanged.status == BluetoothGatt.GATT_SUCCESS) {
            mtu = onMtuChanged.mtu
        } else {
            Log.e(TAG, "Failed to change mtu")
        }
    }

    override suspend fun queryServicesAndSubscribe() {

        // Each missing service or characteristic throws IOException. A missing control point
        // aborts before the measurement characteristic is configured and before either
        // subscription is opened.
        val service = gatt.getService(CyclingPowerService.SERVICE_UUID)
            ?: throw IOException("Service not found: ${CyclingPowerService.SERVICE_UUID}")

        run {
            val characteristicRef = CyclingPowerService.CYCLING_POWER_CONTROL_POINT_UUID
            val characteristic = service.getCharacteristic(characteristicRef)
                ?: throw IOException("Characteristic not found: ${characteristicRef}")

            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
            // The control point uses acknowledged indications, while the measurement
            // characteristic below uses notifications.
            gatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            )
            // A later call replaces both channels, and the loops in run() pick up the new ones on
            // their next pass.
            eventReceiveChannel = gatt.onCharacteristicChanged.openSubscription()
            onConnectionStateChangeChannel = gatt.onConnectionStateChange.openSubscription()

        }

        run {
            val characteristicRef = CyclingPowerService.CYCLING_POWER_MEASUREMENT_UUID
            val characteristic = service.getCharacteristic(characteristicRef)
                ?: throw IOException("Characteristic not found: ${characteristicRef}")

            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(Common.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
            gatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            )
        }
    }

    /**
     * Loops until a packet yields a message. Measurement packets always return, control-point
     * packets whose fromPacket gives null are skipped, and other characteristics are dropped. A
     * closed channel surfaces as ClosedReceiveChannelException from receive.
     */
    suspend fun readEvent(events: ReceiveChannel<OnCharacteristicChanged>) : Message {
        while (true) {
            val event = events.receive()
            if (event.characteristic.uuid == CyclingPowerService.CYCLING_POWER_MEASUREMENT_UUID) {
                return CpsMeasurementMessage.fromPacket(event.value)
            } else if (event.characteristic.uuid == CyclingPowerService.CYCLING_POWER_CONTROL_POINT_UUID) {
                val msg = CpsControlPointMessage.fromPacket(event.value)
                if (msg != null) {
                    return msg
                }
            }
        }
    }

    /**
     * Blocks the calling thread until all three loops finish or the thread is interrupted.
     */
    override fun run() {
        try {
            runBlocking {

                // Checks every 2 s until the subscription exists. After
                // ClosedReceiveChannelException it waits 2 s and retries against whatever channel
                // the property then holds.
                val receiveJob = async(coroutineContext) {
                    while (isActive) {
                        if (::eventReceiveChannel.isInitialized) {
                            try {
                                val msg = readEvent(eventReceiveChannel)
                                eventChannel.send(msg)
                            } catch (e: TimeoutCancellationException) {
                                Log.e(TAG, "Failed to read event.", e)
                            } catch (e: CancellationException) {
                                Log.w(TAG, "Event handling cancelled.")
                                // Rethrowing lets cancellation end this loop instead of looping
                                // again.
                                throw e
                            } catch (e: ClosedReceiveChannelException) {
                                // The link was closed: wait for the next connection's subscription.
                                delay(2000L)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to read event.", e)
                            }
                        } else {
                            delay(2000L)
                        }
                    }
                }

                val executeJob = async(coroutineContext) {
                    while (isActive) {
                        // Commands wait in the queue while disconnected; the state is rechecked
                        // every second.
                        if (isConnected) {
                            val msg = channel.receive()
                            try {
                                msg.executeNoReturn(gatt, maxPacketSize)
                            } catch (e: TimeoutCancellationException) {
                                Log.e(TAG, "Command failed: $msg", e)
                            } catch (e: CancellationException) {
                                Log.w(TAG, "Command channel cancelled.")
                            } catch (e: ClosedReceiveChannelException) {
                                // This is okay, ignore
                            } catch (e: Exception) {
                                Log.e(TAG, "Command failed: $msg", e)
                            }
                        } else {
                            delay(1000L)
                        }
                    }
                }

                val connectionStateChangedJob = async(coroutineContext) {
                    while (isActive) {
                        try {
                            if (::onConnectionStateChangeChannel.isInitialized) {
                                val event = onConnectionStateChangeChannel.receive()
                                Log.d(TAG, "onConnectionStateChange ${event.newState}")
                                // The raw newState integer is mapped through
                                // BleConnectionState.valueOf before the inherited handler sees it.
                                onConnectionStateChanged(BleConnectionState.valueOf(event.newState))
                            } else {
                                delay(1000L)
                            }
                        } catch (e: TimeoutCancellationException) {
                        } catch (e: CancellationException) {
                            Log.w(TAG, "onConnectionStateChange handler cancelled.")
                        } catch (e: ClosedReceiveChannelException) {
                            // The link was closed: wait for the next connection's subscription.
                            delay(1000L)
                        } catch (e: Exception) {
                            Log.e(TAG, "onConnectionStateChange handler failed.", e)
                        }
                    }
                }

                // Set after the three coroutines are launched but before awaitAll, which suspends
                // until all of them complete.
                isReady.set(true)
                awaitAll(receiveJob, executeJob, connectionStateChangedJob)
            }
        } catch (iex: InterruptedException) {
            Log.d(TAG, "runBlocking Interrupted")
        } finally {
            // Runs whether runBlocking returns, throws, or is interrupted, so the channels are
            // released on every exit path.
            close()
        }
    }

}
