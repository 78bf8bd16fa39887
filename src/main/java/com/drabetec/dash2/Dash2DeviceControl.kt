/*
 * Connects one Dash2 head unit to the app over Bluetooth LE. It keeps a local SQLite cache of
 * synced models, sends notifications and settings to the unit, and reacts to events the unit
 * sends. Construction creates the BLE control and a task scheduler, and starts an event loop on a
 * single-thread executor. It then opens the cache over JDBC; if the stored version is below
 * DATABASE_VERSION_CODE it exports every change, drops and recreates the tables, stamps the new
 * version and imports the changes again. On connect it sets the clock, refreshes device info,
 * subscribes to events and schedules sync tasks. Pairing shows a random PIN on the unit and waits
 * on pinChannel, which sendPin feeds, before bonding and writing the user id to the unit.
 */
package com.drabetec.dash2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.drabetec.utils.TAG
import com.google.protobuf.GeneratedMessageV3
import com.drabetec.ble.BleDeviceControl
import com.drabetec.ble.BleDeviceListener
import com.drabetec.dash2.ble.Dash2BleControl
import com.drabetec.dash2.ble.bondDevice
import com.drabetec.dash2.ble.unbondBlocking
import com.drabetec.dash2.ble.commands.SetTimeCommand
import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.database.Database
import com.drabetec.dash2.database.DoesNotExistException
import com.drabetec.dash2.database.Synchronizer
import com.drabetec.dash2.database.android.Changes
import com.drabetec.dash2.database.android.Sync
import com.drabetec.dash2.protobuf.Event
import com.drabetec.dash2.protobuf.Model
import com.drabetec.utils.getVersion
import com.drabetec.dash2.utils.CONFIG_SET
import com.drabetec.dash2.utils.filter
import com.drabetec.dash2.workers.SyncConfigCloudWorker
import com.drabetec.link.Link
import com.drabetec.link.api.UserManager
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.device.Dash
import com.drabetec.link.device.Dash2
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.tasks.UpdateFirmwareTask
import com.drabetec.link.services.GlobalService
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.sql.DriverManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Implements Runnable so it can submit itself to its own executor (see run), and BleDeviceListener
 * to receive connection-state callbacks. It implements CoroutineScope so that sendPin can launch
 * work on job plus Dispatchers.IO.
 */
