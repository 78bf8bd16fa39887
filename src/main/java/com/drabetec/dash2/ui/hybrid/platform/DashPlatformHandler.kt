/*
 * Connects a WebView page to Dash head units. Device manager callbacks, device events and task
 * state callbacks are forwarded to the page through callUISide, and JavaScript interface methods
 * handle pairing, firmware, sync, per-device settings and tile sets. There are two BLE scan paths:
 * scanCallback, started by startBleScan with no filters and checking service UUIDs itself, and
 * mScanAllCallback, started by scanDevices with DEVICE_SCAN_FILTERS. Both feed saveScanResult,
 * which keeps the newest ScanResult per address in mustLock.scanResults and adds first sightings
 * to discoveredDevices, while a timer prunes stale entries. Pairing by address needs a stored scan
 * result, so a scan must have seen the device first. The init block registers the listeners, and
 * close removes them.
 */
package com.drabetec.dash2.ui.hybrid.platform

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.drabetec.utils.TAG
import com.google.gson.reflect.TypeToken
import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash1.ble.BleDeviceControl
import com.drabetec.dash1.ble.Dash1Service
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.SetupData
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.database.model.TileSet
import com.drabetec.link.api.UserManager
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.device.Dash
import com.drabetec.link.device.Dash2
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceEvent
import com.drabetec.link.device.DeviceEventListener
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceManagerListener
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceStateListener
import com.drabetec.link.device.tasks.UpdateFirmwareTask
import com.drabetec.link.events.BleScanResultEvent
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.PutFirmwareTask
import com.drabetec.link.tasks.tasks.SyncConfigFilesDashTask
import com.drabetec.link.tasks.tasks.SyncRideFilesDashTask
import com.drabetec.link.tasks.tasks.SyncSharedFilesDashTask
import com.drabetec.link.tasks.tasks.SyncWorkoutFilesDashTask
import com.drabetec.link.ui.hybrid.platform.DevicePlatformHandler
import com.drabetec.link.ui.hybrid.platform.MethodCall
import com.drabetec.link.ui.hybrid.platform.MethodCallHandler
import com.drabetec.link.ui.hybrid.platform.PlatformHandler
import com.drabetec.link.ui.hybrid.platform.PlatformPermission
import com.drabetec.link.ui.hybrid.platform.Result
import com.drabetec.smartbike.ble.SmartBikeBleControl
import com.drabetec.smartbike.ui.hybrid.platform.SmartBikePlatformHandler

import java.io.Closeable
import java.io.IOException
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.valderex.services.users.headunit.VUserHeadunit

import org.apache.commons.lang3.StringEscapeUtils

import valderex.com.au.api.TPClient
import valderex.com.au.dao.headunit.TPDeviceExt
import valderex.com.au.utils.GsonManager

/**
 * Every callback below turns device-layer state into a named page call. State shared between the
 * Bluetooth callback, timer and page threads is guarded by synchronized blocks on mustLock or
 * lock.
 */
