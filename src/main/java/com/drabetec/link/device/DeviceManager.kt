/*
 * Keeps one process-wide registry of known Bluetooth devices, keyed by MAC address, along with the
 * control object and executor future that drive each one. Devices are loaded from Config when the
 * manager is built: first a legacy "devices" list, then one list per device type. saveDevices
 * writes them back per type, but only while getUserId() is above zero. startMonitoring builds a
 * type-specific control, submits its BLE loop to GlobalService's executor and schedules cloud sync
 * tasks. stopMonitoring, clearControl, the forget methods, onLogout and _close close controls and
 * cancel futures. Listener callbacks are always posted to the main looper's handler, with each
 * listener call wrapped so one throwing listener does not skip the rest.
 */
package com.drabetec.link.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.util.Log
import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.link.Link
import com.drabetec.link.api.UserManager
import com.drabetec.link.cloud.tasks.SyncConfigCloudTask
import com.drabetec.link.cloud.tasks.SyncFavoriteCoursesCloudTask
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.cloud.SyncConfigFilesCloudTask
import com.drabetec.powermeter.PowerMeterDeviceControl
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.utils.TAG
import java.io.IOException
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.valderex.services.users.VUser
import valderex.com.au.api.IUserLoginListener
import valderex.com.au.dao.headunit.TPDevice
import valderex.com.au.utils.Config

/**
 * Implements IUserLoginListener, but only onLogout has a body; the other login callbacks are
 * empty.
 */
class DeviceManager private constructor() : IUserLoginListener {

    companion object {
        /**
         * getInstance creates this lazily on first use, and the constructor loads saved devices
         * from Config; _close sets it back to null.
         */
        var _instance: DeviceManager? = null

        @JvmStatic
        fun getInstance(): DeviceManager {
            if (_instance == null) {
                _instance = DeviceManager()
            }
            return _instance!!
        }

        @get:JvmName("instance")
        val instance: DeviceManager
            get() = getInstance()
    }

    val context = Link.instance.applicationContext
    /**
     * Receives add, connect, disconnect, update, sync and remove callbacks. Concurrent queues let
     * listeners be added or removed while a posted runnable is iterating them.
     */
    val listeners: Queue<DeviceManagerListener> = ConcurrentLinkedQueue<DeviceManagerListener>()
    val deviceEventlisteners: Queue<DeviceEventListener> = ConcurrentLinkedQueue<DeviceEventListener>()
    /**
     * Controls are keyed by address. startMonitoring stores them under ble.address, while removals
     * use device.mac; these match when the BluetoothDevice came from getRemoteDevice(device.mac),
     * as the callers in this class do.
     */
    val deviceControls: MutableMap<String, DeviceControl> = ConcurrentHashMap<String, DeviceControl>()
    /**
     * Futures of the BLE loops submitted to GlobalService's executor, under the same keys as
     * deviceControls; cancel(true) requests interruption of a running loop.
     */
    val bleControlFutures: MutableMap<String, Future<*>> = ConcurrentHashMap<String, Future<*>>()

    /**
     * Guards multi-step changes across devices, controls and futures, and the snapshot copies;
     * single lookups such as getByMac and getControl go straight to the concurrent maps.
     */
    val lock = Object()

    val devices: MutableMap<String, Device> = ConcurrentHashMap<String, Device>()

    /**
     * Bound to the main looper, so every listener callback below runs on the main thread.
     */
    val handler = Handler(context.mainLooper)

    /**
     * Runs once per manager instance, so a manager rebuilt after _close reloads devices from
     * Config.
     */
    init {
        synchronized(lock) {
            getDevicesFromConfig()
        }
    }

    /**
     * Closes and drops the device's control and cancels its executor future, but leaves the device
     * in devices and notifies no one. startMonitoring calls this before rebuilding a control for
     * an address already in use. A close failure is logged and the future is still cancelled.
     */
    fun clearControl(device: Device) {
        try {
            deviceControls.remove(device.mac)?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to close device controller cleanly.", e)
        }
        val bleFuture = bleControlFutures.remove(device.mac)
        bleFuture?.cancel(true)
    }

