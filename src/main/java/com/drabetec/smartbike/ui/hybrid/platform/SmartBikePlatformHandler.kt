/*
 * Bridges requests from a WebView page to Stages smart bike hardware and reports each outcome
 * through a Result. Most handler methods read positional string arguments from the MethodCall,
 * with argument 0 as the bike's MAC address. They look up that bike's DeviceControl in
 * DeviceManager, confirm it is a SmartBikeDeviceControl, and forward the request to the control or
 * its bleControl. The class also runs a low-latency BLE scan. Its single scanCallback filters
 * advertisements and pushes matching ones to the page as escaped JSON through callUISide. Scanning
 * methods must pass requireBluetoothScanPermissions first, and stopBleScan relies on the same
 * callback instance that startBleScan registered.
 */
package com.drabetec.smartbike.ui.hybrid.platform

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import android.webkit.WebView

import com.drabetec.link.Link
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.SmartBike
import com.drabetec.link.device.tasks.UpdateSmartBikePowerMeterFirmwareTask
import com.drabetec.link.events.AntScannerResultEvent
import com.drabetec.link.events.BleScanResultEvent
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.platform.MethodCall
import com.drabetec.link.ui.hybrid.platform.PlatformHandler
import com.drabetec.link.ui.hybrid.platform.PlatformPermission
import com.drabetec.link.ui.hybrid.platform.Result
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.SubscriptionType
import com.drabetec.smartbike.ble.SmartBikeConfigService
import com.drabetec.smartbike.settings.Settings
import com.drabetec.smartbike.workers.UpdateFirmwareDeviceWorker

import com.drabetec.utils.TAG
import java.io.Closeable
import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.apache.commons.lang3.StringEscapeUtils

import valderex.com.au.utils.GsonManager

class SmartBikePlatformHandler(context: Context, webView: WebView) : PlatformHandler(context, webView), Closeable {
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this handler
     * exists before the init block below registers it; it receives this instance so its dispatch
     * can reach the methods here.
     */
    val handler = SmartBikePlatformMethodCallHandler(this)

    init {
        setMethodCallHandler(handler)
    }

    companion object {
        const val ID = "NativeSmartBike"
        /**
         * 10 000 ms, that is 10 seconds; once isDiscoverable's scan runs this long without
         * finishing, the reply is false.
         */
        const val IS_DISCOVERABLE_TIMEOUT_MILLIS = 10_000L
    }

    /**
     * Both checks throw IllegalArgumentException on failure. A Kotlin smart cast does not carry
     * out of this function, so callers still follow it with an explicit cast to
     * SmartBikeDeviceControl.
     */
    fun checkDeviceControl(deviceControl: DeviceControl?) {
        requireNotNull(deviceControl)
        require(deviceControl is SmartBikeDeviceControl)
    }

    override fun close() {

    }

    /**
     * A missing control fails here with IllegalStateException, before checkDeviceControl runs; the
     * page receives only the numeric code of the reply's command, not the whole reply message.
     */
    suspend fun getPowerMeterPairingStatus(call: MethodCall, result: Result) {
        val mac = call.arguments[0]
        val deviceControl = DeviceManager.instance.getControl(mac)
                ?: throw IllegalStateException("Device control not found.")
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        val resultMessage = deviceControl.bleControl.getPowerMeterPairingStatus()

        val resultCode = resultMessage.command.code
        result.success(resultCode)
    }

    /**
     * Here require is inlined in the same scope, so the smart cast applies and no explicit cast is
     * needed; the reply is the control's settings serialised with toJson.
     */
    fun getSettings(call: MethodCall, result: Result) {
        val mac = call.arguments[0]
        val deviceControl = DeviceManager.instance.getControl(mac)

        requireNotNull(deviceControl)
        require(deviceControl is SmartBikeDeviceControl)
        result.success(deviceControl.settings.toJson())
    }

    fun initialised(call: MethodCall, result: Result) {
        // ready is inherited from PlatformHandler; setting it is the only effect before an empty
        // success reply.
        ready = true
        result.success()
    }

    /**
     * On false, the permission helper has already arranged its own reply, so this method must
     * return without touching result.
     */
    suspend fun isDiscoverable(call: MethodCall, result: Result) {
        if (!requireBluetoothScanPermissions(result)) {
            return
        }

        try {
            val mac = call.arguments[0]
            // withTimeout cancels the scan block and throws TimeoutCancellationException after 10
            // s, which is turned into a false reply; any other exception escapes to the caller.
            withTimeout(IS_DISCOVERABLE_TIMEOUT_MILLIS) {
                scanAndReportDiscoverable(mac, result)
            }
        } catch (e: TimeoutCancellationException) {
            result.success(false)
        }
    }