class DashPlatformHandler(context: Context, webView: WebView, val executor: ScheduledExecutorService) :
    PlatformHandler(context, webView), DeviceManagerListener, DeviceEventListener, DeviceStateListener, Closeable {
    // device scanner
    inner class MustLock {
        /**
         * Keyed by Bluetooth address and holding only the newest result per address. Read and
         * written only while synchronized on mustLock.
         */
        val scanResults: MutableMap<String, ScanResult> = HashMap()
        /**
         * Null whenever no pruning timer is running.
         */
        var discoveryResultCheckOldTimer: Timer? = null
    }

    private val handler: MethodCallHandler = object : MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: Result) {
            when(call.method) {
                "deleteTileSet" ->              deleteTileSet( call, result )
                "getTileSets" ->                getTileSets( call, result )
                "pairDevice" ->                 pairDevice( call, result )
                "pairQrDevice" ->               pairQrDevice( call, result )
                "startBleScan" ->               startBleScan( call, result )
                "stopBleScan" ->                stopBleScan( call, result )
                else -> {
                    Log.w( TAG, "Unhandled method call: ${call.method}" )
                }
            }
        }
    }

    val deviceHandler = DevicePlatformHandler( context, webView )
    val mustLock = MustLock()
    /**
     * Copy-on-write, so each for loop walks a snapshot. refreshDiscoveredDevices can therefore
     * remove entries mid-loop without a ConcurrentModificationException while scan callbacks add
     * from other threads.
     */
    val discoveredDevices: MutableList<TPDeviceExt> = CopyOnWriteArrayList<TPDeviceExt>()


    /**
     * Used by startBleScan, which passes an empty filter list, so every advertisement arrives here
     * and is filtered by service UUID below.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            try {
                // If scanRecord or serviceUuids is null, the chain yields null, which is not true,
                // so such results are skipped.
                if (result.scanRecord?.serviceUuids?.contains(ParcelUuid(Dash2Service.SERVICE_UUID)) == true || result.scanRecord?.serviceUuids?.contains(
                        ParcelUuid(Dash1Service.SERVICE_UUID)
                    ) == true) {
                    // A null from Device.create means the result is neither saved nor reported.
                    Device.create(result)?.let {
                        saveScanResult( result )
                        val address = result.device.address
                        val name = result.device.name
                        val rssi = result.rssi
                        // The result is already saved before this check, so a device with an
                        // unknown product or model can still be paired, but the page gets no scan
                        // event for it.
                        if (it.product != null && it.model != null) {
                            callUISide( "onDeviceEvent", StringEscapeUtils.escapeJson( BleScanResultEvent( address, name, rssi, it.product!!, it.model!! ).toJson() ), false )
                        }
                    }
                }
            } catch (e: Exception) {
                // The exception is only logged, so one malformed advertisement does not end the
                // callback for later results.
                Log.d( TAG, "onScanResult exception: $e" )
            }
        }
    }

    /**
     * Serialises the replay of known devices in init and the three setting writers.
     */
    private val lock = Any()
    private val prefsMap = HashMap<String,SharedPreferences>()
    /**
     * Opens the named private SharedPreferences on the first request and returns the cached
     * instance afterwards. Only the name DeviceSettingsCache is used here.
     */
    private fun getPrefsMap( cacheId: String ): SharedPreferences? {
        if( prefsMap.get( cacheId ) == null ) {
            prefsMap[ cacheId ] = this.context.getSharedPreferences(  cacheId, Context.MODE_PRIVATE )
        }
        return prefsMap.get( cacheId )
    }

    /**
     * Calling this with no timer running does nothing. Because the monitor is reentrant,
     * startDiscoveredDeviceOldChecks can call it while already holding mustLock.
     */
    fun stopDiscoveredDeviceOldChecks() {
        synchronized(mustLock) {
            mustLock.discoveryResultCheckOldTimer?.let {
                it.cancel()
                mustLock.discoveryResultCheckOldTimer = null
            }
        }
    }

    // Periodically drops scan results that have not been seen for a while
    private fun startDiscoveredDeviceOldChecks() {
        synchronized(mustLock) {
            stopDiscoveredDeviceOldChecks()
            mustLock.discoveryResultCheckOldTimer = Timer()
            // With an initial delay of 0, the first prune runs at once on the Timer thread and
            // then every DISCOVERY_RESULT_OLD_CHECK_RATE_MS (2000 ms).
            mustLock.discoveryResultCheckOldTimer!!.scheduleAtFixedRate( object : TimerTask() {
                override fun run() {
                    refreshDiscoveredDevices()
                }
            }, 0L, DISCOVERY_RESULT_OLD_CHECK_RATE_MS )
        }
    }

    /**
     * ScanResult.timestampNanos uses the same elapsed-realtime clock as elapsedRealtimeNanos, so
     * the two can be subtracted. For a result stamped at 10 s: at now = 41 s, 41 − 30 = 11 > 10
     * and it is removed; at now = 39 s, 9 > 10 fails and it stays.
     */
    fun refreshDiscoveredDevices() {
        val now = SystemClock.elapsedRealtimeNanos()
        synchronized( mustLock ) {
            val entryIter = mustLock.scanResults.entries.iterator()
            while( entryIter.hasNext() ) {
                val scanResult = entryIter.next().value
                if( now - DISCOVERY_RESULT_CLEAR_TIMEOUT_NANOS > scanResult.timestampNanos ) {
                    entryIter.remove()
                    // and remove from the list
                    val address = scanResult.device.address
                    // Every discovered entry with the matching mac is removed, and the page
                    // receives the updated list after each removal.
                    for( discovered in discoveredDevices ) {
                        if( discovered.mac == address ) {
                            discoveredDevices.remove( discovered )
                            callUISide( "onScanDevices", discoveredDevices )
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by scanDevices. It only stores results; page notification happens inside saveScanResult
     * on the first sighting of an address.
     */
    val mScanAllCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            saveScanResult( result )
        }
    }

    /**
     * The default adapter is fetched on every access. Because the property is declared non-null,
     * reading it throws where getDefaultAdapter returns null, so close checks the adapter before
     * calling the scan stops that read it.
     */
    val bleAdapter get():BluetoothAdapter { return BluetoothAdapter.getDefaultAdapter() }

    /** The signed-in rider, read when asked: the page signs in after this handler is made. 0 for none. */
    val userId: Long
        get() = UserManager.SINGLETON?.user?.id ?: 0L

    init {
        // The instance is built for its side effects with the same context and WebView and is not
        // kept.
        SmartBikePlatformHandler(context, webView)
        // Page method calls are dispatched through DashPlatformMethodCallHandler, which is given
        // this handler.
        this.setMethodCallHandler( DashPlatformMethodCallHandler( this ) )


        // Devices already known to the manager are replayed before registration, so the page
        // receives onDashAdded, plus onDashConnected for connected ones, even for devices that
        // appeared before this handler existed.
        DeviceManager.instance.apply {
            if (!listeners.contains(this@DashPlatformHandler)) {
                synchronized(lock) {
                    for (device in devices()) {
                        onAdded(device)
                        if (device.isConnected) {
                            onConnected( device )
                        }
                    }
                }

                // Registration follows the replay. The contains check keeps a second init on the
                // same instance from adding a duplicate listener.
                listeners.add(this@DashPlatformHandler)
            }
        }
        DeviceManager.instance.apply {
            // The same duplicate guard applies to device event listeners.
            if (!this.deviceEventlisteners.contains(this@DashPlatformHandler)) {
                deviceEventlisteners.add(this@DashPlatformHandler)
            }
        }
        GlobalService.instance?.apply {
            // The !! throws if a GlobalService instance exists without a task scheduler.
            taskScheduler!!.add( this@DashPlatformHandler )
        }
    }

    /**
     * The device, device-event and task-state listeners are removed, both scans and the old-result
     * timer are stopped.
     */
    override fun close() {
        DeviceManager.instance.listeners.remove( this@DashPlatformHandler )
        DeviceManager.instance.deviceEventlisteners.remove( this@DashPlatformHandler )
        // Both scans are stopped only when an adapter exists, since bleAdapter cannot be read
        // without one.
        if( BluetoothAdapter.getDefaultAdapter() != null ) { stopScan( mScanAllCallback ); stopBleScan() }
        stopDiscoveredDeviceOldChecks()
        GlobalService.instance?.let {
            it.taskScheduler!!.state.listeners.remove( this@DashPlatformHandler )
        }
    }

    // events
    override fun onAdded( device: Device ) {
        // Each device callback converts the device with TPDeviceExt.Factory.create before it is
        // sent to the page.
        callUISide( "onDashAdded", TPDeviceExt.Factory.create( device ) )
    }

    override fun onRemove(device: Device ) {
        if( device is Dash ) {
            // A Dash is marked unknown before the page is notified, so the object sent already
            // carries the flag.
            device.isKnownDevice = false
        }
        callUISide( "onDashRemoved", TPDeviceExt.Factory.create( device ) )
    }

    override fun onUpdated(device: Device ) {
        callUISide( "onDashUpdated", TPDeviceExt.Factory.create( device ) )
    }

    override fun onSynced(device: Device ) {
        // Only the mac is sent, not a converted device.
        callUISide( "onDeviceConfigUpdated", device.mac )
    }

    override fun onDeviceEvent( event: DeviceEvent ) {
        // The event JSON is escaped and sent with the same false flag used for scan events in
        // scanCallback.
        callUISide( "onDeviceEvent", StringEscapeUtils.escapeJson( event.toJson() ), false )
    }

    override fun onConnected(device: Device ) {
        callUISide( "onDashConnected", TPDeviceExt.Factory.create( device ) )
    }

    override fun onDisconnected(device: Device ) {
        callUISide( "onDashDisconnected", TPDeviceExt.Factory.create( device ) )
    }

    override fun onUpdate(state: DeviceState ) {
        // The task state object is passed to the page unchanged.
        callUISide( "onDashTaskUpdate", state )
    }

    /**
     * All settings share one SharedPreferences file keyed by mac, a colon, then the key, so mac
     * AA:BB:CC:DD:EE:FF with key units is stored as AA:BB:CC:DD:EE:FF:units. A null value is
     * stored as 0. commit writes synchronously and returns whether the write succeeded.
     */
    @JavascriptInterface fun setDeviceSettingInteger( mac: String, key: String, value: Int? ): Boolean {
        Log.d( TAG, "setDeviceSettingInteger: map=${mac} key=${key}")
        synchronized( lock ) {
            return getPrefsMap( "DeviceSettingsCache" )!!
                .edit()
                .apply {
                    putInt("$mac:$key", value ?: 0)
                }
                .commit()
        }
    }

    /**
     * A missing key reads as 0, the same as a stored null, so the two cases cannot be told apart.
     */
    @JavascriptInterface fun getDeviceSettingInteger( mac: String, key: String ): Int {
        Log.d( TAG, "getDeviceSettingInteger: map=${mac} key=${key}")
        return getPrefsMap( "DeviceSettingsCache" )!!.getInt( "$mac:$key", 0 )
    }


    /**
     * A null value is stored as false, which is also what an absent key reads as.
     */
    @JavascriptInterface fun setDeviceSettingBool( mac: String, key: String, value: Boolean? ): Boolean {
        Log.d( TAG, "setDeviceSettingBool: map=${mac} key=${key}")
        synchronized( lock ) {
            return getPrefsMap( "DeviceSettingsCache" )!!
                .edit()
                .apply {
                    putBoolean("$mac:$key", value ?: false)
                }
                .commit()
        }
    }

    @JavascriptInterface fun getDeviceSettingBool( mac: String, key: String ): Boolean {
        Log.d( TAG, "getDeviceSettingBool: map=${mac} key=${key}")
        return getPrefsMap( "DeviceSettingsCache" )!!.getBoolean( "$mac:$key", false )
    }

    /**
     * A null value is stored as an empty string.
     */
    @JavascriptInterface fun setDeviceSettingString( mac: String, key: String, value: String? ): Boolean {
        Log.d( TAG, "setDeviceSettingString: map=${mac} key=${key}")
        synchronized( lock ) {
            return getPrefsMap( "DeviceSettingsCache" )!!
                .edit()
                .apply {
                    putString("$mac:$key", value ?: "")
                }
                .commit()
        }
    }

    /**
     * Each key must always be written with the same typed setter, because SharedPreferences throws
     * ClassCastException when a value is read as a different type.
     */
    @JavascriptInterface fun getDeviceSettingString( mac: String, key: String ): String? {
        Log.d( TAG, "getDeviceSettingString: map=${mac} key=${key}")
        return getPrefsMap( "DeviceSettingsCache" )!!.getString( "$mac:$key", "" )
    }


    @JavascriptInterface fun cancelPutFirmware( mac: String? ) : Boolean {
        val dash: Device? = DeviceManager.instance.devices.get(mac)
        // The task id is the simple class name, '#', then the device mac. An unknown mac leaves
        // dash null, and the !! throws instead of returning.
        GlobalService.instance?.cancel( String.format( "%s#%s", PutFirmwareTask::class.java.simpleName, dash!!.mac  ) )
        return true
    }

    /**
     * Arguments are the mac, then the tile set id. This is a soft delete: the row is rebuilt with
     * deleted set and a fresh updatedAt, then saved. require throws IllegalArgumentException
     * without a Dash2 control, and check throws IllegalStateException when save returns false.
     * success is sent only after the save.
     */
    fun deleteTileSet(call: MethodCall, result: Result ) {
        // get the device
        val mac = call.arguments?.get( 0 ) as String
        val tpTileSetId = call.arguments?.get( 1 ) as String
        val control = DeviceManager.instance.getControl( mac )
        require( control != null )
        require( control is Dash2DeviceControl )
        val tilesInDash: TileSet? = TileSet.getById( control.database, tpTileSetId )
        val changedTileSet = TileSet.TileSetBuilder( tilesInDash )
            .setDeleted( true )
            .setUpdatedAt( System.currentTimeMillis() )
            .build()
        check( changedTileSet.save( control.database, true, false ) )

        result.success()
    }

    /**
     * Returns every tile_set row from the Dash2 device database as JSON, leaving out rows marked
     * deleted. The argument is the mac, and require fails for a missing or non-Dash2 control.
     */
    fun getTileSets(call: MethodCall, result: Result ) {
        var preparedStatement: PreparedStatement? = null
        var resultSet: ResultSet? = null

        // get the device
        val mac = call.arguments?.get(0) as String
        val control = DeviceManager.instance.getControl(mac)
        require(control != null)
        require(control is Dash2DeviceControl)

        val tileSets: MutableList<TileSet?> = ArrayList()
        try {
            preparedStatement = control.database.connection.prepareStatement("SELECT * from tile_set")
            resultSet = preparedStatement.executeQuery()

            while (resultSet.next()) {
                tileSets.add( TileSet.getFromQuery(resultSet))
            }
        } finally {
            // The finally block closes both objects and ignores close errors. The statement is
            // closed first, and under JDBC that also closes its result set.
            if (preparedStatement != null) { try { preparedStatement.close() } catch (ignored: SQLException) { } }
            if (resultSet != null) { try { resultSet.close() } catch (ignored: SQLException) { } }
        }

        // A null from getFromQuery would make the !! in the filter throw.
        result.success(GsonManager.SINGLETON.toJson(tileSets.filterNot {it!!.deleted })!!)
    }

    /**
     * Returns true only when the mac belongs to a known device.
     */
    @JavascriptInterface fun forgetDevice( mac: String? ) : Boolean {
        DeviceManager.instance.devices[ mac ]?.let {
            DeviceManager.instance.forgetDevice( it )
            return true
        }
        return false
    }

    /**
     * For devices that bond on connection, the operating system's existing bond for the same
     * address is removed first so pairing can create a new one; a failed removal is only logged. A
     * Dash2 control runs its pin pairing and then onConnect. A Dash1 returns after monitoring
     * starts, without onConnect. Any other control throws.
     */
    suspend fun pair( device: Device, requirePinCode: Boolean, setupData: SetupData ) {
        if( device.isBondedOnConnection ) {
            val mac = device.mac
            for( bondedDevice in BluetoothAdapter.getDefaultAdapter().bondedDevices ) {
                if( bondedDevice.address == mac ) {
                    Log.d( TAG, "pair: removing bond for ${bondedDevice.name}" )
                    if( !deleteBondInformation( bondedDevice ) ) {
                        Log.d( TAG, "pair: bond was not removed" )
                    }
                    // Only the first bonded entry with the matching address is handled.
                    break
                }
            }
        }

        DeviceManager.instance.startMonitoringAndConnect( device )
        val control = DeviceManager.instance.getControl( device.mac )
            ?: throw IllegalStateException( "Device control not found." )
        when( control ) {
            is Dash2DeviceControl -> control.pair( context, GlobalService.instance!!.state, requirePinCode, setupData )
            is Dash1DeviceControl -> return
            else -> throw IllegalArgumentException( "Device is not a Dash" )
        }
        control.onConnect( context )
    }

    // Removes the stored bond through the hidden BluetoothDevice.removeBond method
    private fun deleteBondInformation( bondedDevice: BluetoothDevice ): Boolean {
        try {
            // removeBond is called by reflection. Any failure, such as the method not being found,
            // is logged and reported as false.
            return bondedDevice.javaClass.getMethod( "removeBond" ).invoke( bondedDevice ) as Boolean
        } catch (e: Exception) {
            Log.i( TAG, "deleteBondInformation failed", e )
        }
        return false
    }

    /**
     * Returns an empty string when the scan permission request fails. Otherwise it returns the
     * device JSON at once, while pairing continues in the background. An already known device is
     * returned without pairing. An address missing from scanResults makes result!! throw to the
     * caller.
     */
    @JavascriptInterface fun pairDevice( mac: String, repairing: Boolean  ): String {
        // is the service enabled?
        Log.d( TAG, "pairDevice: A" )
        if( !PlatformPermission.requestBluetoothScanEnabled( this.context ) ) {
            Log.d( TAG, "pairDevice: B" )
            return ""
        }
        // we need to turn off any ble scanning
        GlobalScope.launch( Dispatchers.IO ) {
            // This stops only the mScanAllCallback scan, and it runs asynchronously, so it may not
            // have finished when pairing starts.
            stopScanning()
        }

        var device = DeviceManager.instance.devices.get( mac )
        if( device == null ) {
            synchronized( mustLock ) {
                val result = mustLock.scanResults.get( mac )
                device = Device.create( result!! )

                GlobalScope.launch( Dispatchers.IO ) {
                    // Pairing requires a pin code and uses default SetupData.
                    pair( device!!, true, SetupData() )
                }
            }
        } else {
            Log.w(TAG, "Device is already paired.")
        }

        return GsonManager.SINGLETON.toJson(
            TPDeviceExt.Factory.create( device!! )
        )

    }

    // bleScan
    fun startBleScan(call: MethodCall, result: Result) {
        // Errors from the first two checks are posted on the Main dispatcher, while the
        // missing-scanner error is returned directly. This path does not start the pruning timer,
        // so results saved here are pruned only while a scanDevices timer runs.
        if( !PlatformPermission.hasBluetoothEnabled( this@DashPlatformHandler.context ) ) {
            Log.w(TAG, "startBleScan aborted. Bluetooth not enabled.")

            GlobalScope.launch( Dispatchers.Main ) {
                result.error("Error", "startBleScan aborted. Bluetooth not enabled.", null)
            }
            return
        }

        // make sure we have bluetooth device location permissions
        if( !PlatformPermission.hasLocationPermission( this@DashPlatformHandler.context ) ) {
            Log.w(TAG, "startBleScan aborted. Bluetooth scan permissions not available.")
            GlobalScope.launch( Dispatchers.Main ) {
                // The permission request and the error happen in the same call, so the page must
                // call startBleScan again once permission is granted.
                PlatformPermission.requestLocationPermission( this@DashPlatformHandler.context )
                result.error("Error", "startBleScan aborted. Bluetooth scan permissions not available.", null)
            }
            return
        }

        // make sure the bt is available
        val bluetoothLeScanner = bleAdapter.bluetoothLeScanner
        if( bluetoothLeScanner == null ) {
            Log.w(TAG, "startBleScan aborted. No scanner available")
            result.error( errorMessage = "startBleScan aborted. No scanner available" )
            return
        }

        // start scanning
        val settings = ScanSettings.Builder().apply {
            setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        }.build()
        // The empty filter list means the UUID check in scanCallback is the only filter.
        bluetoothLeScanner.startScan( mutableListOf(), settings, scanCallback)
        result.success()
    }


    /**
     * Stops only the scanCallback scan and leaves the pruning timer running. success is sent even
     * when there is no scanner.
     */
    fun stopBleScan(call: MethodCall, result: Result ) {
        // Get the scanner
        bleAdapter.bluetoothLeScanner?.let {
            it.stopScan(scanCallback)
        }
        result.success()
    }

    private fun stopBleScan() {
        // This is the variant without a Result, used by close and by the pairing methods.
        bleAdapter.bluetoothLeScanner?.stopScan( scanCallback )
    }

    @JavascriptInterface fun putFirmware( mac: String?, putAllChunks: Boolean, restart: Boolean ): Boolean {
        // Returns false only when the Bluetooth request fails. The final true is returned even
        // when there is no control or no GlobalService, so it means the request was accepted, not
        // that a task was scheduled.
        if( !PlatformPermission.requestBluetoothEnabled() ) return false
        val controlToUse = DeviceManager.instance.getControl( mac )
        controlToUse?.let {
            GlobalService.instance?.let {
                it.schedule(com.drabetec.link.device.tasks.PutFirmwareTask(controlToUse, putAllChunks, restart))
            }
        }
        return true
    }

    @JavascriptInterface fun upgradeFirmware( mac: String?, forceReinstall: Boolean ): Boolean {
        // Unlike putFirmware, this returns true only when a control exists, even if GlobalService
        // is missing.
        if( !PlatformPermission.requestBluetoothEnabled() ) return false
        val controlToUse = DeviceManager.instance.getControl(mac)
        controlToUse?.let {
            GlobalService.instance?.let {
                it.schedule(UpdateFirmwareTask(controlToUse))
            }
            return true
        }
        return false
    }

    /**
     * Arguments are the mac and the SetupData JSON. Bluetooth being off is reported on Main;
     * everything else runs on the IO dispatcher. An already known device gets success without
     * pairing. An address absent from scanResults throws IllegalArgumentException, and the catch
     * turns that, like any pairing exception, into a PairingError result.
     */
    fun pairDevice(call: MethodCall, result: Result ) {
        val mac = call.arguments?.get( 0 ) as String
        val setupDataJson = call.arguments?.get( 1 ) as String

        // is the service enabled?
        if( !PlatformPermission.hasBluetoothEnabled( this.context ) ) {
            Log.w( TAG, "startBleScan aborted. Bluetooth not enabled.")
            GlobalScope.launch( Dispatchers.Main  ) {
                result.error( "Error", "startBleScan aborted. Bluetooth not enabled.", null )
            }
            return
        }
        // we need to turn off any ble scanning
        GlobalScope.launch(Dispatchers.IO) {
            try {
                stopBleScan()
                var device = DeviceManager.instance.getByMac(mac)
                if (device != null) {
                    result.success()
                    Log.w(TAG, "Device is already paired.")
                    return@launch
                }

                synchronized(mustLock) {
                    // let returns Unit for a stored result, so the elvis branch throws only when
                    // there is no entry for the mac.
                    mustLock.scanResults.get(mac)?.let { scanResult ->
                        device = Device.create(scanResult)
                    } ?: throw IllegalArgumentException("Device not in scan results.")
                }

                // When fromJson yields null, the default SetupData is used.
                val setData = GsonManager.SINGLETON.fromJson(setupDataJson, SetupData::class.java)
                    ?: SetupData()
                pair(device!!, true, setData)
                result.success()
            } catch (e: Exception) {
                Log.e(TAG, "PairingError", e)
                result.error("PairingError", "Pairing failed", e.toString())
            }
        }
    }


    /**
     * Forwards a pairing state and code to the device control. A Dash1 queues them using the state
     * name exactly as given. A Dash2 upper-cases the state with Locale.ROOT before the enum
     * lookup. An unknown state name makes valueOf throw. Returns false for any null argument, an
     * unknown mac, or another control type.
     */
    @JavascriptInterface fun pairingCode( mac: String?, state: String?, code: String? ): Boolean {
        if (mac != null && state != null && code != null) {
            DeviceManager.instance?.getControl(mac)?.let {
                if (it is Dash1DeviceControl) {
                    it.dashio!!.pairingQueue.add(DashIO.PairingTuple(DashIO.PairingState.valueOf(state), code))
                    return true
                } else if (it is Dash2DeviceControl) {
                    it.sendPin(Dash2DeviceControl.PairingState.valueOf(state.uppercase(Locale.ROOT)), code)
                    return true
                }
            }
        }
        return false
    }

    // qrpairing
    fun pairQrDevice(call: MethodCall, result: Result ) {
        // Arguments are the address, name, code and SetupData JSON.
        val address = call.arguments?.get( 0 ) as String
        val name = call.arguments?.get( 1 ) as String
        val code = call.arguments?.get( 2 ) as String
        val setupData = call.arguments?.get( 3 ) as String

        // is the service enabled?
        if( !PlatformPermission.hasBluetoothEnabled( this.context ) ) {
            Log.w( TAG, "startBleScan aborted. Bluetooth not enabled.")
            GlobalScope.launch( Dispatchers.Main  ) {
                result.error( "Error", "startBleScan aborted. Bluetooth not enabled.", null )
            }
            return
        }
        // we need to turn off any ble scanning
        GlobalScope.launch(Dispatchers.IO) {
            try {
                stopBleScan()
                var device = DeviceManager.instance.getByMac(address)
                if (device != null) {
                    result.success()
                    Log.w(TAG, "Device is already paired.")
                    return@launch
                }

                // The Dash2 is built from the name and address alone, so no scan result is needed,
                // and it pairs with requirePinCode set to false.
                device = Dash2(name, address)

                val setData = GsonManager.SINGLETON.fromJson(setupData, SetupData::class.java)
                    ?: SetupData()
                pair(device, false, setData)
                result.success()
            } catch (e: Exception) {
                Log.e(TAG, "Pairing failed", e)
                result.error("PairingError", "Pairing failed", e.toString())
            }
        }
    }

    // sync
    @JavascriptInterface fun requestSync( mac: String?, selement: String? ): Boolean {
        var ret: Boolean
        val e = DeviceState.TaskType.valueOf( selement!! )
        val control: DeviceControl? = DeviceManager.instance.getControl( mac );
        if (control != null && control.device.isConnected) {
            if (control is Dash1DeviceControl) {
                val dashio = control.dashio
                when (e) {
                    DeviceState.TaskType.rides -> {
                        GlobalService.instance?.scheduleNow(
                            SyncRideFilesDashTask(
                                context,
                                dashio!!
                            )
                        )
                    }
                    DeviceState.TaskType.workouts -> {
                        // For dashVersion 1, a cloud workout task is also scheduled by its string
                        // id before the device workout task.
                        if (dashio!!.device.dashVersion == 1) {
                            GlobalService.instance?.scheduleNow("SyncWorkoutFilesCloudV1Task")
                        }
                        GlobalService.instance?.scheduleNow(
                            SyncWorkoutFilesDashTask( context, dashio!! )
                        )
                    }

                    DeviceState.TaskType.profiles -> {}
                    DeviceState.TaskType.config -> {
                        GlobalService.instance?.let {
                            // The cloud head unit sync is scheduled by id before the config file
                            // task.
                            it.scheduleNow(
                                SyncUserHeadUnitCloudTask.getId(
                                    dashio!!.device
                                )
                            )
                        }
                        GlobalService.instance?.scheduleNow(
                            SyncConfigFilesDashTask( context, dashio!! )
                        )
                    }
                    DeviceState.TaskType.shared -> {
                        val sharedFilesDashTask = SyncSharedFilesDashTask( context, dashio!!)
                        // The shared task is scheduled only when it has a worker, but the method
                        // still returns true when it does not.
                        if( sharedFilesDashTask.hasWorker() ) {
                            GlobalService.instance?.scheduleNow( sharedFilesDashTask)
                        }
                    }
                    DeviceState.TaskType.device -> {
                        GlobalService.instance?.let {
                            it.scheduleNow(
                                SyncUserHeadUnitCloudTask.getId(
                                    dashio!!.device
                                )
                            )
                        }
                    }
                    else -> {
                        return false
                    }
                }
            } else {
                control.scheduleSync( context, e )
            }
            ret = true
        } else ret = false
        return ret
    }

    /**
     * The device lookup is used only in the log line. All six scheduleAll flags are true, and
     * false is returned only when there is no control.
     */
    @JavascriptInterface fun requestSyncAll( mac: String ): Boolean {
        Log.d( TAG, "requestSyncAll" )
        val device = DeviceManager.instance.devices.get(mac)
        val control = DeviceManager.instance.getControl( mac )
        if( control != null ) {
            control.scheduleAll( this@DashPlatformHandler.context, true, true, true, true, true, true )
            return true
        }
        Log.d( TAG, "requestSyncAll $device: Can't run" )
        return false
    }

    /**
     * Storing and the first-sighting test share one synchronized block, so two callbacks for the
     * same address cannot both treat it as new. The first advertisement for address A adds it to
     * discoveredDevices and notifies the page; later ones only refresh the stored result and its
     * timestamp. Once pruning drops A, its next advertisement counts as new again.
     */
    private fun saveScanResult( result: ScanResult ) {
        val device = result.device
        val name = device.name
        val address = device.address
        Log.d( TAG, "saveScanResult: $name $address ${device.type}" )

        val containsKey = synchronized( mustLock ) {
            val known = mustLock.scanResults.containsKey( address )
            // add to the results
            mustLock.scanResults[address] = result
            known
        }

        try {
            // Addresses already managed by a Dash1DeviceControl are stored but not listed as
            // discovered.
            if( !containsKey && DeviceManager.instance.getControl( address ) !is Dash1DeviceControl ) {
                // When Factory.create returns null, nothing is added and the page is not notified.
                TPDeviceExt.Factory.create( result )?.let {
                    discoveredDevices.add( it )
                    callUISide( "onScanDevices", discoveredDevices )
                }
            }
        } catch (e: Exception) {
            // The exception is logged without its details.
            Log.w( TAG, "Could not process discovery result for $name" )
        }
    }

    /**
     * Any scan already running on the same callback is stopped, the pruning timer is started, and
     * the scan itself starts on the executor. So true means the scan was submitted, not that it
     * has started. When there is no scanner, it returns false before the timer starts.
     */
    private fun scanDevices( filters: List<ScanFilter>, callback: ScanCallback ): Boolean {
        Log.d( TAG, "scanDevices: start" )
        val bluetoothLeScanner = bleAdapter.bluetoothLeScanner
        if( bluetoothLeScanner == null ) {
            Log.d( TAG, "scanDevices: no scanner available" )
            return false
        }
        stopScan( callback )
        startDiscoveredDeviceOldChecks()
        val settings = ScanSettings.Builder()
        settings.setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY )
        executor.execute {
            bluetoothLeScanner.startScan( filters, settings.build(), callback )
        }
        return true
    }

    private fun stopScanning(): Boolean {
        // stopScan also cancels the pruning timer.
        stopScan( mScanAllCallback )
        return true
    }

    /**
     * An exception while stopping the scan, including a missing scanner, is logged. The timer is
     * cancelled either way. The return value is the same discoveredDevices list instance.
     */
    fun stopScan( scanCallback: ScanCallback ): List<TPDeviceExt> {
        val bluetoothLeScanner = bleAdapter.bluetoothLeScanner;
        try {
            bluetoothLeScanner.stopScan(scanCallback)
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to stop scan", ex)
        }
        stopDiscoveredDeviceOldChecks()

        return discoveredDevices
    }

    /**
     * Builds the request path from userId, manufacturerId and serial; user 42, manufacturer 7 and
     * serial S1 give /rest/users/headunits/get/42/7/S1. Returns null unless the response is 200
     * with a non-null result, and an IOException is logged and also yields null. The call blocks,
     * which is why refreshDash runs it on its own thread.
     */
    private fun getUserHeadunit( userId: Long, device: Device ): VUserHeadunit? {
        var headunit: VUserHeadunit? = null
        val t = object : TypeToken<VUserHeadunit>() {}.type
        try {
            val response = TPClient.SINGLETON.doGet<VUserHeadunit>( t, String.format( "/rest/users/headunits/get/%d/%d/%s", userId, device.manufacturerId, device.serial ) )
            if( response.code == 200 && response.result != null ) {
                headunit = response.result as VUserHeadunit
            }
        } catch (e: IOException) {
            Log.e( TAG, String.format( "Failed to query for headunit record" ), e )
        }
        return headunit
    }

    /**
     * Works only for a known Dash while a user is signed in. The fwUpdate value is copied from the
     * server record, and onUpdated runs even when the fetch returns null. true is returned as soon
     * as the thread starts.
     */
    @JavascriptInterface fun refreshDash( mac: String? ): Boolean {
        // get the device
        (DeviceManager.instance.devices.get(mac) as? Dash)?.let {
            if( userId > 0 ) {
                Thread {
                    getUserHeadunit( userId, it )?.let { userHeadunit ->
                        it.fwUpdate = userHeadunit.fwUpdate
                    }
                    onUpdated(it)
                }.start()
                return true
            }
        }
        return false
    }

    /**
     * changes is a JSON object. A string name sets dirtyMask bit 1, and workoutDays sets bit 2, so
     * {"name":"X","workoutDays":"3"} takes the mask from 0 to 1 to 3. A non-Dash device returns
     * false.
     */
    @JavascriptInterface fun updateDash( mac: String?, changes: String? ): Boolean {
        // make the changes to the dash object
        val device = DeviceManager.instance.devices.get(mac)
        val type = object: TypeToken<Map<String, Any>>() {}.type
        val map: Map<String, Any> = GsonManager.SINGLETON.fromJson<Map<String, Any>>(changes, type)

        if( device is Dash ) {
            if( map.containsKey( "name" ) && map["name"] is String ) {
                device.name = map["name"] as String
                device.dirtyMask = (device.dirtyMask ?: 0) or 1
            }
            if( map.containsKey( "workoutDays" ) ) {
                val workoutDays: Int
                if ( map["workoutDays"] is Number) {
                    // Gson reads untyped JSON numbers into a Map<String, Any> as Double, so toInt
                    // truncates; 3.0 becomes 3.
                    workoutDays = (map["workoutDays"] as Number).toInt()
                } else if( map["workoutDays"] is String ) {
                    // A non-numeric string makes Integer.valueOf throw NumberFormatException.
                    workoutDays = Integer.valueOf( map["workoutDays"] as String )
                } else {
                    Log.w( TAG, "failed to interpret workoutdays ${map["workoutDays"]}" )
                    // A name change made just above stays on the device object, but no cloud sync
                    // is scheduled.
                    return false
                }
                device.workoutDays = workoutDays
                device.dirtyMask = (device.dirtyMask ?: 0) or 2
            }
            GlobalService.instance?.let {
                // The cloud head unit sync is scheduled after the changes are applied.
                it.scheduleNow( SyncUserHeadUnitCloudTask( device ) )
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Returns false when the scan permission request fails. Otherwise the start or stop runs on
     * the IO dispatcher, so true means only that the request was dispatched.
     */
    @JavascriptInterface fun scanDevices( doStart: Boolean ): Boolean {
        if( !PlatformPermission.requestBluetoothScanEnabled( this.context ) ) {
            Log.d( TAG, "scanDevices: exit" )
            return false
        }

        GlobalScope.launch(Dispatchers.IO) {
            Log.d( TAG, "scanDevices: A" )
            if (doStart) {
                scanDevices(
                    DEVICE_SCAN_FILTERS,
                    mScanAllCallback
                )
            } else {
                stopScanning()
            }
        }

        return true
    }

    companion object {
        const val ID: String = "NativeDashCompanion"


        // The time to wait between checks if the scan results are too old
        const val DISCOVERY_RESULT_OLD_CHECK_RATE_MS: Long = 2000

        // The time in nanoseconds to wait before removing a discovery result
        const val DISCOVERY_RESULT_CLEAR_TIMEOUT_NANOS: Long = 30000000000L

        // scan filters
        val SCAN_FILTER_DASH_1 =
            ScanFilter.Builder().setServiceUuid(ParcelUuid( BleDeviceControl.DASH_1_SERVICE_UUID ))
                .build()
        /**
         * Built from the Dash 2 service UUID held in BleDeviceControl.
         */
        val SCAN_FILTER_DASH_2 =
            ScanFilter.Builder().setServiceUuid(ParcelUuid( BleDeviceControl.DASH_2_SERVICE_UUID ))
                .build()
        /**
         * Android reports a result that matches any one filter in the list, so this scan sees Dash
         * 1, Dash 2, smart bike and DFU advertisers. All of them reach saveScanResult without the
         * UUID check that scanCallback applies.
         */
        val DEVICE_SCAN_FILTERS = ArrayList<ScanFilter>().apply {
            add( SCAN_FILTER_DASH_1 )
            add( SCAN_FILTER_DASH_2 )
            add( SmartBikeBleControl.SCAN_FILTER )
            add( com.drabetec.ble.BleDeviceControl.SCAN_DFU_FILTER )
        }
    }
}