    /**
     * Returns a copy, so callers can iterate while controls are added or removed.
     */
    fun deviceControls(): Collection<DeviceControl> {
        synchronized(lock) {
            return ArrayList(deviceControls.values)
        }
    }

    fun devices(): Collection<Device> {
        synchronized(lock) {
            return ArrayList(devices.values)
        }
    }

    /**
     * Closes every control, cancels every future and empties all three maps, then persists the
     * now-empty lists. Only IOException from close is caught; any other exception propagates
     * before the maps are cleared. No listeners are notified.
     */
    fun forgetAllDevices() {
        val iterator = deviceControls.values.iterator()
        while (iterator.hasNext()) {
            try {
                iterator.next().close()
            } catch (e : IOException) {
                Log.e(TAG, "failed", e)
            }
        }
        deviceControls.clear()
        for (future in bleControlFutures.values) {
            future.cancel(true)
        }
        bleControlFutures.clear()
        devices.clear()
        saveDevices()
    }

    /**
     * Cancels the device's scheduled service work and lets its control forget the device. It then
     * cancels the BLE future, drops the device from the map and saves. Finally it flags the passed
     * object as forgotten and disconnected and posts onRemove. Code holding the same Device
     * instance sees the flags change.
     */
    fun forgetDevice(device: Device) {
        GlobalService.instance?.cancel(device, false)
        deviceControls.remove(device.mac)?.forgetDevice()
        synchronized(lock) {
            val bleFuture = bleControlFutures.remove(device.mac)
            if (bleFuture != null) {
                // cancel returns false when the future has already completed or been cancelled;
                // that case is only logged.
                val cancelOk = bleFuture.cancel(true)
                if (!cancelOk) {
                    Log.w(TAG, "Failed to cancel device control task.")
                }
            }
            devices.remove(device.mac)
            saveDevices()
        }
        device.forget = true
        device.isConnected = false
        handler.post {
            for (listener in listeners) {
                try {
                    listener.onRemove(device)
                } catch (e: Exception) {
                    Log.e(TAG, "onRemove failed", e)
                }
            }
        }
    }

    fun getByMac(mac: String?): Device? {
        return devices[mac]
    }

    /**
     * A null mac returns null before the lookup, because ConcurrentHashMap rejects null keys.
     */
    fun getControl(mac: String?): DeviceControl? {
        if (mac == null) return null
        return deviceControls.get(mac)
    }

    /**
     * Merges five Config lists into devices, in this order: legacy TPDevice entries, then the
     * dash1, dash2, smartbike and powermeter lists. A later entry with the same MAC replaces an
     * earlier one. A legacy entry with a dashVersion other than 1 or 2 throws
     * IllegalArgumentException, which aborts the load and the constructor. Dash devices get their
     * type's DEFAULT_FEATURES on every load, replacing whatever features were stored.
     */
    fun getDevicesFromConfig() {
        // TypeToken subclasses keep the generic list element type, which erasure would otherwise
        // lose, so Config can deserialize each key.
        var type = TpDeviceListToken().type
        val tpDevices = Config.SINGLETON.get<MutableList<TPDevice>>(type, "devices", null)
        tpDevices?.forEach {
            val device : Device = when(it.dashVersion) {
                1 -> Dash1(it.name, it.mac).apply {
                    updateFromTpDevice(it)
                }
                2 -> Dash2(it.name, it.mac).apply {
                    updateFromTpDevice(it)
                }
                else -> {
                    throw IllegalArgumentException()
                }
            }
            when (device) {
                is Dash1 -> device.features = Dash1.DEFAULT_FEATURES
                is Dash2 -> device.features = Dash2.DEFAULT_FEATURES
            }
            devices[device.mac] = device
        }
        type = Dash1ListToken().type
        val dash1Devices = Config.SINGLETON.get<MutableList<Dash1>>(type, "dash1_devices", null)
        dash1Devices?.forEach {
            val device : Device = it
            device.features = Dash1.DEFAULT_FEATURES
            devices[device.mac] = device
        }
        type = Dash2ListToken().type
        val dash2Devices = Config.SINGLETON.get<MutableList<Dash2>>(type, "dash2_devices", null)
        dash2Devices?.forEach {
            val device : Device = it
            device.features = Dash2.DEFAULT_FEATURES
            devices[device.mac] = device
        }
        type = SmartBikeListToken().type
        val smartbikeDevices = Config.SINGLETON.get<MutableList<SmartBike>>(type, "smartbike_devices", null)
        smartbikeDevices?.forEach {
            val device : Device = it
            devices[device.mac] = device
        }
        type = PowerMeterListToken().type
        val powermeterDevices = Config.SINGLETON.get<MutableList<PowerMeter>>(type, "powermeter_devices", null)
        powermeterDevices?.forEach {
            val device : Device = it
            devices[device.mac] = device
        }
    }

