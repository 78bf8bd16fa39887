/*
 * Runs one connected smart bike over BLE and keeps the shared SmartBike model in step with it. The
 * constructor loads JSON settings and then hands itself to a single-thread executor, where run()
 * blocks. That loop takes each message from the BLE control's event channel and passes it to
 * onEvent, which updates the device model, persists it through DeviceManager and notifies
 * listeners. The suspend command methods go the other way: they write to the bike through
 * bleControl and mirror the values into the model. close() cancels the job that both the loop and
 * this coroutine scope share, then writes the settings back to disk.
 */
package com.drabetec.smartbike

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener
import com.drabetec.link.Link
import com.drabetec.link.cloud.tasks.SyncFirmwareVersionCloudTask
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.SmartBike
import com.drabetec.link.events.AntScannerResultEvent
import com.drabetec.link.events.GearingEvent
import com.drabetec.link.events.PowerMeterPairingEvent
import com.drabetec.link.events.ZeroResetEvent
import com.drabetec.link.services.DfuService
import com.drabetec.link.services.GlobalService
import com.drabetec.smartbike.ble.SmartBikeBleControl
import com.drabetec.smartbike.ble.messages.AntScannerResponseMessage
import com.drabetec.smartbike.ble.messages.GearingNotificationMessage
import com.drabetec.smartbike.ble.messages.Message
import com.drabetec.smartbike.ble.messages.PowerDataMessage
import com.drabetec.smartbike.ble.messages.PowerMeterPairingMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionBinaryMessage
import com.drabetec.smartbike.ble.messages.SensorFirmwareVersionMessage
import com.drabetec.smartbike.ble.messages.ZeroResetMessage
import com.drabetec.smartbike.settings.Settings
import com.drabetec.utils.TAG
import com.drabetec.utils.getVersion
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Implements Runnable for the event loop, BleDeviceListener for connection callbacks, and
 * CoroutineScope whose context is the shared job on the IO dispatcher.
 */