    /**
     * Checking that settings.json exists first lets a bike that has never saved settings answer
     * false without any parsing.
     */
    fun isSetup(call: MethodCall, result: Result) {
        val dir = SmartBikeDeviceControl.getSmartBikeDir(context)
        val file = File(dir, "settings.json")
        val isSetup = if (file.exists()) {
            try {
                val settings = SmartBikeDeviceControl.loadSettings(context)
                // Both lists must be non-empty: one virtual setup but zero control modes still
                // gives false.
                !settings.virtualSetups.isEmpty() && !settings.controlModes.isEmpty()
            } catch (e: Exception) {
                Log.w(SmartBikeDeviceControl.TAG, "Failed to parse settings for isSetup check.")
                false
            }
        } else {
            false
        }

        result.success(isSetup)
    }

    /**
     * Arguments are mac, left ANT id, right ANT id and a refresh flag; toInt throws
     * NumberFormatException on text like "abc", and toBoolean is true only for "true" in any
     * letter case, so "1" or "yes" gives false.
     */
    suspend fun pairPowerMeters(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val leftPowerMeterAntId = call.arguments[1].toInt()
        val rightPowerMeterAntId = call.arguments[2].toInt()
        val refreshBlePowerMeterList = call.arguments[3].toBoolean()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.pairPowerMeters(leftPowerMeterAntId, rightPowerMeterAntId, refreshBlePowerMeterList)
        result.success()
    }

    /**
     * Arguments are mac then name.
     */
    suspend fun pairSmartBike(call: MethodCall, result: Result) {
        val mac = call.arguments[0]
        val name = call.arguments[1]

        val smartBike = SmartBike(name, mac)

        // This must come before the lookup below, because the control for a newly created bike is
        // fetched only after monitoring starts; if none is found, the call fails with
        // IllegalStateException.
        DeviceManager.instance.startMonitoringAndConnect(smartBike)

        val deviceControl = DeviceManager.instance.getControl(smartBike.mac)
                ?: throw IllegalStateException("Device control not found.")
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        // The !! throws NullPointerException when no GlobalService instance exists, before pairing
        // starts.
        val state = GlobalService.instance!!.state
        deviceControl.pair(state)
        // Pairing runs first, then onConnect, and success is reported only after both return.
        deviceControl.onConnect(context)

        result.success()
    }

    /**
     * Bluetooth being enabled is checked before location permission, so a phone lacking both only
     * hears about Bluetooth. The false return is immediate, while the reply is sent later from a
     * coroutine on the main dispatcher.
     */
    fun requireBluetoothScanPermissions(result: Result): Boolean {
        when {
            !PlatformPermission.hasBluetoothEnabled(context) -> {
                Log.w(TAG, "Bluetooth scan requires bluetooth enabled")
                GlobalScope.launch(Dispatchers.Main) {
                    requireBluetoothScanPermissions(result, "Bluetooth scan requires bluetooth enabled")
                }
                return false
            }

            !PlatformPermission.hasLocationPermission(context) -> {
                Log.w(TAG, "Bluetooth scan requires location permission.")
                GlobalScope.launch(Dispatchers.Main) {
                    // The permission is requested and the call is failed at once; the page has to
                    // call again after the user grants it.
                    PlatformPermission.requestLocationPermission(context)
                    result.error("Error", "Bluetooth scan requires location permission.", null)
                }
                return false
            }

            else -> {
                return true
            }
        }
    }

    /**
     * Arguments are mac then a settings JSON string.
     */
    fun saveSettings(call: MethodCall, result: Result) {
        val mac = call.arguments[0]
        val settingsJson = call.arguments[1]

        val deviceControl = DeviceManager.instance.getControl(mac)
        requireNotNull(deviceControl)
        require(deviceControl is SmartBikeDeviceControl)

        val settings = Settings.fromJson(settingsJson)
        // The in-memory settings are replaced before saving, so if saving throws, the control
        // already holds the new settings while the file keeps the old ones.
        deviceControl.settings = settings
        SmartBikeDeviceControl.saveSettings(Link.instance.applicationContext, settings)
        result.success()
    }

    /**
     * The setters from here mostly share one shape: argument 1 holds the value, parsed with toInt,
     * toFloat or toBoolean, and a parse failure throws before any device call.
     */
    suspend fun setControlMode(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val controlMode = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.setControlMode(controlMode)
        result.success()
    }

    suspend fun setCrankLength(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val crankLength = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.setCrankLength(crankLength)
        result.success()
    }

    suspend fun setGrade(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        // toFloat accepts decimal text, so "2.5" becomes 2.5f; the value is passed to bleControl
        // unchanged.
        val grade = call.arguments[1].toFloat()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.bleControl.setGrade(grade)
        result.success()
    }

