/*
 * Wraps one BluetoothDevice and runs GATT commands against it through a single command queue.
 * connect opens a GATT client with the coroutine GATT library and discovers services. It then lets
 * the subclass subscribe and set the MTU, and only then marks the device CONNECTED. The getter
 * methods put BleCommand objects on the bounded channel and suspend on each command's response.
 * run, meant for its own thread, takes those commands one at a time and executes them against the
 * shared gatt and maxPacketSize while connected. close disconnects and closes the channel, which
 * ends that loop; companion helpers convert MAC addresses and scan for devices.
 */
package com.drabetec.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import androidx.annotation.RequiresPermission
import com.norlenex.able.experimental.ConnectGattResult
import com.norlenex.able.experimental.CoroutinesDevice
import com.norlenex.able.experimental.Gatt
import com.norlenex.able.experimental.messenger.GattCallbackConfig
import com.drabetec.ble.services.bas.BatteryLevelCommand
import com.drabetec.ble.services.dis.DisCommand
import com.drabetec.smartbike.ble.SmartBikeConfigService
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Manages BLE GATT connections and executes read/write commands.
 */
abstract class BleDeviceControl(
    var device: BluetoothDevice,
    private val listener: BleDeviceListener? = null
) : CoroutineScope, Runnable, Closeable {

    /**
     * Each state carries an integer code; valueOf(Int) maps a code back to its state, so
     * valueOf(2) gives CONNECTED while valueOf(7) throws IllegalArgumentException.
     */
    enum class BleConnectionState(val value: Int) {
        DISCONNECTED(0x00),
        CONNECTING(0x01),
        CONNECTED(0x02),
        DISCONNECTING(0x03);

        companion object {
            /**
             * The codes are distinct, so associateBy keeps exactly one entry per state.
             */
            val map = BleConnectionState.values().associateBy(BleConnectionState::value)
            fun valueOf(value: Int) = map[value]
                ?: throw IllegalArgumentException("Bad value: $value")
        }
    }

    // All coroutines of this device run on the IO dispatcher under this job.
    protected val job = Job()
    /**
     * Every coroutine launched in this scope is a child of job and runs on the IO dispatcher, so
     * cancelling job cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * run sets this to true just before its loop starts; nothing in this class sets it back to
     * false.
     */
    val isReady = AtomicBoolean(false)
    val isConnected: Boolean
        get() {
            // The isInitialized check must come first, because reading an unassigned lateinit gatt
            // throws. connect is the only place here that sets the state to CONNECTED.
            return ((::gatt.isInitialized) && (connectionState == BleConnectionState.CONNECTED))
        }
    val isBonded: Boolean
        get() {
            return device.bondState == BluetoothDevice.BOND_BONDED
        }
    /**
     * disconnect writes this field directly, so the listener hears only about changes made through
     * onConnectionStateChanged.
     */
    var connectionState = BleConnectionState.DISCONNECTED
        protected set
    fun onConnectionStateChanged(newState: BleConnectionState) {
        connectionState = newState
        listener?.onConnectionStateChanged(newState)
    }

    /**
     * With capacity 100, send suspends once 100 commands are waiting unread; run is the receiver
     * that drains it.
     */
    val channel = Channel<BleCommand>(100)
    /**
     * This is assigned only when connectGatt succeeds, and it stays assigned after disconnect.
     */
    lateinit var gatt: Gatt

    /**
     * The setter keeps maxPacketSize at mtu minus the 3-byte ATT header, so setting 247 gives 244
     * and the default 23 gives 20.
     */
    protected var mtu: Int = 23
        set(value) {
            field = value
            maxPacketSize = field - 3
        }
    var maxPacketSize = mtu - 3

    /**
     * runBlocking holds the calling thread until disconnect finishes. Closing the channel
     * afterwards makes later sends fail and ends run's receive.
     */
    override fun close() {
        runBlocking {
            disconnect()
        }
        channel.close()
    }

    /**
     * connect calls this after queryServicesAndSubscribe and before the state becomes CONNECTED.
     */
    protected abstract suspend fun configureMtu()
    protected abstract suspend fun queryServicesAndSubscribe()

    suspend fun connect(
        context: Context,
        autoConnectEnabled: Boolean
    ): Gatt {

        // An existing connection is returned as is, with no new connectGatt, discovery or
        // subscription.
        if (isConnected) {
            Log.w(TAG, "Device already connected.")
            return gatt
        }

        // The 5-second limit covers only connectGatt. When it expires, a
        // TimeoutCancellationException leaves connect and the state is not changed.
        withTimeout(5_000) {
            // Configure & start GATT client.
            val config = GattCallbackConfig(100)
            when (val result = CoroutinesDevice(device, config).connectGatt(
                context,
                autoConnectEnabled
            )) {
                is ConnectGattResult.Success -> {
                    gatt = result.gatt
                }
                is ConnectGattResult.Canceled -> {
                    // Cancellation and failure both rethrow the library's cause, so the caller
                    // sees the original exception.
                    throw result.cause
                }
                is ConnectGattResult.Failure -> {
                    throw result.cause
                }
            }
        }

        // Connection succeeded with no exceptions.
        if (gatt.discoverServices() != BluetoothGatt.GATT_SUCCESS) {
            // A failed discovery is only logged, and the subclass setup below still runs.
            Log.e(TAG, "Failed to discover services.")
        }

        queryServicesAndSubscribe()
        configureMtu()
        // The state is set last, so run starts taking commands only after subscription and MTU
        // setup are done.
        onConnectionStateChanged(BleConnectionState.CONNECTED)
        return gatt
    }

    @SuppressLint("MissingPermission")
    suspend fun disconnect() {
        // If the device never connected there is no gatt to release, so this returns quietly.
        if (!::gatt.isInitialized) {
            return
        }
        // Disconnect connected device.
        gatt.disconnect()
        gatt.close()
        connectionState = BleConnectionState.DISCONNECTED
    }


    /**
     * Asks the system BluetoothManager rather than the local state, so the answer can differ from
     * the isConnected property. The !! throws if the service is missing.
     */
    fun isConnected(context: Context): Boolean {
        return context.getSystemService(BluetoothManager::class.java)!!.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
    }



    override fun run() {
        // receive sits outside the inner try, so closing the channel throws out of the loop into
        // finally, which calls close.
        runBlocking {
            try {
                isReady.set(true)
                while (isActive) {
                    if (isConnected) {
                        with(channel.receive()) {
                            try {
                                // Timeouts and ordinary exceptions from one command are logged and
                                // the loop goes on to the next command.
                                // TimeoutCancellationException is a CancellationException, so its
                                // catch must stay before the rethrowing one.
                                executeNoReturn(gatt, maxPacketSize)
                            } catch (e: TimeoutCancellationException) {
                                Log.e(TAG, "Command failed: $this", e)
                            } catch (e: CancellationException) {
                                Log.w(TAG, "Command channel cancelled.")
                                throw e
                            } catch (e: Exception) {
                                Log.e(TAG, "Command failed: $this", e)
                            }
                        }
                    } else {
                        // While disconnected, queued commands wait in the channel and the loop
                        // checks again once a second.
                        delay(1_000)
                    }
                }
            } finally {
                close()
            }
        }
    }

    /**
     * Unlike the name, model and serial getters, this lets any send or response exception reach
     * the caller.
     */
    suspend fun getBatteryLevel(): Int {
        val cmd = BatteryLevelCommand()
        channel.send(cmd)

        return cmd.getResponse()
    }

    suspend fun getFirmwareRevision(): String? {
        val cmd = DisCommand(DisCommand.Command.FIRMWARE_REVISION)
        channel.send(cmd)

        // Suspends until the command's response is available.
        val result = cmd.getResponse()
        // This may be null when the device gave no firmware revision.
        return result.firmwareRevision
    }

    suspend fun getHardwareRevision(): String? {
        val cmd = DisCommand(DisCommand.Command.HARDWARE_REVISION)
        channel.send(cmd)

        // Suspends until the command's response is available.
        val result = cmd.getResponse()
        return result.hardwareRevision
    }

    /**
     * Any exception, including a failed send, is logged and turned into "NA"; a null field also
     * gives "NA".
     */
    suspend fun getManufacturerName(): String {
        try {
            val cmd = DisCommand(DisCommand.Command.MANUFACTURER_NAME)
            channel.send(cmd)

            val result = cmd.getResponse()
            return result.manufacturerName ?: "NA"
        }
        catch (e: Exception) {
            Log.e(TAG, "Failed to get manufacturer name", e)
            return "NA"
        }
    }

    /**
     * Follows the same pattern as getManufacturerName, with "NA" for both null and failure.
     */
    suspend fun getModelNumber(): String {
        try {
            val cmd = DisCommand(DisCommand.Command.MODEL_NUMBER)
            channel.send(cmd)

            val result = cmd.getResponse()
            return result.modelNumber ?: "NA"
        }
        catch (e: Exception) {
            Log.e(TAG, "Failed to get model number", e)
            return "NA"
        }
    }

    /**
     * Follows the same pattern as getManufacturerName, with "NA" for both null and failure.
     */
    suspend fun getSerialNumber(): String {
        try {
            val cmd = DisCommand(DisCommand.Command.SERIAL_NUMBER)
            channel.send(cmd)

            val result = cmd.getResponse()
            return result.serialNumber ?: "NA"
        }
        catch (e: Exception) {
            Log.e(TAG, "Failed to get serial number", e)
            return "NA"
        }
    }

    /**
     * Failures propagate to the caller, and a missing revision comes back as null.
     */
    suspend fun getSoftwareRevision(): String? {
        val cmd = DisCommand(DisCommand.Command.SOFTWARE_REVISION)
        channel.send(cmd)

        // Get the object from the command.
        val result = cmd.getResponse()
        return result.softwareRevision
    }

    companion object {
        private val TAG = BleDeviceControl::class.java.simpleName

        /**
         * Parses six colon-separated hex bytes, most significant first, so "01:02:03:04:05:06"
         * gives 0x010203040506. A non-hex token makes toInt throw NumberFormatException, which is
         * an IllegalArgumentException.
         */
        @Throws(IllegalArgumentException::class)
        fun longAddrFromStringAddr(addr: String): Long {
            var result:Long = 0
            val tokens = addr.split(":").toTypedArray()
            require (tokens.size == 6) {"$addr was not a valid MAC address"}
            for (t in tokens) {
                val `val` = t.toInt(16)
                // toInt(16) accepts "-1" and "100", so this range check rejects them (-1 and 256).
                require (!(`val` < 0 || 255 < `val`)) { "$addr" + " was not a valid MAC address" }
                // Each step shifts the earlier bytes left by 8, so the six bytes end up in the low
                // 48 bits.
                result = (result shl 8) + `val`
            }
            return result
        }

        /**
         * This is the inverse of longAddrFromStringAddr, printed as uppercase hex, the form Android takes for an address. Bits above the
         * low 48 are ignored.
         */
        fun stringAddrFromLongAddr(addr: Long): String {
            // Infix calls group left to right, so each argument is (addr shr n) and 0xff; for
            // example, 0x010203040506 gives "01:02:03:04:05:06".
            return java.lang.String.format(
                "%02X:%02X:%02X:%02X:%02X:%02X",
                addr shr 40 and 0xff,
                addr shr 32 and 0xff,
                addr shr 24 and 0xff,
                addr shr 16 and 0xff,
                addr shr 8 and 0xff,
                addr and 0xff
            )
        }



        /**
         * Suspends until the first advertisement matching this exact address arrives, scanning in
         * low-latency mode.
         */
        @Throws(IOException::class)
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        suspend fun scanForDeviceByAddress(deviceAddress: String) =
            suspendCancellableCoroutine<BluetoothDevice> { cont ->
                val scanSettings = ScanSettings.Builder()
                scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

                // If there is no scanner, the IOException thrown here fails the coroutine before
                // any scan starts.
                val bluetoothLeScanner =
                    BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: throw IOException("BLE Scanner not available.")

                val scanCallback = object : ScanCallback() {
                    // This flag makes later callbacks return early, so the continuation is resumed
                    // at most once.
                    var scanning = true

                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        if (!scanning) return

                        // Found a device. Stop scanning and return the device.
                        cont.resume(result.device)
                        bluetoothLeScanner.stopScan(this)
                        scanning = false
                    }

                    override fun onScanFailed(errorCode: Int) {
                        if (!scanning) return
                        scanning = false
                        cont.resumeWithException(IOException("BLE scan failed: $errorCode"))
                    }
                }

                // Stop the scan if the caller is cancelled before a device is found.
                cont.invokeOnCancellation { bluetoothLeScanner.stopScan(scanCallback) }

                // The scan has no timeout of its own. It runs until a matching device is found,
                // the scan fails or the caller is cancelled.
                bluetoothLeScanner.startScan(
                    listOf(ScanFilter.Builder().setDeviceAddress(deviceAddress).build()),
                    scanSettings.build(),
                    scanCallback
                )
            }

        /**
         * Same flow as scanForDeviceByAddress, but the filter matches the advertised device name.
         * It also has no timeout, so it runs until a match, a scan failure or cancellation.
         */
        @Throws(IOException::class)
        @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        suspend fun scanForDeviceByName(
            deviceName: String
        ) = suspendCancellableCoroutine<BluetoothDevice> { cont ->
            val scanSettings = ScanSettings.Builder()
            scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

            val bluetoothLeScanner =
                BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner ?: throw IOException("BLE Scanner not available.")

            val scanCallback = object : ScanCallback() {
                var scanning = true

                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    if (!scanning) return

                    // Found a device. Stop scanning and return the device.
                    cont.resume(result.device)
                    bluetoothLeScanner.stopScan(this)
                    scanning = false
                }

                override fun onScanFailed(errorCode: Int) {
                    if (!scanning) return
                    scanning = false
                    cont.resumeWithException(IOException("BLE scan failed: $errorCode"))
                }
            }

            // Stop the scan if the caller is cancelled before a device is found.
            cont.invokeOnCancellation { bluetoothLeScanner.stopScan(scanCallback) }

            bluetoothLeScanner.startScan(
                listOf(ScanFilter.Builder().setDeviceName(deviceName).build()),
                scanSettings.build(),
                scanCallback
            )
        }

        /**
         * A scan filter that matches advertisements listing the secure DFU service UUID from
         * SmartBikeConfigService.
         */
        val SCAN_DFU_FILTER = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(SmartBikeConfigService.SECURE_DFU_SERVICE_UUID))
            .build()
    }

}
