/*
 * Connects a power meter's BLE control to event handling on one background thread. Construction
 * starts run on a single-thread executor, where a blocking coroutine bound to job takes each
 * Message from the BLE control's event channel and passes it to onEvent. onEvent only logs
 * measurement and crank-length messages. close cancels job, which ends that loop and any coroutine
 * started in this scope, then shuts the executor down.
 */
package com.drabetec.powermeter

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceControl.BleConnectionState
import com.drabetec.ble.BleDeviceListener
import com.drabetec.ble.services.cps.CpsGetCrankLengthMessage
import com.drabetec.ble.services.cps.CpsMeasurementMessage
import com.drabetec.ble.services.cps.Message
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.PowerMeter
import com.drabetec.powermeter.ble.PowerMeterBleControl
import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking

class PowerMeterDeviceControl(
        override val device: PowerMeter,
        bluetoothDevice: BluetoothDevice
) : DeviceControl(), Runnable, BleDeviceListener, CoroutineScope {

    override val bleControl = PowerMeterBleControl(bluetoothDevice, this)
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    var job: CompletableJob = Job()
    /**
     * Coroutines launched from this scope run on the IO dispatcher and are children of job, so
     * close cancels them too.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    init {
        // Runs after bleControl, executor and job are set, since initializers run in declaration
        // order. run then holds the executor's only thread until job is cancelled.
        executor.submit(this)
    }

    override fun scheduleAll(
            context: Context,
            resetTimers: Boolean,
            incRideFiles: Boolean,
            incWorkouts: Boolean,
            incRoutes: Boolean,
            incConfigs: Boolean,
            userRequest: Boolean
    ) {
        TODO("Not yet implemented")
    }

    override fun scheduleSync(context: Context, taskType: DeviceState.TaskType) {
        TODO("Not yet implemented")
    }

    override fun updateDevice(device: Device) {
        TODO("Not yet implemented")
    }

    override suspend fun onConnect(context: Context) {}

    override fun onConnectionStateChanged(newState: BleConnectionState) {
        Log.v(TAG, "onConnectionStateChanged: $newState")
        when (newState) {
            BleConnectionState.CONNECTED -> Unit
            BleConnectionState.DISCONNECTED -> Unit
            else -> Unit
        }
    }

    override fun run() {
        runBlocking(job) {

            // Returns at once if close cancelled job before the executor started this task.
            if (!isActive) return@runBlocking

            while (true) {
                val event = bleControl.eventChannel.receive()
                try {
                    onEvent(event)
                } catch (ex: Exception) {
                    Log.e(TAG, "onEvent failed", ex)
                }

                // Cancellation is also checked after each event. A cancel while receive is waiting
                // ends it with a CancellationException instead.
                if (!isActive) {
                    break
                }
            }

        }
    }

    private fun onEvent(event: Message) {
        when (event) {
            is CpsMeasurementMessage -> {
                Log.v(TAG, "onEvent: CpsMeasurementMessage")

            }
            is CpsGetCrankLengthMessage -> {
                Log.v(TAG, "onEvent: CpsGetCrankLengthMessage")

            }
        }
    }

    override fun close() {
        try {
            job.cancel()
            executor.shutdown()
        } catch (_: CancellationException) {

        }
    }

    override suspend fun disconnect() = bleControl.disconnect()
}