    /**
     * Takes the largest workoutDays over Dash devices, counting null as 0, and returns 0 when no
     * Dash is known. For example, Dash values 3, null and 7 give 7.
     */
    fun getMaxSyncAheadDays() : Int {
        var interveningMaxSyncAheadDays = 0
        for (device in devices.values) {
            if (device is Dash) {
                interveningMaxSyncAheadDays = Math.max(interveningMaxSyncAheadDays, device.workoutDays ?: 0)
            }
        }
        return interveningMaxSyncAheadDays
    }

    /**
     * 0 means no signed-in user. saveDevices and the Dash1 sync scheduling only act when this is
     * above zero.
     */
    fun getUserId(): Long {
        return UserManager.SINGLETON?.user?.id ?: 0L
    }

    /**
     * Each notify method follows the same pattern: it posts to the main thread and wraps every
     * listener call, so one throwing listener does not skip the others.
     */
    fun notifyDeviceAdded(device: Device) {
        handler.post(object : Runnable {
            override fun run() {
                for (listener in listeners) {
                    try {
                        listener.onAdded(device)
                    } catch (e: Exception) {
                        Log.e(this@DeviceManager.TAG, "onAdded failed", e)
                    }
                }
            }
        })
    }

    /**
     * isConnected changes immediately on the calling thread, before the posted listeners run.
     */
    fun notifyDeviceConnected(device: Device) {
        device.isConnected = true
        handler.post(object : Runnable {
            override fun run() {
                for (listener in listeners) {
                    try {
                        listener.onConnected(device)
                    } catch (e: Exception) {
                        Log.e(this@DeviceManager.TAG, "onConnected failed", e)
                    }
                }
            }
        })
    }

    fun notifyDeviceDisconnected(device: Device) {
        device.isConnected = false
        handler.post(object : Runnable {
            override fun run() {
                for (listener in listeners) {
                    try {
                        listener.onDisconnected(device)
                    } catch (e: Exception) {
                        Log.e(this@DeviceManager.TAG, "onDisconnected failed", e)
                    }
                }
            }
        })
    }

    /**
     * Uses the separate deviceEventlisteners queue, not listeners. Failures are logged without the
     * exception.
     */
    fun notifyDeviceEventListeners(deviceEvent: DeviceEvent) {
        handler.post(object : Runnable {
            override fun run() {
                for (listener in deviceEventlisteners) {
                    try {
                        listener.onDeviceEvent(deviceEvent)
                    } catch (e: Exception) {
                        Log.w(this@DeviceManager.TAG, "notifyDeviceEventListeners failed for listener")
                    }
                }
            }
        })
    }

    /**
     * Same posting pattern as the other notify methods, with the loop implemented in
     * DeviceSyncedNotifier.
     */
    fun notifyDeviceSynced(device: Device) {
        handler.post(DeviceSyncedNotifier(this, device))
    }