    suspend fun setGradeScalingFactor(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        // The scaling factor is parsed as an integer, so "1.5" throws NumberFormatException.
        val scalingFactor = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.bleControl.setGradeScalingFactor(scalingFactor)
        result.success()
    }

    suspend fun setLevel(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val level = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.bleControl.setLevel(level)
        result.success()
    }

    suspend fun setPairPowerMeterWithBluetooth(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val enabled = call.arguments[1].toBoolean()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        // Only the left power meter's stored ANT id is sent with the flag; the right id plays no
        // part here.
        val antSensorId = deviceControl.device.leftPowerMeterAntId
        deviceControl.bleControl.setPairPowerMeterWithBluetooth(antSensorId, enabled)
        result.success()
    }

    /**
     * Takes no value argument. Any data setSettings uses comes from the control's own state, such
     * as settings assigned by saveSettings.
     */
    suspend fun setSettings(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.setSettings()
        result.success()
    }

    suspend fun setTargetPower(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val watts = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.bleControl.setTargetPower(watts)
        result.success()
    }

    suspend fun setVirtualSetup(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val setupIndex = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.setVirtualSetup(setupIndex)
        result.success()
    }

    suspend fun setWeight(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        // Arguments 1 and 2 are weight and compensation, both parsed as floats and passed together
        // in one call.
        val weight = call.arguments[1].toFloat()
        val compensation = call.arguments[2].toFloat()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        deviceControl.bleControl.setWeight(weight, compensation)
        result.success()
    }

    /**
     * An empty filter list makes the scanner deliver every advertisement; the Stages filtering
     * happens in scanCallback.
     */
    fun startBleScan(call: MethodCall, result: Result) {
        if (!requireBluetoothScanPermissions(result)) {
            return
        }

        // bluetoothLeScanner is null while Bluetooth is off, which is reported as an error.
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        if (scanner == null) {
            Log.w(TAG, "startBleScan aborted. No scanner available")
            result.error(errorMessage = "startBleScan aborted. No scanner available")
            return
        }

        val settings = ScanSettings.Builder().run {
            setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            build()
        }
        // The scan is tied to scanCallback, so stopBleScan must pass this same instance to stop
        // it.
        scanner.startScan(arrayListOf<ScanFilter>(), settings, scanCallback)
        result.success()
    }