class Dash2DeviceControl(
        override val device: Dash2,
        bluetoothDevice: BluetoothDevice
): DeviceControl(), Runnable, BleDeviceListener, CoroutineScope {

    /**
     * The id of each entry is sent as notificationId in the events built by showToast.
     * PAIRING_CODE's id is also used in pair to dismiss the PIN notification on the unit.
     */
    enum class DashNotificationId(val id: Int) {
        PAIRING_CODE(1),
        FIRMWARE_UPDATE(2),
        DASH_BOT(3),
        TODAYS_WORKOUT(4),
        INCOMING_CALL(5),
        SMS_RECEIVED(6),
        IN_RIDE_REMINDER_DRINK(7),
        IN_RIDE_REMINDER_EAT(8),
        DASH_SETTING_UP(9),
    }

    /**
     * The user's reply that sendPin passes on to showPairing. Only CODE comes with the digits the
     * user typed in.
     */
    enum class PairingState(val value: String) {
        CANCEL("cancel"),
        RETRY("retry"),
        CODE("code"),
    }

    /**
     * The outcome of one pass of the showPairing loop. RETRY and FAIL start another pass with a
     * new PIN; only CANCELLED and SUCCESS end the loop.
     */
    enum class PairingResult {
        SUCCESS,
        FAIL,
        CANCELLED,
        RETRY,
    }

    override val bleControl: Dash2BleControl
    val taskScheduler: Dash2TaskScheduler
    /**
     * A single thread that runs this object's run loop, so events from the unit are handled one at
     * a time and in order.
     */
    val executor: ExecutorService

    /**
     * Conflated, so if sendPin fires more than once before showPairing receives, only the latest
     * reply is kept. It is a var because showPairing swaps in a fresh channel, which drops any
     * reply left over from an earlier attempt.
     */
    var pinChannel = Channel<Pair<PairingState, String?>>(Channel.CONFLATED)

    var databaseFile: File
    var database: Database

    /**
     * Parent job of every coroutine launched through this scope; coroutineContext pairs it with
     * the IO dispatcher.
     */
    var job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Runs in a fixed order: the BLE control first, because the scheduler and the event loop use
     * it. The event loop starts on the executor thread before the database below is opened.
     */
    init {
        bleControl = Dash2BleControl(bluetoothDevice, this)
        taskScheduler = Dash2TaskScheduler(this)
        executor = Executors.newSingleThreadExecutor()
        executor.submit(this);

        // Runs before the database path is built from getCacheDir, so that dash.db can be created
        // inside the cache directory.
        setupCacheDirs(Link.instance.applicationContext)

        databaseFile = File(getCacheDir(Link.instance.applicationContext), "dash.db")
        // Opens the cache file through the SQLite JDBC driver; the file is created if it does not
        // exist yet.
        val connection = DriverManager.getConnection("jdbc:sqlite:${databaseFile.absolutePath}?timeout=30")
        if (!connection.isClosed) {
            database = Database("local", connection)
        } else {
            // A connection that is already closed fails construction outright, so no control
            // object exists without a usable database.
            throw Exception("Failed to make database connection.")
        }

        // Runs on every construction, before the version check, so that the sync table and the
        // schema exist even for a brand-new file.
        if (true) {
            Sync.createTable(database)
            database.setup()
        }

        // Migration path: a cache with a version below the app's version is rebuilt in place,
        // keeping its data.
        if (database.versionCode < DATABASE_VERSION_CODE) {
            Log.w(TAG, "Migrating database from ${database.versionCode} to ${DATABASE_VERSION_CODE}")
            // Takes a snapshot of everything since -1, including deletes, before any table is
            // dropped. This snapshot is the only copy of the data that survives the rebuild.
            val changes = Synchronizer.getChangesProtobuf(database, -1, Model.ModelType.ALL, true)

            // Each table is dropped with its own statement, which use closes. IF EXISTS keeps a
            // cache that lacks some of these tables from failing.
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS sync")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS user")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS user_threshold_heart_rate_setting")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS user_threshold_power_setting")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS notification_setting")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS unit_setting")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS map_setting")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS device_setting")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS profile")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS page")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS field")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS ant_sensor")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS profile_ant_sensor")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS ble_sensor")
            }
            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS profile_ble_sensor")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS activity")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS course")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS workout")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS power_zone")
            }

            database.connection.createStatement().use {
                it.executeUpdate("DROP TABLE IF EXISTS heart_rate_zone")
            }

            // Recreates the sync table and the schema with the current layout, so the snapshot can
            // be written back into it.
            if (true) {
                Sync.createTable(database)
                database.setup()
            }

            // Stamps the new version through Android's SQLiteDatabase, whose version property is
            // SQLite's user_version. The database is closed in finally so it is not left open next
            // to the JDBC connection.
            val db = SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            try {
                db.version = DATABASE_VERSION_CODE
            } finally {
                db.close()
            }

            // Writes the snapshot back with replace false.
            Synchronizer.putChanges(database, Changes.fromProtobuf(changes), false)

            Log.i(TAG, "Migrated database.")
        }
    }

    /**
     * With the defaults (since -1, all types, deletes included) this returns the whole cache, the
     * same call the migration uses.
     */
    fun getCacheChanges(since: Long = -1, type: Model.ModelType = Model.ModelType.ALL, includeDeletes: Boolean = true): Model.Changes =
        Synchronizer.getChangesProtobuf(database, since, type, includeDeletes)

    /**
     * Parses the protobuf changes into the database layer's Changes before writing; replace is
     * passed straight through to Synchronizer.
     */
    fun putCacheChanges(changes: Model.Changes, replace: Boolean = false) {
        Synchronizer.putChanges(database, Changes.fromProtobuf(changes), replace)
    }

    /**
     * The database connection is closed first and only if it is still open, so calling close twice
     * does not fail. The device is then removed from DeviceManager and reported as disconnected. A
     * CancellationException from these steps is swallowed.
     */
    override fun close() {
        try {
            if (!database.connection.isClosed) {
                database.connection.close()
            }
            executor.shutdown()
            bleControl.close()
            DeviceManager.instance.clearControl(device)
            DeviceManager.instance.notifyDeviceDisconnected(device)
        } catch (e: CancellationException) {

        }
    }

    /**
     * Tears down everything kept for this unit, in order: cancel its service work, unbond, close
     * the database, delete the local and cloud config directories, then close. A failed unbond is
     * only logged, so cleanup goes on.
     */
    override fun forgetDevice() {
        val context = Link.instance.applicationContext

        val service = GlobalService.instance
        service?.cancel(device, true)

        try {
            bleControl.unbondBlocking(context)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unbond cleanly.", e)
        }

        // The connection is closed before the cache directory is deleted, because dash.db lives in
        // that directory.
        if (!database.connection.isClosed) {
            database.connection.close()
        }
        val cacheDir = getCacheDir(context)
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
        }

        val cloudCachedConfigDir = SyncConfigCloudWorker.getCloudCachedConfigDir(context, device)
        if (cloudCachedConfigDir.exists()) {
            cloudCachedConfigDir.deleteRecursively()
        }
        val cloudUploadConfigDir = SyncConfigCloudWorker.getCloudUploadConfigDir(context, device)
        if (cloudUploadConfigDir.exists()) {
            cloudUploadConfigDir.deleteRecursively()
        }

        // close checks isClosed again, so closing the connection above is not repeated.
        try {
            close()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to close device control.", e)
        }
    }

    /**
     * Reads the database (API) version string from the unit. The raw string is stored as
     * hwVersion, and its parsed versionCode, as a Double, as hwBuild.
     */
    suspend fun getAndUpdateApiVersion() {
        val apiVersion = bleControl.getDatabaseVersion()
        Log.i(TAG, "getAndUpdateDeviceInfo: mac: ${device.mac}, version: $apiVersion")

        device.hwVersion = apiVersion
        device.hwBuild = getVersion(apiVersion).versionCode.toDouble()
    }

    /**
     * getAndUpdateApiVersion runs even when the base call fails. The result is true only if the
     * base call succeeded and hwBuild ended up non-null.
     */
    override suspend fun getAndUpdateDeviceInfo(): Boolean {
        val result = super.getAndUpdateDeviceInfo()
        getAndUpdateApiVersion()

        return (result && device.hwBuild != null)
    }

    /**
     * The arguments are passed to bleControl.getChanges in the opposite order, since first and
     * type second.
     */
    suspend fun getChanges(type: Model.ModelType, since: Long): Model.Changes {
        return bleControl.getChanges(since, type)
    }

    /**
     * Finds or creates the sync record with source id "cloud-" plus the type name, for example
     * "cloud-ALL". A new record gets lastSeq 0 and updatedAt 0 and is saved at once, so later
     * calls find it instead of creating another.
     */
    fun getLastSyncFromCloud(type: Model.ModelType): Sync {
        return try {
            Sync.getBySourceId(database, "cloud-${type.name}")
        } catch (e: DoesNotExistException) {
            val time = System.currentTimeMillis()
            val sync = Sync.Builder().setSourceId("cloud-${type.name}")
                    .setModelType(type.number)
                    .setCreatedAt(time)
                    .setUpdatedAt(0)
                    .setLastSeq(0)
                    .build()
            sync.save(database, false)
            sync
        }
    }

    /**
     * The record of the last upload of local changes to the cloud; a new one has lastSeq 0, so the
     * first upload covers everything.
     */
    fun getLastSyncToCloud(type: Model.ModelType): Sync {
        return try {
            // Uses the "to-cloud-" prefix, which keeps this record apart from the download record
            // of the same type.
            Sync.getBySourceId(database, "to-cloud-${type.name}")
        } catch (e: DoesNotExistException) {
            val time = System.currentTimeMillis()
            val sync = Sync.Builder().setSourceId("to-cloud-${type.name}")
                    .setModelType(type.number)
                    .setCreatedAt(time)
                    .setUpdatedAt(0)
                    .setLastSeq(0)
                    .build()
            sync.save(database, false)
            sync
        }
    }

    /**
     * Works like getLastSyncFromCloud with the "local-" prefix. The one difference is that a new
     * record's updatedAt is set to the current time instead of 0.
     */
    fun getLastSyncFromLocal(type: Model.ModelType): Sync {
        return try {
            Sync.getBySourceId(database, "local-${type.name}")
        } catch (e: DoesNotExistException) {
            val time = System.currentTimeMillis()
            val sync = Sync.Builder().setSourceId("local-${type.name}")
                    .setModelType(type.number)
                    .setCreatedAt(time)
                    .setUpdatedAt(time)
                    .setLastSeq(0)
                    .build()
            sync.save(database, false)
            sync
        }
    }

    /**
     * Fails unless a user manager exists and the user id is positive; a missing user counts as id
     * 0. If no domain is stored, it calls refresh on the manager once and throws if the domain is
     * still null.
     */
    fun getLoggedInUserInfo(): UserInfo {
        val userManager = UserManager.SINGLETON ?: throw Exception("User manager not available")
        val userId = userManager.user?.id ?: 0
        if (userId <= 0) throw IllegalStateException("User not logged in")
        val userDomain = userManager.domain ?: userManager.run {
            Log.w(TAG, "No user domain saved. Trying to pull from server")
            refresh()
            domain ?: throw IllegalStateException("Failed to get user domain")
        }
        return UserInfo(userDomain, userId)
    }

    /**
     * Asks the unit for every change since the given sequence, then narrows the result to the
     * CONFIG_SET subset.
     */
    suspend fun getProfileAndSettingChanges(since: Long): Model.Changes = getChanges(Model.ModelType.ALL, since).filter(CONFIG_SET)

    /**
     * The composite user id stored on the unit, which pair writes through setUserId.
     */
    suspend fun getUserInfo(): UserInfo {
        val compositeUserId = bleControl.getUserId()
        return UserInfo(compositeUserId)
    }

    /**
     * getLoggedInUserInfo throws when nobody is logged in, so pairing stops there. A unit whose
     * linked id is 0 has no owner and is allowed; otherwise the linked and logged-in UserInfo must
     * be equal under ==.
     */
    suspend fun isDeviceAllowedToPair(): Boolean {
        val loggedIn = getLoggedInUserInfo()
        val linked = getUserInfo()
        Log.i(TAG, "isDeviceAllowedToPair: linked: ${linked.id}, loggedIn: ${loggedIn.id}")
        if (!(linked.id == 0L || linked == loggedIn)) {
            return false
        }
        return true
    }

    /**
     * Returns early for a unit that is unknown or unbonded, leaving that unit to pair. The clock
     * is set before device info is read, and events are subscribed before sync tasks are
     * scheduled.
     */
    override suspend fun onConnect(context: Context) {
        if (!device.isKnownDevice) {
            return
        }

        if (!bleControl.isBonded) {
            return
        }

        device.isConnected = true


        setCurrentTime()
        getAndUpdateDeviceInfo()
        getAndUpdateBatteryLevel()

        DeviceManager.instance.notifyDeviceConnected(device)

        DeviceManager.instance.saveKnownDevice(device)
        subscribeForEvents()

        // The flags follow scheduleAll's parameters: timers reset; rides, workouts, routes and
        // configs included; userRequest false.
        taskScheduler.scheduleAll(context, true, true, true, true, true, false)
    }

    /**
     * DISCONNECTED acts only if the device was marked connected, so a repeated callback sends no
     * second disconnect notice. CONNECTED only cancels service work and notifies; the full setup
     * is done in onConnect.
     */
    override fun onConnectionStateChanged(newState: BleDeviceControl.BleConnectionState) {
        Log.i(TAG, "onConnectionStateChanged: state: $newState")
        when (newState) {
            BleDeviceControl.BleConnectionState.DISCONNECTED -> {
                val mac = device.mac
                Log.i(TAG, "run: device: $mac disconnected - isConnected: ${device.isConnected}")
                if (device.isConnected) {
                    device.isConnected = false

                    val dash = device
                    val service = GlobalService.instance
                    if (service != null) {
                        service.resetNotification()
                        if (dash.isKnownDevice) {
                            service.cancel(dash, false)
                            DeviceManager.instance.notifyDeviceDisconnected(device)
                        }

                        // we are still bonded if our bluetooth adapter is off
                        val adapter = BluetoothAdapter.getDefaultAdapter()
                        // If the adapter is missing or switched off, this check is skipped and the
                        // device is kept.
                        if (adapter != null && adapter.isEnabled && !bleControl.isBonded) {
                            Log.w(TAG, "Disconnection likely due to a manual unbond. Forgetting device.")
                            DeviceManager.instance.forgetDevice(device)
                        }
                    } else {
                        Log.e(TAG, "Global service is down.")
                    }
                } else {
                    Log.w(TAG, "Disconnecting device, but device is registered as unconnected.")
                }
            }
            BleDeviceControl.BleConnectionState.CONNECTED -> {
                val mac = device.mac
                Log.i(TAG, "run: device: $mac connected")
                val service = GlobalService.instance
                if (service != null) {
                    service.cancel(device, false)
                    DeviceManager.instance.notifyDeviceConnected(device)
                } else {
                    Log.e(TAG, "Global service is down.")
                }
            }
            else -> {}
        }
    }

    /**
     * Called from run on the executor thread. Event types without a branch here throw
     * NotImplementedError.
     */
    fun onEvent(topic: EventMessage.Topic, event: GeneratedMessageV3) {
        when (event) {
            is Event.SyncRequestEvent -> {
                val syncRequestEvent = event
                // The !! means GlobalService must be running when a sync request arrives.
                val context = GlobalService.instance?.application!!.applicationContext

                val type = syncRequestEvent.type ?: run {
                    Log.w(TAG, "onSyncRequestEvent: event.type is null, ignoring.")
                    return
                }

                // Request types are matched by their position in Model.ModelType
                when (type.ordinal) {
                    // Matched by ordinal, and the first branch that matches wins. Ordinal 5
                    // schedules courses only, 18 workouts only, and 10 config only. Ordinals 2, 3,
                    // 8–16 and 22 fall to config, and ordinals above 22 schedule nothing.
                    0 -> {
                        taskScheduler.scheduleAll(context, true, true, true, true, true, false)
                    }

                    1 -> {
                        taskScheduler.scheduleSyncRides(
                            context,
                            resetTimers = true,
                            userRequest = false,
                        )
                    }

                    in 4..7 -> taskScheduler.scheduleSyncCourses(true)

                    in 17..21 -> taskScheduler.scheduleSyncWorkouts(true)

                    in 2..22 -> {
                        taskScheduler.scheduleSyncConfig(true)
                    }
                }
            }

            is Event.RideActionEvent -> {
                val state: Dash.RideState

                when (event.action) {
                    Event.RideAction.RIDE_START,
                    Event.RideAction.RIDE_RESUME -> {
                        state = Dash.RideState.IN_RIDE
                    }

                    // A paused ride still counts as IN_RIDE; only saving or discarding the ride
                    // returns the device to IDLE.
                    Event.RideAction.RIDE_PAUSE -> {
                        state = Dash.RideState.IN_RIDE
                    }

                    Event.RideAction.RIDE_SAVE,
                    Event.RideAction.RIDE_DISCARD -> {
                        state = Dash.RideState.IDLE
                    }

                    // Unknown and unlisted actions are also treated as in-ride.
                    Event.RideAction.RIDE_ACTION_UNKNOWN -> {
                        state = Dash.RideState.IN_RIDE
                    }

                    else -> {
                        state = Dash.RideState.IN_RIDE
                    }
                }

                // The new state is stored on the device before listeners are told it changed.
                device.rideState = state
                device.notifyDeviceUpdated()

                when (state) {
                    Dash.RideState.IDLE -> {}

                    Dash.RideState.IN_RIDE -> {}

                    Dash.RideState.UNKNOWN -> {
                        Log.w(TAG, "Received unknown ride action.")
                    }
                }
            }

            is Event.FactoryResetEvent -> {
                Log.i(TAG, "Factory reset requested by Dash.")

                // A reset started on the unit removes it from the app's known devices.
                DeviceManager.instance.forgetDevice(device)
            }

            else -> {
                throw NotImplementedError()
            }
        }
    }

    /**
     * Reports progress through state at 0, 60, 70, 80 and 100. A unit that is already bonded jumps
     * straight to completed at 100, with no PIN, user id or setup step. Any failure after the
     * known-device check disconnects and rethrows.
     */
    suspend fun pair(context: Context, state: DeviceState, requirePinCode: Boolean, setupData: SetupData) {
        Log.i(TAG, "pair: device: $device")

        state.update(device.mac, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 0)

        if (bleControl.isBonded) {
            Log.w(TAG, "Device is already paired.")
        }
        else {
            if (device.isKnownDevice) {
                // A known unit without a bond is forgotten and pairing fails with an error, so the
                // user must start pairing again from the beginning.
                val message = "Device ${device.mac} is known but unbonded. Forgetting device. Paring process needs to be reinitialized by user."
                Log.w(TAG, message)
                DeviceManager.instance.forgetDevice(device)
                state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.error)
                throw Exception(message)
            }

            try {
                if (!isDeviceAllowedToPair()) {
                    // A unit owned by another user is reported as blocked under the code subtask
                    // before the exception is thrown.
                    state.update(device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.blocked)
                    throw IllegalAccessException("Device paired to another user")
                }

                // When no PIN is needed, the result is SUCCESS at once. Otherwise the PIN dialog
                // runs, and the notification on the unit is dismissed whatever the outcome.
                val result = if (!requirePinCode) PairingResult.SUCCESS else {
                    Log.i(TAG, "pair: pin code: deviceBeingRepaired: false, showing pairing dialog")
                    val result = showPairing(state)

                    val event = Event.UiDismissNotificationEvent.newBuilder()
                    event.notificationId = DashNotificationId.PAIRING_CODE.id
                    bleControl.sendEvent(event.build())

                    result
                }

                // On CANCELLED or FAIL no bond is made and pairing ends with an error, so the
                // steps below run only after a successful bond.
                if (result == PairingResult.SUCCESS) {
                    state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 60)

                    // bond and bondDevice both run, in this order, before the user id is written.
                    bleControl.bond(context)
                    bleControl.bondDevice(context)

                    state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 70)

                    val info = getLoggedInUserInfo()
                    // Writes the logged-in user's composite id to the unit; isDeviceAllowedToPair
                    // later reads it back through getUserId.
                    bleControl.setUserId(info.compositeUserId)

                    state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.processing, null, 80)
                } else {
                    throw Exception("Pairing ended with result $result")
                }

                // The clock and the initial setup are sent only once the bond and the user id are
                // in place.
                setCurrentTime()
                setupDevice(setupData)

                // Marking the device as known lets the early-return checks in onConnect pass on
                // later connections.
                device.isKnownDevice = true

                DeviceManager.instance.saveKnownDevice(device)
                DeviceManager.instance.notifyDeviceAdded(device)
            } catch (e: Exception) {
                // Disconnect if pairing did not work
                bleControl.disconnect()
                throw e
            }
        }

        // Reached both after a fresh pairing and when the unit was already bonded.
        state.update(device, DeviceState.TaskType.pairing, null, DeviceState.TaskState.completed, null, 100)

        Log.i(TAG, "pair: completed: device: ${device.mac}")
    }

    /**
     * Because we share the same database from the dash we need to remove all of the changes first.
     *
     * This purge just sets the deleted flag and forces the updated_at to be greater than the
     * dashes current updated_at.
     */
    suspend fun purgeChanges(changes: Model.Changes) {
        // Each item is sent back with updatedAt raised by one; an item at 1000 is sent at 1001.
        // Singular settings are changed only when they are present, so absent ones are not added.
        val builder = changes.toBuilder()

        if (changes.hasUser()) {
            builder.user = changes.user.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.user.updatedAt + 1)
                    .build()
        }

        if (changes.hasUserThresholdHeartRateSetting()) {
            builder.userThresholdHeartRateSetting = changes.userThresholdHeartRateSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.userThresholdHeartRateSetting.updatedAt + 1)
                    .build()
        }

        if (changes.hasUserThresholdPowerSetting()) {
            builder.userThresholdPowerSetting = changes.userThresholdPowerSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.userThresholdPowerSetting.updatedAt + 1)
                    .build()
        }

        if (changes.hasUnitSetting()) {
            builder.unitSetting = changes.unitSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.unitSetting.updatedAt + 1)
                    .build()
        }

        if (changes.hasNotificationSetting()) {
            builder.notificationSetting = changes.notificationSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.notificationSetting.updatedAt + 1)
                    .build()
        }

        if (changes.hasDeviceSetting()) {
            builder.deviceSetting = changes.deviceSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.deviceSetting.updatedAt + 1)
                    .build()
        }

        if (changes.hasMapSetting()) {
            builder.mapSetting = changes.mapSetting.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(builder.mapSetting.updatedAt + 1)
                    .build()
        }

        // Profiles, sensors and activities are cleared first, so the builder holds only the
        // deleted copy of each.
        builder.clearProfiles()
        builder.clearAntSensors()
        builder.clearBleSensors()
        builder.clearActivities()

        changes.profilesList.forEach { profile ->
            val newProfile = profile.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(profile.updatedAt + 1)
                    .build()
            builder.addProfiles(newProfile)
        }

        changes.antSensorsList.forEach { antSensor ->
            val newAntSensor = antSensor.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(antSensor.updatedAt + 1)
                    .build()
            builder.addAntSensors(newAntSensor)
        }

        changes.bleSensorsList.forEach { bleSensor ->
            val newBleSensor = bleSensor.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(bleSensor.updatedAt + 1)
                    .build()
            builder.addBleSensors(newBleSensor)
        }

        changes.activitiesList.forEach { activity ->
            val newActivity = activity.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(activity.updatedAt + 1)
                    .build()
            builder.addActivities(newActivity)
        }

        builder.clearCourses()

        changes.coursesList.forEach { course ->
            val newCourse = course.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(course.updatedAt + 1)
                    .build()
            builder.addCourses(newCourse)
        }

        builder.clearWorkouts()

        changes.workoutsList.forEach { workout ->
            val newWorkout = workout.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(workout.updatedAt + 1)
                    .build()
            builder.addWorkouts(newWorkout)
        }

        builder.clearTileSets()

        changes.tileSetsList.forEach { tileSet ->
            val newTileSet = tileSet.toBuilder()
                    .setDeleted(true)
                    .setUpdatedAt(tileSet.updatedAt + 1)
                    .build()
            builder.addTileSets(newTileSet)
        }

        // keep powerZones, hrZones, and favouredTextsList

        bleControl.putChanges(builder.build(), true)
    }

    /**
     * Sets the dash time to the current time.
     */
    suspend fun setCurrentTime() {
        // Milliseconds are divided down to whole seconds; 12345678 ms becomes 12345.
        bleControl.sendCommand(SetTimeCommand(System.currentTimeMillis() / 1000))
    }

    /**
     * A non-zero setup time read from the unit means it is already set up, and nothing is sent.
     * Otherwise the setup data is mapped to an InitialSetupSetting event. The toast's !! needs
     * GlobalService to be running.
     */
    suspend fun setupDevice(setupData: SetupData) {
        device.setupTime = bleControl.getSetupTime().toLong()

        if (device.setupTime != 0L) {
            return
        }

        Log.i(TAG, "setupDevice: device: $device")

        val builder = Model.InitialSetupSetting.newBuilder()
                .setWeight(setupData.weight)
                .setFtp(setupData.ftp)
                .setFthr(setupData.fthr)
                .setMaxHeartRate(setupData.maxHeartRate)

        when (setupData.gender) {
            SetupData.Gender.MALE -> {
                builder.gender = Model.Gender.MALE
            }

            SetupData.Gender.FEMALE -> {
                builder.gender = Model.Gender.FEMALE
            }

            SetupData.Gender.UNSPECIFIED -> {
                builder.gender = Model.Gender.UNSPECIFIED
            }
        }

        builder
                .setPowerUser(setupData.isPowerUser)
                .setHrUser(setupData.isHeartRateUser)
                .setWorkoutUser(setupData.isWorkoutUser)

        when (setupData.units) {
            Units.IMPERIAL -> {
                builder.units = Model.UnitsSetting.UNITS_IMPERIAL
            }

            Units.METRIC -> {
                builder.units = Model.UnitsSetting.UNITS_METRIC
            }
        }

        bleControl.sendEvent(builder.build())

        showToast(DashNotificationId.DASH_SETTING_UP, GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.new_dash_setup))
    }

    /**
     * Shows the PIN code on the dash and waits for the user to confirm.
     */
    suspend fun showPairing(state: DeviceState): PairingResult {
        // Starting at RETRY makes the loop run at least once.
        var result = PairingResult.RETRY

        // Closing the old channel and making a new one drops any reply left from an earlier
        // attempt.
        pinChannel.close()
        pinChannel = Channel(Channel.CONFLATED)

        while (result != PairingResult.CANCELLED && result != PairingResult.SUCCESS) {
            state.update(device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, DeviceState.TaskState.initialising)
            // nextInt(9999) gives 0 to 9998, and %04d pads it, so 42 is shown as "0042". Each pass
            // uses a new code.
            val code: Int = SecureRandom().nextInt(9999)
            val pinString = String.format("%04d", code)

            Log.i(TAG, "showPairing: Trying pairing with result=$result")
            showToast(DashNotificationId.PAIRING_CODE, pinString)

            // After a wrong code the next pass reports error instead of waiting, so the user sees
            // that the last entry failed.
            val taskState: DeviceState.TaskState =
                    if (result == PairingResult.FAIL) DeviceState.TaskState.error
                    else DeviceState.TaskState.waiting

            state.update(device, DeviceState.TaskType.pairing, DeviceState.SubTaskType.code, taskState)

            // Suspends until sendPin delivers a reply. If another showPairing closes this channel
            // first, receive throws and the exception ends the pairing.
            val (pairingState, enteredCode) = pinChannel.receive()
            result = when (pairingState) {
                PairingState.CANCEL -> PairingResult.CANCELLED
                PairingState.RETRY -> PairingResult.RETRY
                // Compared as strings, so an entered "42" does not match "0042".
                PairingState.CODE -> if (pinString == enteredCode) PairingResult.SUCCESS else PairingResult.FAIL
            }
        }

        Log.i(TAG, "showPairing finished, result=$result")

        return result
    }

    /**
     * Picks the event by id. The pairing code is a user-dismissed notification with a buzzer tone;
     * setup, reminder, bot, firmware and workout ids auto-dismiss. Calls and SMS become mobile
     * notifications with a category.
     */
    suspend fun showToast(
            id: DashNotificationId,
            message: String,
            header: String? = null
    ) {
        when (id) {
            DashNotificationId.PAIRING_CODE -> {
                val builder = Event.UiDrawNotificationEvent.newBuilder()
                builder.notificationId = DashNotificationId.PAIRING_CODE.id
                builder.textStr = message
                builder.buzzerToneType = Event.BspBuzzerToneType.NOTIFY
                builder.type = Event.NotificationType.NOTIFICATION_TYPE_USER_DISMISS
                bleControl.sendEvent(builder.build())
            }

            DashNotificationId.DASH_SETTING_UP,
            DashNotificationId.IN_RIDE_REMINDER_DRINK,
            DashNotificationId.DASH_BOT,
            DashNotificationId.FIRMWARE_UPDATE,
            DashNotificationId.TODAYS_WORKOUT,
            DashNotificationId.IN_RIDE_REMINDER_EAT -> {
                val builder = Event.UiDrawNotificationEvent.newBuilder()
                builder.notificationId = id.id
                builder.textStr = message
                builder.type = Event.NotificationType.NOTIFICATION_TYPE_AUTO_DISMISS
                bleControl.sendEvent(builder.build())
            }

            DashNotificationId.INCOMING_CALL,
            DashNotificationId.SMS_RECEIVED -> {
                val builder = Event.MobileNotifEvent.newBuilder()
                builder.state = Event.MobileNotificationState.ADDED
                builder.notificationId = id.id
                builder.category = when (id) {
                    DashNotificationId.INCOMING_CALL -> Event.MobileNotificationCategoryID.INCOMING_CALL

                    DashNotificationId.SMS_RECEIVED -> Event.MobileNotificationCategoryID.OTHER

                    else -> null
                }

                // let returns Unit, which is not null, so run is reached only when header is null.
                // A call with no header then gets the localized basic title; an SMS with no header
                // gets no title.
                header?.replace("[\t\n\r]+".toRegex(), " ")?.let {
                    builder.titleStr = it
                } ?: run {
                    when (id) {
                        DashNotificationId.INCOMING_CALL -> {
                            builder.titleStr = GlobalService.instance?.getLanguageString(GlobalService.LanguageStringKey.incoming_call_basic)
                        }

                        else -> null
                    }
                }

                // Runs of tabs and line breaks become one space, so "a\n\nb" becomes "a b".
                var buffer = message.replace("[\t\n\r]+".toRegex(), " ")
                // The message is cut at 47 characters. A 60-character message sends its first 47
                // with completeMsgFlag false; one of 47 or fewer is sent whole with the flag true.
                if (buffer.length <= 47) {
                    builder.messageStr = buffer
                    builder.completeMsgFlag = true
                } else {
                    buffer = buffer.substring(0, 47)
                    builder.messageStr = buffer
                    builder.completeMsgFlag = false
                }

                bleControl.sendEvent(builder.build())
            }
        }

    }

    /**
     * These three topics are the events that onEvent handles.
     */
    suspend fun subscribeForEvents() {
        bleControl.subscribe(EventMessage.Topic.RIDE_ACTION)
        bleControl.subscribe(EventMessage.Topic.SYNC_REQUEST)
        bleControl.subscribe(EventMessage.Topic.FACTORY_RESET)
    }

    /**
     * Runs on the executor thread for the life of the control; receive suspends until the BLE
     * control posts an event. An Exception from onEvent is logged so the loop goes on with the
     * next event.
     */
    override fun run() {
        runBlocking {
            while (isActive) {
                val message = bleControl.eventChannel.receive();
                try {
                    onEvent(message.topic, message.event)
                } catch (e: Exception) {
                    Log.e(TAG, "onEvent failed", e)
                }
            }
        }
    }

    /**
     * Passes every flag through unchanged to the task scheduler.
     */
    override fun scheduleAll(
        context: Context,
        resetTimers: Boolean,
        incRideFiles: Boolean,
        incWorkouts: Boolean,
        incRoutes: Boolean,
        incConfigs: Boolean,
        userRequest: Boolean,
    ) {
        taskScheduler.scheduleAll(
            context,
            resetTimers,
            incRideFiles,
            incWorkouts,
            incRoutes,
            incConfigs,
            userRequest,
        )
    }

    /**
     * Maps a task type to the scheduler call or service task for it. Config schedules config,
     * courses and workouts together. Firmware and device go through GlobalService and do nothing
     * while it is not running.
     */
    override fun scheduleSync(context: Context, taskType: DeviceState.TaskType) {
        when (taskType) {
            DeviceState.TaskType.idle, DeviceState.TaskType.repair -> {
                TODO()
            }

            DeviceState.TaskType.firmware, DeviceState.TaskType.firmware2 -> {
                GlobalService.instance?.schedule(UpdateFirmwareTask(this))
            }

            DeviceState.TaskType.connecting -> {
                TODO()
            }

            DeviceState.TaskType.pairing -> {
                TODO()
            }

            DeviceState.TaskType.rides -> {
                taskScheduler.scheduleSyncRides(context, resetTimers = true, userRequest = true)
            }

            DeviceState.TaskType.shared -> {
                taskScheduler.scheduleSyncSharedFiles(resetTimers = true)
            }

            DeviceState.TaskType.config -> {
                taskScheduler.scheduleSyncConfig(resetTimers = true)
                taskScheduler.scheduleSyncCourses(resetTimers = true)
                taskScheduler.scheduleSyncWorkouts(resetTimers = true)
            }

            DeviceState.TaskType.workouts -> {
                taskScheduler.scheduleSyncWorkouts(resetTimers = true)
            }

            DeviceState.TaskType.device -> {
                GlobalService.instance?.scheduleNow(SyncUserHeadUnitCloudTask(device))
            }

            DeviceState.TaskType.routes -> {
                taskScheduler.scheduleSyncCourses(resetTimers = true)
            }

            DeviceState.TaskType.profiles -> {
                taskScheduler.scheduleSyncConfig(resetTimers = true)
            }
        }
    }

    override fun updateDevice(device: Device) {
        TODO("not implemented")
    }

    /**
     * Stores seq as the last sequence and the current time as updatedAt, and saves the result to
     * the database.
     */
    fun updateSync(sync: Sync, seq: Long) {
        sync.toBuilder()
                .setLastSeq(seq)
                .setUpdatedAt(System.currentTimeMillis())
                .build().save(database, true)
    }

    /**
     * Lets the pairing wait in showPairing go on with the state and code the user entered.
     */
    fun sendPin(state: PairingState, code: String) {
        // Launched in this object's scope, on job plus Dispatchers.IO, so the caller does not wait
        // for it.
        launch { SendPinCoroutine(this@Dash2DeviceControl, state, code).run() }
    }

    companion object {
        /**
         * Version code of the Dash database (API) version this app is written for: the newest
         * columns the models write came with version 48. A local cache of a lower version is
         * migrated on open; a device reporting a newer version is not synced.
         */
        val DATABASE_VERSION_CODE = getVersion("0.48").versionCode
    }
}