    /**
     * Exceptions thrown by onUpdated listeners are discarded without logging.
     */
    fun notifyDeviceUpdated(device: Device) {
        handler.post(object : Runnable {
            override fun run() {
                for (listener in listeners) {
                    try {
                        listener.onUpdated(device)
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    override fun onLogin(server: String, token: String, user: VUser, domain: String?, authDataMap: Map<String, Any>) {
    }

    override fun onLoginError(code: Int, message: String) {
    }

    /**
     * Closes each control under the lock but leaves controls, futures and devices in the maps.
     */
    override fun onLogout() {
        synchronized(lock) {
            for (entry in deviceControls) {
                entry.value.close()
            }
        }
    }

    override fun onRefresh(user: VUser, domain: String?, authDataMap: Map<String, Any>) {
    }

    /**
     * Runs on an IO coroutine and returns before the restart finishes. It stops all monitoring,
     * then builds a new control for each device in a snapshot. Dash devices are monitored and
     * asked to connect; other types are monitored without connecting.
     */
    fun reinitMonitoring() {
        TAG
        GlobalScope.launch(Dispatchers.IO) {
            stopMonitoring()
            for (device in devices()) {
                if (device is Dash) {
                    startMonitoringAndConnect(device)
                } else {
                    val ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)
                    startMonitoring(device, ble, false)
                }
            }
        }
    }

    /**
     * Writes each device type to its own Config key. Only the four listed types are stored; a
     * device of any other type is left out. When getUserId() is 0, only a warning is logged and
     * nothing is written.
     */
    fun saveDevices() {
        if (getUserId() > 0) {
            synchronized(lock) {
                val dash1Devices = ArrayList<Device>()
                val dash2Devices = ArrayList<Device>()
                val smartbikeDevices = ArrayList<Device>()
                val powermeterDevices = ArrayList<Device>()
                for (entry in devices.values) {
                    when (entry) {
                        is Dash1 -> dash1Devices.add(entry)
                        is Dash2 -> dash2Devices.add(entry)
                        is SmartBike -> smartbikeDevices.add(entry)
                        is PowerMeter -> powermeterDevices.add(entry)
                    }
                }
                // Emptying the legacy key means TPDevice entries are not read again on the next
                // load; their devices now live under the per-type keys.
                Config.SINGLETON.set("devices", ArrayList<Any>())
                Config.SINGLETON.set("dash1_devices", dash1Devices)
                Config.SINGLETON.set("dash2_devices", dash2Devices)
                Config.SINGLETON.set("smartbike_devices", smartbikeDevices)
                Config.SINGLETON.set("powermeter_devices", powermeterDevices)
            }
        }
    else {
            Log.w(TAG, "Failed to save devices. User not signed in.")
        }
    }

    /**
     * Adds or replaces the device by MAC and persists. Listeners are not told here;
     * notifyDeviceAdded is a separate call.
     */
    fun saveKnownDevice(device: Device) {
        devices[device.mac] = device
        saveDevices()
    }

    /**
     * Creates the control for one device and submits its BLE loop. An address already present in
     * either map is first torn down with clearControl, so a repeat call restarts monitoring
     * instead of duplicating it. After that teardown it returns if GlobalService has no instance.
     * Dash1 schedules head-unit and config-file sync only with a signed-in user and a known
     * serial. Dash2 always schedules head-unit, config and favourite-course sync. SmartBike and
     * PowerMeter are only submitted and optionally connected.
     */
    suspend fun startMonitoring(device: Device, ble: BluetoothDevice, connect: Boolean) {
        TAG
        "startMonitoring $device $ble $connect"
        if (bleControlFutures.containsKey(ble.address) || deviceControls.containsKey(ble.address)) {
            Log.w(TAG, "startMonitoring was already monitoring device $device. Reinit monitoring.")
            clearControl(device)
        }
        // Without the global service there is nothing to run the monitor on
        if (GlobalService.instance == null) {
            return
        }
        TAG
        val control = when(device) {
            is Dash1 -> Dash1DeviceControl(device, ble)
            is Dash2 -> Dash2DeviceControl(device, ble).apply {
                // If this device was already known to us, then check to see if it is in the ble bond
                // state bonded. Someone may have manually unbonded this device.
                if (device.isKnownDevice) {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    // The bond is checked only while the adapter is enabled, so a disabled adapter
                    // does not cause the device to be forgotten.
                    if (adapter.isEnabled && !bleControl.isBonded) {
                        Log.w(this@DeviceManager.TAG, "Device " + device.mac + " has been manually unbonded. Forgetting device.")
                        this@DeviceManager.forgetDevice(device)
                        // apply is inline, so this return leaves startMonitoring itself; the Dash2
                        // control built here is never stored or submitted.
                        return
                    }
                }
            }
            is SmartBike -> SmartBikeDeviceControl(device, ble)
            is PowerMeter -> PowerMeterDeviceControl(device, ble)
            else -> throw IllegalArgumentException()
        }
        // Stored under ble.address, the same key its future gets below.
        deviceControls[ble.address] = control
        if (device is Dash1) {
            // For Dash1 the loop submitted is dashio.control rather than bleControl.
            val dashioFuture = GlobalService.instance!!.bleControlExecutors!!.submit((control as Dash1DeviceControl).dashio.control)
            bleControlFutures[ble.address] = dashioFuture
            if (getUserId() > 0 && device.serial != null) {
                GlobalService.instance?.schedule(SyncUserHeadUnitCloudTask(device))
                GlobalService.instance?.schedule(SyncConfigFilesCloudTask(context, device))
            }
            TAG
                ble.address + " " + bleControlFutures.size
        } else if (device is Dash2) {
            val future = GlobalService.instance!!.bleControlExecutors!!.submit(control.bleControl)
            bleControlFutures[ble.address] = future
            // connect is true when the call comes through startMonitoringAndConnect.
            // reinitMonitoring passes false for non-Dash devices, so SmartBike and PowerMeter are
            // then only monitored. The Dash1 branch ignores the flag.
            if (connect) {
                control.connect(context, true)
            }
            GlobalService.instance?.schedule(SyncUserHeadUnitCloudTask(device))
            GlobalService.instance?.schedule(SyncConfigCloudTask(control))
            // Favourite-course sync is queued by task id on the task scheduler, not passed as a
            // task object.
            GlobalService.instance?.taskScheduler?.schedule(SyncFavoriteCoursesCloudTask.id)
            TAG
                ble.address + " " + bleControlFutures.size
        } else if (device is SmartBike) {
            val future = GlobalService.instance!!.bleControlExecutors!!.submit(control.bleControl)
            bleControlFutures[ble.address] = future
            if (connect) {
                control.connect(context, true)
            }
            TAG
                ble.address + " " + bleControlFutures.size
        } else if (device is PowerMeter) {
            val future = GlobalService.instance!!.bleControlExecutors!!.submit(control.bleControl)
            bleControlFutures[ble.address] = future
            if (connect) {
                control.connect(context, true)
            }
            TAG
                ble.address + " " + bleControlFutures.size
        }
    }

    /**
     * Delegates to reinitMonitoring, so existing monitoring is torn down first and this returns
     * before the restart completes.
     */
    fun startMonitoring() {
        DeviceMonitoringRestarter(this).run()
    }

    /**
     * Resolves the BluetoothDevice from the stored MAC and monitors it with connect set to true.
     */
    suspend fun startMonitoringAndConnect(device: Device) {
        val ble = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac)
        startMonitoring(device, ble, true)
    }

    /**
     * Closes every control and cancels its future; the next getInstance() builds a new manager.
     */
    fun _close() {
        // _instance is cleared before teardown, so a getInstance call during teardown already
        // builds a new manager. Unlike stopMonitoring, listeners hear no disconnects, and nothing
        // is saved, so stored devices stay in Config.
        _instance = null
        synchronized(lock) {
            for (entry in deviceControls) {
                entry.value.close()
                // Futures are cancelled key by key here; the clear below also drops any future
                // that had no matching control.
                bleControlFutures.remove(entry.key)?.cancel(true)
            }
            deviceControls.clear()
            bleControlFutures.clear()
            devices.clear()
        }
    }

    /**
     * For each known device, cancels its service work, closes its control, cancels its future and
     * posts onDisconnected. Devices stay in devices, so monitoring can be started again. Each
     * device has its own try block, so a failure on one does not stop the others.
     */
    fun stopMonitoring() {
        TAG
        synchronized(lock) {
            // devices() takes the lock again, which works because JVM monitors are reentrant.
            for (device in devices()) {
                try {
                    GlobalService.instance?.cancel(device, true)
                    val deviceControl = deviceControls.remove(device.mac)
                    if (deviceControl != null) {
                        try {
                            deviceControl.close()
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to close device controller cleanly.", e)
                        }
                    }
                    TAG
                        device.mac + " " + bleControlFutures.size
                    val future = bleControlFutures.remove(device.mac)
                    future?.cancel(true)
                    // The device is marked disconnected and reported even when it had no control.
                    notifyDeviceDisconnected(device)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to cleanly stop monitoring for " + device.mac, e)
                }
            }
        }
    }

}