class SmartBikeDeviceControl(
    override val device: SmartBike,
    bluetoothDevice: BluetoothDevice
) : DeviceControl(), Runnable, BleDeviceListener, CoroutineScope {

    companion object {
        /**
         * The folder is the "stages_bike" subdirectory of the app's external files root, and
         * setupCacheDirs creates it.
         */
        fun getSmartBikeDir(context: Context): File {
            return File(context.getExternalFilesDir(""), "stages_bike")
        }

        /**
         * Never throws. A missing file gives defaults, and any failure while reading or parsing is
         * logged and also gives defaults.
         */
        fun loadSettings(context: Context): Settings {
            return try {
                val file = File(getSmartBikeDir(context), "settings.json")
                if (file.exists()) {
                    val str = file.readText()
                    Settings.fromJson(str)
                } else {
                    Settings.default()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load settings. Falling back to defaults.")
                Settings.default()
            }
        }

        /**
         * Overwrites settings.json in full. Nothing is caught here, so an IO failure reaches the
         * caller, which is close().
         */
        fun saveSettings(context: Context, settings: Settings) {
            val file = File(getSmartBikeDir(context), "settings.json")
            val str = settings.toJson()
            file.writeText(str)
        }
    }

    /**
     * Passing this as the listener routes connection-state callbacks to onConnectionStateChanged.
     */
    override val bleControl = SmartBikeBleControl(bluetoothDevice, this)
    /**
     * Its only thread is held by run() for the life of this object, so nothing else should be
     * submitted to it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    var settings: Settings

    /**
     * Declared above init so it already exists when init submits run(). It is the parent of the
     * loop's runBlocking and of this scope's coroutines, so one cancel stops both.
     */
    private var job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Order matters: the folder is created before settings are read, and the loop starts last so
     * it runs against a fully built object.
     */
    init {
        setupCacheDirs(Link.instance.applicationContext)
        settings = loadSettings(Link.instance.applicationContext)

        executor.submit(this)
    }

    override fun setupCacheDirs(context: Context) {
        super.setupCacheDirs(context)
        val smartBikeDir = getSmartBikeDir(context)
        // A failure is only logged, so a later saveSettings into the missing folder will throw.
        if (!smartBikeDir.exists() && !smartBikeDir.mkdirs()) {
            Log.e(TAG, "Failed to created directory: ${smartBikeDir.absolutePath}")
        }
    }

    /**
     * The loop checks isActive before each receive. An exception from onEvent is logged and the
     * loop continues, so one bad message does not stop event handling.
     */
    override fun run(): Unit = runBlocking(job) {
        while (this@runBlocking.isActive) {
            val msg = bleControl.eventChannel.receive()
            try {
                onEvent(msg)
            } catch (e: Exception) {
                Log.e(TAG, "onEvent failed", e)
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun onEvent(msg: Message) {
        if (msg is PowerDataMessage) {
            if (msg.command == PowerDataMessage.Command.EVENT) {
                // Each bit flags one valid field: 1 is power, 4 is cadence and 8 is distribution,
                // and bit 2 is not read. For example, a mask of 5 updates power and cadence while
                // distribution keeps its old value. Listeners are notified for every EVENT, even
                // when the mask is 0.
                if ((msg.fieldsValidBitMask and 1) == 1) {
                    device.power = msg.instantPower.toLong()
                }
                if ((msg.fieldsValidBitMask and 4) == 4) {
                    device.cadence = msg.cadence
                }
                if ((msg.fieldsValidBitMask and 8) == 8) {
                    device.powerDistribution = msg.distribution
                }

                DeviceManager.instance.notifyDeviceUpdated(device)
            }
        } else if (msg is AntScannerResponseMessage) {
            if (msg.status == AntScannerResponseMessage.Status.SCANNING_SENSOR_FOUND) {
                Log.w(TAG, "Ant Sensor Detected: ${msg.rssi} ${msg.antId}")
                val event = AntScannerResultEvent(device.mac, msg.antId, msg.rssi)
                DeviceManager.instance.notifyDeviceEventListeners(event)
            } else {
                Log.w(TAG, "Ant Scanning: ${msg.status} ")
            }
        } else if (msg is GearingNotificationMessage) {
            // The event gets each index minus one, so a front index of 1 in the message becomes 0
            // in the event.
            val event = GearingEvent(
                device.mac,
                msg.modelType.code,
                msg.frontIndex - 1,
                msg.rearIndex - 1,
                msg.frontTeeth,
                msg.rearTeeth,
                msg.isDreamDrive,
                msg.dreamDriveBigStep
            )
            DeviceManager.instance.notifyDeviceEventListeners(event)
        } else if (msg is ZeroResetMessage) {
            // Listeners receive the event for every sensor status, including failures.
            val event = ZeroResetEvent(
                device.mac,
                msg.sensorStatus.toZeroResetStatus(),
                msg.leftOffset,
                msg.rightOffset
            )
            DeviceManager.instance.notifyDeviceEventListeners(event)
            // Calibration is taken from the event built above and saved only on SUCCESS.
            if (msg.sensorStatus == ZeroResetMessage.SensorStatus.SUCCESS) {
                device.leftPowerMeterCalibration = event.leftPowerMeterCalibration
                device.rightPowerMeterCalibration = event.rightPowerMeterCalibration
                DeviceManager.instance.saveDevices()
                DeviceManager.instance.notifyDeviceUpdated(device)
            }
        } else if (msg is PowerMeterPairingMessage) {
            // Only DEVICES_ARE_PAIRED changes the stored IDs, serials and crank length, but the
            // event below is sent for every pairing command.
            if (msg.command == PowerMeterPairingMessage.Command.DEVICES_ARE_PAIRED) {
                Log.i(
                    TAG,
                    "pairing: ${msg.leftAntId} ${msg.rightAntId}"
                )

                val crankLength = msg.crankLength
                val leftAntId = msg.leftAntId
                val rightAntId = msg.rightAntId

                device.leftPowerMeterAntId = leftAntId
                device.leftPowerMeterSerialNumber = msg.leftSerialNumber
                device.rightPowerMeterAntId = rightAntId
                device.rightPowerMeterSerialNumber = msg.rightSerialNumber
                device.crankLength = crankLength
                DeviceManager.instance.saveDevices()
                DeviceManager.instance.notifyDeviceUpdated(device)
            }

            val event =
                PowerMeterPairingEvent(device.mac, msg.command.code)
            DeviceManager.instance.notifyDeviceEventListeners(event)
        } else if (msg is SensorFirmwareVersionBinaryMessage) {
            // The binary message is checked against the command enum of
            // SensorFirmwareVersionMessage.
            if (msg.command == SensorFirmwareVersionMessage.Command.FIRMWARE_VERSION) {
                var major = msg.major
                val minor = msg.minor
                var patch = msg.patch
                // A report of exactly 0.6.0 is rewritten to 1.6.1 before any comparison.
                if (major == 0 && minor == 6 && patch == 0) {
                    major = 1
                    patch = 1
                }
                val versionName = "$major.$minor.$patch"
                // The code is major·1,000,000 + minor·10,000 + patch, so 1.6.1 gives 1,060,001.
                // Versions compare correctly only while minor stays below 100 and patch below
                // 10,000.
                val versionCode = minor * 10000 + major * 1000000 + patch

                // Only a report whose ANT ID matches the left meter is used, and only when it is
                // newer. An equal or older version, or any other ANT ID, leaves the model
                // unchanged.
                if (msg.antId == device.leftPowerMeterAntId) {
                    if (versionCode > device.leftPowerMeterVersionCode) {
                        device.leftPowerMeterVersionCode = versionCode
                        device.leftPowerMeterVersion = versionName

                        // The right side gets the same version only while its code is still 0,
                        // meaning it has never been set.
                        if (device.rightPowerMeterVersionCode == 0) {
                            device.rightPowerMeterVersionCode = versionCode
                            device.rightPowerMeterVersion = versionName
                        }

                        DeviceManager.instance.saveDevices()
                        DeviceManager.instance.notifyDeviceUpdated(device)
                    }
                }
            }
        } else {
            Log.w(TAG, "Event not recognized. Operation: ${msg.operation}")
        }
    }

    /*
        Stops the event loop and persists the settings.
     */
    public override fun close() {
        // Cancelling the job ends the loop at its next isActive check. shutdown() lets the running
        // task finish but accepts no new ones.
        try {
            job.cancel()
            executor.shutdown()
        } catch (e: CancellationException) {
            // Not an error.
        }

        // Runs whether or not cancellation threw, so settings changes made through the command
        // methods are saved here.
        saveSettings(Link.instance.applicationContext, this.settings)
    }

    override suspend fun disconnect() {
        // Pending service work for this device is cancelled before the link is dropped and
        // listeners are told.
        GlobalService.instance?.cancel(device, false)
        bleControl.disconnect()
        DeviceManager.instance.notifyDeviceDisconnected(device)
    }

    // region dfu

    fun dfu(
        context: Context,
        firmwareFile: File,
        macAddress: String,
        listener: DfuProgressListenerAdapter?
    ) {
        // Both checks throw before anything is registered or started, so a rejected call has no
        // side effects.
        if (!firmwareFile.exists()) {
            throw IllegalArgumentException("Firmware file `${firmwareFile}` does not exist. Aborting dfu.")
        }
        if (macAddress.isEmpty()) {
            throw IllegalArgumentException("Mac address is invalid. Aborting dfu.")
        }
        if (listener != null) {
            DfuServiceListenerHelper.registerProgressListener(context, listener)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context)
        }

        // The MAC address doubles as the device name, and the bond is not kept through the update.
        val starter = DfuServiceInitiator(macAddress)
            .setDeviceName(macAddress)
            .setKeepBond(false)
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(
            false
        )
        starter.setZip(firmwareFile.absolutePath)
        Log.i(TAG, "dfu_starting, mac: $macAddress, path: ${firmwareFile.absolutePath}")

        // Returns once the DFU service is started. Progress and the result arrive only through the
        // registered listener.
        starter.start(context, DfuService::class.java)
    }

    // endregion

    // region Commands

    suspend fun getMacAddressByName(name: String): String {
        // Scans in low-latency mode with a filter on the exact advertised name. There is no
        // timeout, so this suspends until the callback resumes cont or the caller is cancelled.
        val settingsBuilder = ScanSettings.Builder()
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        val bleAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        val scanner = bleAdapter.bluetoothLeScanner
            ?: throw IOException("BLE Scanner not available.")

        return suspendCancellableCoroutine { cont ->
            val callback = MacAddressScanCallback(cont, scanner, name, settingsBuilder)
            // Stop the scan if the caller is cancelled before a device is found.
            cont.invokeOnCancellation { scanner.stopScan(callback) }
            val scanFilter = listOf(ScanFilter.Builder().setDeviceName(name).build())
            val settings = settingsBuilder.build()
            scanner.startScan(scanFilter, settings, callback)
        }
    }

    /**
     * The name searched for is "Stages " followed by that side's stored ANT ID.
     */
    suspend fun getPowerMeterMacAddress(isLeft: Boolean): String {
        return if (isLeft) {
            getMacAddressByName("Stages ${device.leftPowerMeterAntId}")
        } else {
            getMacAddressByName("Stages ${device.rightPowerMeterAntId}")
        }
    }

    /**
     * Runs the five queries one after another. It returns true whenever none throws, and an
     * exception from any of them propagates and skips the rest.
     */
    override suspend fun getAndUpdateDeviceInfo(): Boolean {
        getAndUpdateBuildNumber()
        getAndUpdateSerialNumber()
        getAndUpdateSoftwareVersion()
        getAndUpdateHardwareVersion()
        getAndUpdateManufacturerName()

        return true
    }

    override suspend fun getAndUpdateBuildNumber() {
        // A null revision fails at !! inside the try, so the build falls back to 0.0 just as for
        // an unparsable string.
        val name = bleControl.getSoftwareRevision()
        try {
            val versionInfo = getVersion(name!!)
            val versionNumber = versionInfo.versionCode.toDouble()
            device.build = versionNumber
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse build from version: $name")
            device.build = 0.0
        }

        val build = device.build ?: 0.0
        // The BLE control gets the build truncated to an Int: a version code of 1234 becomes
        // 1234.0 and then 1234.
        bleControl.versionCode = build.toInt()
    }

    override suspend fun onConnect(context: Context) {
        // Unknown devices are ignored entirely, so nothing is marked connected or saved for them.
        if (!device.isKnownDevice) {
            return
        }
        device.isConnected = true

        getAndUpdateDeviceInfo()

        DeviceManager.instance.notifyDeviceConnected(device)

        // Live readings are reset after the connected notification, so they start at zero for this
        // session.
        device.power = 0
        device.powerDistribution = 0
        device.cadence = 0

        // Every step shares one try, so a failure partway through leaves the later fields as they
        // were, and the device is still saved below.
        try {
            device.leftPowerMeterAntId = bleControl.getLeftPowerMeterAntId()
            device.rightPowerMeterAntId = bleControl.getRightPowerMeterAntId()

            val leftPowerMeterVersion = bleControl.getLeftPowerMeterFirmwareVersion()
            device.leftPowerMeterVersion = leftPowerMeterVersion.version
            var versionInfo = getVersion(leftPowerMeterVersion.version)
            // Uses the same formula as onEvent but without the 0.6.0 rewrite.
            val leftPowerMeterVersionCode = versionInfo.minor * 10000 + versionInfo.major * 1000000 + versionInfo.patch
            device.leftPowerMeterVersionCode = leftPowerMeterVersionCode

            val rightPowerMeterVersion = bleControl.getRightPowerMeterFirmwareVersion()
            device.rightPowerMeterVersion = rightPowerMeterVersion.version
            versionInfo = getVersion(rightPowerMeterVersion.version)
            val rightPowerMeterVersionCode = versionInfo.minor * 10000 + versionInfo.major * 1000000 + versionInfo.patch
            device.rightPowerMeterVersionCode = rightPowerMeterVersionCode
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device information.", e)
        }

        DeviceManager.instance.saveKnownDevice(device)

        GlobalService.instance?.scheduleNow(SyncFirmwareVersionCloudTask(this))
    }

    override fun onConnectionStateChanged(newState: BleDeviceControl.BleConnectionState) {
        Log.i(TAG, "onConnectionStateChanged: state: $newState")
        // On CONNECTED, listeners are notified only when the global service is running. On
        // DISCONNECTED, they are notified in every case. Any other state is only logged.
        if (newState == BleDeviceControl.BleConnectionState.CONNECTED) {
            Log.i(TAG, "onConnected: ${device.mac}")
            val globalService = GlobalService.instance
            if (globalService != null) {
                globalService.cancel(device, false)
                DeviceManager.instance.notifyDeviceConnected(device)
            } else {
                Log.e(TAG, "Global service is down.")
            }
        } else if (newState == BleDeviceControl.BleConnectionState.DISCONNECTED) {
            Log.i(TAG, "onDisconnected: ${device.mac}")
            val globalService = GlobalService.instance
            if (globalService != null) {
                globalService.cancel(device, false)
                globalService.resetNotification()
            } else {
                Log.e(TAG, "Global service is down.")
            }
            DeviceManager.instance.notifyDeviceDisconnected(device)
        }
    }

    suspend fun setControlMode(controlModeIndex: Int) {
        // An out-of-range index is ignored silently. The index is stored only after the BLE write
        // returns, so a write that throws leaves the previous selection in place.
        if (0 <= controlModeIndex && controlModeIndex < settings.controlModes.size) {
            val controlMode = settings.controlModes[controlModeIndex]
            bleControl.setControlMode(controlMode)
            settings.currentControlMode = controlModeIndex
        }
    }

    suspend fun setVirtualSetup(virtualSetupIndex: Int) {
        // Unlike setControlMode, an out-of-range index throws IllegalArgumentException.
        require(0 <= virtualSetupIndex && virtualSetupIndex < settings.virtualSetups.size)
        val virtualSetup = settings.virtualSetups[virtualSetupIndex]
        bleControl.setVirtualSetup(virtualSetup)
        settings.currentVirtualSetup = virtualSetupIndex

        // The reset happens after the write, so the bike receives the previous gear selection and
        // only the stored setup is reset to 0.
        virtualSetup.drivetrain.selectedFront = 0
        virtualSetup.drivetrain.selectedRear = 0
    }

    override suspend fun repairTimedOutConnection(context: Context, deviceAddress: String, autoConnect: Boolean) {
        try {
            // Allows ten seconds for the repair block. A timeout or any failure is logged and the
            // reconnect is skipped.
            withTimeout(10 * 1000, RepairTimedOutConnectionBlock(this, deviceAddress))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to repair ble connection for $deviceAddress", e)
            return
        }

        try {
            // Connect failures are logged rather than rethrown.
            bleControl.connect(context, autoConnect)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to repair ble connection for $deviceAddress", e)
        }
    }

    suspend fun pair(state: DeviceState) {
        Log.i(TAG, "pairing_started: ${device.mac}")
        state.update(device.mac, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 0)

        // If saving or notifying fails, the error is reported through state, the link is dropped
        // and the exception is rethrown. The device stays marked as known in memory.
        try {
            device.isKnownDevice = true
            DeviceManager.instance.saveKnownDevice(device)
            DeviceManager.instance.notifyDeviceAdded(device)
        } catch (ex: Exception) {
            state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.error, null, 0)
            state.updateMessage(ex.toString())
            bleControl.disconnect()
            throw ex
        }
        state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.completed, null, 100)
        Log.i(TAG, "pairing_completed: ${device.mac}")
    }

    suspend fun pairPowerMeters(leftAntId: Int, rightAntId: Int, ble: Boolean) {
        // The model takes the new IDs before the BLE write and is not persisted here.
        device.leftPowerMeterAntId = leftAntId
        device.rightPowerMeterAntId = rightAntId

        bleControl.pairPowerMeters(leftAntId, rightAntId, ble)

        val serial = device.serial
        // The UICR is written only when a real serial is known. A null serial or "NA" skips it
        // with a warning.
        if (serial != null && serial != "NA") {
            bleControl.setUicr(leftAntId, rightAntId, serial)
        } else {
            Log.w(TAG, "Failed to write uicr. Serial number unknown.")
        }
    }

    suspend fun setCrankLength(crankLength: Int) {
        // The BLE write comes first, so a failed write leaves the model and the saved devices
        // unchanged.
        bleControl.setCrankLength(crankLength)
        device.crankLength = crankLength
        DeviceManager.instance.saveDevices()
        DeviceManager.instance.notifyDeviceUpdated(device)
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
        TODO("not implemented")
    }

    override fun scheduleSync(
        context: Context,
        taskType: DeviceState.TaskType
    ) {
        TODO("not implemented")
    }

    suspend fun setSettings() {
        // Stored indices are clamped into range before they are sent: index 5 with three setups
        // becomes 2. An empty list skips that step and leaves its index untouched.
        if (settings.virtualSetups.isNotEmpty()) {
            settings.currentVirtualSetup = settings.currentVirtualSetup.coerceIn(settings.virtualSetups.indices)
            val virtualSetup = settings.virtualSetups[settings.currentVirtualSetup]
            bleControl.setVirtualSetup(virtualSetup)
        }

        if (settings.controlModes.isNotEmpty()) {
            settings.currentControlMode = settings.currentControlMode.coerceIn(settings.controlModes.indices)
            val controlMode = settings.controlModes[settings.currentControlMode]
            bleControl.setControlMode(controlMode)
        }
    }

    // endregion

    // region Updates

    override fun updateDevice(device: Device) {
        // Runs in GlobalScope rather than this scope, so close() does not cancel it. A Device that
        // is not a SmartBike fails the cast inside the coroutine.
        GlobalScope.launch(Dispatchers.IO) {
            updateDevice((device as SmartBike))
        }
    }

    /**
     * Compares each field with the model and writes only the ones that differ. The model is set
     * before each write, so if a write throws, the new value is already recorded and an identical
     * later update sends nothing for it.
     */
    suspend fun updateDevice(update: SmartBike) {
        val resistance = update.resistance
        if (resistance != device.resistance) {
            device.resistance = resistance
            bleControl.setBrakeResistance(resistance)
            // The value read back is discarded here.
            bleControl.getBrakeResistance()
            Log.i(TAG, "updateDevice: resistance: ${update.resistance}")
        }

        val grade = update.grade
        if (grade != device.grade) {
            device.grade = grade
            bleControl.setGrade(grade)
            Log.i(TAG, "updateDevice: grade: $grade")
        }

        val level = update.level
        if (level != device.level) {
            device.level = level
            bleControl.setLevel(level)
            Log.i(TAG, "updateDevice: level: $level")
        }

        val targetPower = update.targetPower
        if (targetPower != device.targetPower) {
            device.targetPower = targetPower
            bleControl.setTargetPower(targetPower)
            Log.i(TAG, "updateDevice: targetPower: $targetPower")
        }

        // The name is copied and the device saved on every call, even when nothing else changed.
        device.name = update.name
        DeviceManager.instance.saveKnownDevice(device)
    }

    // endregion

    suspend fun subscribeToGearing() {
        // Subscribes first, then requests the current gearing.
        bleControl.subscribeToGearing()
        bleControl.getGearing()
    }

    suspend fun subscribeToSensorFirmwareVersions() {
        Log.i(TAG, "subscribing to sensor versions")
        // The two version requests follow the subscription, and their return values are discarded
        // here.
        bleControl.subscribeToSensorFirmwareVersions()

        // Request the current versions
        bleControl.getLeftPowerMeterFirmwareVersion()
        bleControl.getRightPowerMeterFirmwareVersion()
    }
}
