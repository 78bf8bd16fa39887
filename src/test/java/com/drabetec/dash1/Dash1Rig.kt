package com.drabetec.dash1

import android.Manifest
import com.drabetec.AppHost
import com.drabetec.dash2.ui.hybrid.platform.DashPlatformHandler
import com.drabetec.link.device.Dash1
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.link.ui.hybrid.platform.PersistenceHandler
import com.drabetec.link.ui.hybrid.platform.UiPlatformHandler
import com.drabetec.stubs.cloud.CloudStandIn
import com.drabetec.stubs.devices.Dash1StandIn
import net.valderex.services.users.VUser
import org.robolectric.Shadows.shadowOf
import valderex.com.au.proto.Stages

/**
 * The app started from its launcher with the cloud stand-in and a Dash v1 stand-in: the rider signs
 * in, and the page scans for and pairs the head unit, entering the PIN the head unit shows.
 */
class Dash1Rig {
    val cloud: CloudStandIn = AppHost.startCloud()
    /**
     * Rider id 7 is the key for this rider's records in the cloud throughout the tests.
     */
    val rider: VUser = cloud.addUser(EMAIL, PASSWORD, VUser().apply { id = 7L; email = EMAIL; firstname = "Ann" })
    val head = Dash1StandIn(MAC).apply { install() }
    lateinit var page: HybridPageActivity

    /**
     * These getters look the values up on each use, so they follow whatever DeviceManager holds
     * after a reconnect. companion and persistence throw before start() because page is lateinit.
     */
    val companion get() = AppHost.bridge(page, "NativeDashCompanion") as DashPlatformHandler
    val persistence get() = AppHost.bridge(page, "NativePersistence") as PersistenceHandler
    val dash get() = DeviceManager.instance.getByMac(MAC) as Dash1
    val control get() = DeviceManager.instance.getControl(MAC) as Dash1DeviceControl

    init {
        // what a head unit holds from the factory: system info, settings, activity and sensor profiles
        val old = System.currentTimeMillis() - DAY
        head.put("/system_info.bin", Stages.pb_system_info.newBuilder().setLangBuild(12).setFactoryBuild(5).setModel("L10").build().toByteArray(), old)
        head.put("/stages_config.bin", Stages.pb_stages_cfg.newBuilder().setLangVersion(12)
                .addSettings(Stages.pb_setting.newBuilder().setKey("Units").setStrValue("metric")).build().toByteArray(), old)
        // The index lists id 1, matching act_1.bin.
        head.put("/configs/act_index.bin", index(1), old)
        head.put("/configs/act_1.bin", "road profile".toByteArray(), old)
        head.put("/devices/sensor_index.bin", index(3), old)
    }

    /** Starts the app and signs in. */
    fun start(): Dash1Rig {
        // Granted before start so the app never has to ask, including the phone and SMS
        // permissions used for notices.
        shadowOf(AppHost.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        page = AppHost.start()
        (AppHost.bridge(page, "NativeUI") as UiPlatformHandler).languageStrings(LANGUAGE)
        // check throws IllegalStateException if sign-in fails.
        check(AppHost.signIn(page, cloud, EMAIL, PASSWORD))
        return this
    }

    /** The page's scan and pair of an advertising head unit; returns the PIN the head unit then shows. */
    fun scanAndPair(unit: Dash1StandIn = head): String {
        scanAndSelect(unit)
        return waitFor { unit.pin() }
    }

    /** The page scans (if it isn't scanning yet) until it lists the head unit, then pairs it. */
    fun scanAndSelect(unit: Dash1StandIn) {
        val scanner = shadowOf(unit.adapter.bluetoothLeScanner)
        // A scan is started only if none is running.
        if (scanner.activeScans.isEmpty()) companion.invokeMethod("scan", "startBleScan", arrayOf())
        waitFor {
            // The head unit advertises only while a scan runs, and again on each poll until the
            // page reports it.
            if (scanner.activeScans.isNotEmpty()) unit.advertise()
            AppHost.callsTo("onDeviceEvent").firstOrNull { unit.address in it }
        }
        companion.pairDevice(unit.address, false)
    }

    fun enterPin(pin: String, unit: Dash1StandIn = head) = check(companion.pairingCode(unit.address, "code", pin))

    /** Waits for the connect sequence to have read the battery and, after it, tidied the head unit's root. */
    fun awaitConnected(): Dash1 = waitFor {
        (DeviceManager.instance.getByMac(MAC) as Dash1?)?.takeIf { it.isConnected && it.batteryLevel >= 0 && head.attributes("/.Trashes") == 0x22 }
    }

    /** Waits until the app has no task running and no command out to the head unit. */
    fun awaitIdle() = waitFor {
        val link = control.dashio.control
        (link.queue.isEmpty() && link.pendingCommand.get() == null && GlobalService.instance!!.taskScheduler!!.let {
            it.running_task.get() == null && it.queue.isEmpty() }).takeIf { it }
    }

    fun connect(): Dash1Rig {
        start()
        enterPin(scanAndPair())
        awaitConnected()
        return this
    }

    fun stop() {
        cloud.stop()
        // page is still unset if start() was never reached.
        AppHost.stop(if (this::page.isInitialized) page else null)
    }

    companion object {
        const val MAC = "D1:A1:00:00:00:01"
        const val EMAIL = "ann@mail.example"
        const val PASSWORD = "secret"
        /**
         * 86,400,000 ms.
         */
        const val DAY = 24 * 3600 * 1000L
        /**
         * Each %s is filled in order; the notice texts in the tests are built from these.
         */
        const val LANGUAGE = """{"welcome_workouts":"Hi %s, today %s (%s)","incoming_call":"Call from %s","incoming_sms":"SMS from %s:",
            "sync_ride_file_toast":"Copying %s","sync_enable_fs_toast":"Syncing","sync_firmware_dash_notice":"Updating",
            "sync_firmware_dash_done":"Updated"}"""

        /** Waits as AppHost.waitFor does, long enough for a whole sync on a busy machine. */
        fun <T> waitFor(condition: () -> T?): T = AppHost.waitFor(60, condition)

        /**
         * index(1, 3) gives a list with items 1 and 3.
         */
        fun index(vararg ids: Int): ByteArray = Stages.pb_indexed_list.newBuilder()
                .addAllItems(ids.map { Stages.pb_indexed_item.newBuilder().setId(it).build() }).build().toByteArray()
    }
}