    /**
     * A result is reported when it advertises the fitness service and its name starts with "stages
     * bike", or when it advertises the secure DFU service whatever its name. "Stages Bike 12" with
     * the fitness service passes, while "Trainer" with the fitness service is dropped.
     */
    val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            try {
                val scanRecord = result.scanRecord!!
                if (scanRecord.serviceUuids == null) {
                    return
                }

                // Lowercasing with Locale.ROOT keeps the comparison the same under every device
                // locale.
                var stagesBike = scanRecord.serviceUuids.contains(ParcelUuid(SmartBikeConfigService.FITNESS_SERVICE_UUID))
                        && scanRecord.deviceName!!.toLowerCase(Locale.ROOT).startsWith("stages bike")
                stagesBike = stagesBike || scanRecord.serviceUuids.contains(ParcelUuid(SmartBikeConfigService.SECURE_DFU_SERVICE_UUID))

                if (!stagesBike) {
                    return
                }

                val address = result.device.address
                val name = result.device.name
                val rssi = result.rssi
                // Every reported result carries these two fixed strings, whatever the
                // advertisement contains.
                val deviceType = "Stages Bike"
                val firmwareVersion = "SB20"

                val event = BleScanResultEvent(
                    address,
                    name,
                    rssi,
                    deviceType,
                    firmwareVersion
                )

                // escapeJson escapes the quotes and backslashes in the event JSON so it can travel
                // inside a string argument to the page.
                callUISide("onDeviceEvent", StringEscapeUtils.escapeJson(event.toJson()), false)
            } catch (e: Exception) {
                // Exceptions, including those from the !! accesses above, are caught per result,
                // so one malformed advertisement is logged and scanning continues.
                Log.w(TAG, "Failed to parse scan result. Ignoring.", e)
            }
        }
    }

    /**
     * Arguments are mac then the scan duration in seconds. Stored ANT ids are announced as scan
     * results before the scan starts, with 0 meaning no meter stored. Left 12345 and right 0 emit
     * one event, then the scan begins.
     */
    suspend fun startPowerMeterScan(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val secondsRemaining = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        if (deviceControl.device.leftPowerMeterAntId != 0) {
            // Report the known power meter as a scan result.
            val antScannerResultEvent = AntScannerResultEvent(
                deviceControl.device.mac,
                deviceControl.device.leftPowerMeterAntId,
                0
            )
            DeviceManager.instance.notifyDeviceEventListeners(antScannerResultEvent)
        }
        if (deviceControl.device.rightPowerMeterAntId != 0) {
            // Report the known power meter as a scan result.
            val antScannerResultEvent = AntScannerResultEvent(
                deviceControl.device.mac,
                deviceControl.device.rightPowerMeterAntId,
                0
            )
            DeviceManager.instance.notifyDeviceEventListeners(antScannerResultEvent)
        }

        deviceControl.bleControl.startPowerMeterScan(secondsRemaining)
        result.success()
    }

    /**
     * A null scanner means Bluetooth is off, so there is nothing to stop and the call still
     * succeeds.
     */
    fun stopBleScan(call: MethodCall, result: Result) {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        if (scanner == null) {
            result.success()
            return
        }

        scanner.stopScan(scanCallback)

        result.success()
    }

    suspend fun subscribeToService(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val subscriptionTypeValue = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        // Argument 1 is an integer code mapped through SubscriptionType.valueOf. Power goes
        // straight to bleControl, while gearing and sensor versions go through the device control.
        val subscriptionType = SubscriptionType.valueOf(subscriptionTypeValue)
        when (subscriptionType) {
            SubscriptionType.POWER -> deviceControl.bleControl.subscribeToPowerData()

            SubscriptionType.GEARING -> deviceControl.subscribeToGearing()

            SubscriptionType.SENSOR_VERSIONS -> deviceControl.subscribeToSensorFirmwareVersions()
        }

        result.success()
    }

    suspend fun unsubscribeToService(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val subscriptionTypeValue = call.arguments[1].toInt()

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        // The same integer codes as subscribeToService apply, but here all three cases go to
        // bleControl.
        val subscriptionType = SubscriptionType.valueOf(subscriptionTypeValue)
        when (subscriptionType) {
            SubscriptionType.POWER -> deviceControl.bleControl.unsubscribeToPowerData()

            SubscriptionType.GEARING -> deviceControl.bleControl.unsubscribeToGearing()

            SubscriptionType.SENSOR_VERSIONS -> deviceControl.bleControl.unsubscribeToSensorFirmwareVersions()
        }

        result.success()
    }

    /**
     * Argument 0 is the mac.
     */
    suspend fun updateFirmware(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]

        // Without a known device control, build one for a bike in DFU mode at the given address.
        var deviceControl = DeviceManager.instance.getControl(macAddress)
        if (deviceControl == null) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address such as
            // "abc", so the address must be in colon-separated hex form.
            val fakeStagesBike = SmartBike("Stages Bike-DFU", macAddress)
            val bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
            deviceControl = SmartBikeDeviceControl(fakeStagesBike, bluetoothDevice)
        }
        // Reached only when DeviceManager holds a control of another type for this address; such a
        // control is rejected rather than replaced.
        if (deviceControl !is SmartBikeDeviceControl) {
            result.error("Failed")
            return
        }

        val worker = UpdateFirmwareDeviceWorker(deviceControl)
        val state = GlobalService.instance!!.state
        // Success is reported only after worker.run returns, so the page waits for the whole run.
        worker.run(context, state)

        result.success()
    }

    /**
     * Argument 1 is a SmartBike serialised as JSON, parsed with Gson and handed to updateDevice;
     * the reply is true rather than empty.
     */
    suspend fun updateSmartBike(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val device = call.arguments[1]

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        val smartBike = GsonManager.SINGLETON.fromJson(device, SmartBike::class.java)
        deviceControl.updateDevice(smartBike)
        result.success(true)
    }

    suspend fun updateSmartBikePowerMeterFirmware(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]
        val updateAll = call.arguments[1].toBoolean()

        // Bluetooth is checked before the device lookup, so a disabled adapter fails with
        // "Bluetooth disabled." even when the mac is unknown.
        if (!PlatformPermission.requestBluetoothEnabled()) {
            result.error("Error", "Bluetooth disabled.", null)
            return
        }

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)
        deviceControl as SmartBikeDeviceControl

        // Scheduling uses a safe call, so with no GlobalService instance nothing is queued and the
        // reply is still true. True only means the tasks were scheduled, not that any update
        // finished.
        GlobalService.instance?.schedule(
            UpdateSmartBikePowerMeterFirmwareTask(
                deviceControl,
                true
            )
        )
        // Updating all also updates the right power meter.
        if (updateAll) {
            GlobalService.instance?.schedule(UpdateSmartBikePowerMeterFirmwareTask(deviceControl, false))
        }
        result.success(true)
    }

    /**
     * Argument 0 is the mac; the reset request goes straight to bleControl with no value
     * arguments.
     */
    suspend fun zeroReset(call: MethodCall, result: Result) {
        val macAddress = call.arguments[0]

        val deviceControl = DeviceManager.instance.getControl(macAddress)
        checkDeviceControl(deviceControl)

        deviceControl as SmartBikeDeviceControl
        deviceControl.bleControl.zeroReset()
        result.success()
    }
}
