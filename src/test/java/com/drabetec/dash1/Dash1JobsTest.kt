package com.drabetec.dash1

import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.util.Base64
import au.com.valderex.enums.ActivityType
import au.com.valderex.enums.UserWorkoutState
import au.com.valderex.enums.WorkoutType
import com.drabetec.AppHost
import com.drabetec.dash1.Dash1Rig.Companion.MAC
import com.drabetec.dash1.Dash1Rig.Companion.waitFor
import com.drabetec.dash1.ble.IDashButtonListener
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_PushButton.BUTTONS
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_PushButton.BUTTON_PRESS
import com.drabetec.link.device.Dash
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.SyncRideFilesDashTask
import com.drabetec.link.tasks.tasks.SyncWorkoutFilesDashTask
import com.drabetec.link.ui.hybrid.platform.DeviceFileCachePlatformHandler
import com.drabetec.utils.md5
import net.valderex.services.activities.VUserWorkoutResult
import net.valderex.services.users.headunit.VUserHeadunit
import net.valderex.services.users.headunit.VUserHeadunitFirmware
import net.valderex.services.users.headunit.dash.DashFirmwareDependencies
import net.valderex.services.users.headunit.dash.DashFirmwareNrf
import net.valderex.services.users.headunit.dash.DashFirmwareStm
import net.valderex.services.users.workouts.VUserWorkoutDetailed
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import valderex.com.au.proto.Stages
import valderex.com.au.utils.GlobalConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue

/** The Dash v1 jobs, each from the app's start, with the head unit and the cloud played by stand-ins. */
@RunWith(RobolectricTestRunner::class)
class Dash1JobsTest {
    lateinit var rig: Dash1Rig

    @Before fun rig() { rig = Dash1Rig() }

    @After fun stop() = rig.stop()

    @Test
    fun onConnectReadsTheHeadUnitPairsWithTheShownPinAndGreetsWithTodaysWorkout() {
        // Scheduled at now, so it counts as today's workout for the greeting checked at the end.
        calendarWorkout(System.currentTimeMillis(), "swo".toByteArray())
        rig.start()
        val shown = rig.scanAndPair()
        // Enters whichever of 1234 and 4321 the head unit is not showing, so this PIN is wrong
        // whatever it shows.
        rig.enterPin(if (shown == "1234") "4321" else "1234")
        // the wrong PIN is refused: nothing is written and the head unit shows a new PIN
        waitFor { rig.head.notices.count { it.matches(Regex("\\d{4}")) }.takeIf { it == 2 } }
        assertNull(rig.head.read("/pairing.bin"))
        rig.enterPin(rig.head.pin()!!)
        val dash = rig.awaitConnected()

        assertEquals(listOf("1.6.2", 3100.0, rig.head.serial, "1.4.2", 42.0, 80, Dash.RideState.IDLE, "L10", 12, true),
                listOf(dash.fwVersion, dash.build, dash.serial, dash.hwVersion, dash.hwBuild, dash.batteryLevel, dash.rideState,
                        dash.model, dash.langBuild, dash.isKnownDevice))
        assertEquals(7L, Stages.pb_pairing.parseFrom(rig.head.read("/pairing.bin")).uuid)
        // today's workout comes down from the cloud; on the next connect the head unit greets with it
        waitFor { File(AppHost.filesDir(), "workouts/501.swo").takeIf { it.exists() } }
        // Dropping the link makes the app connect again, and the greeting is shown on that
        // connect.
        rig.head.dropLink()
        // 1h:30m is the 5400 seconds calendarWorkout gives: 5400 / 60 = 90 minutes.
        assertEquals("Hi Ann, today Sweet spot (1h:30m)", waitFor { rig.head.notices.firstOrNull { it.startsWith("Hi ") } })
    }

    @Test
    fun rideListRefreshesThenRideFilesGoFromTheHeadUnitToTheCloud() {
        val ride = ByteArray(45) { it.toByte() }
        rig.head.put("/activities/2024_05/r1.fit", ride)
        // The .rde list names each ride path on its own line, here ended by CRLF; the ride-state
        // test uses LF alone.
        rig.head.put("/activities/.rde", "/activities/2024_05/r1.fit\r\n".toByteArray())
        rig.start()
        // the rider keeps rides on the head unit until asked (the page has no switch for it)
        PreferenceManager.getDefaultSharedPreferences(AppHost.application).edit().putBoolean(GlobalConfig.SettingsKey.AUTO_SYNC_RIDES_BOOL.mKey, false).commit()
        rig.enterPin(rig.scanAndPair())
        val dash = rig.awaitConnected()
        assertEquals(listOf("r1.fit"), waitFor { dash.ridesOnDashT.takeIf { it.isNotEmpty() } })

        rig.companion.requestSync(MAC, "rides")
        val uploaded = waitFor { rig.cloud.uploadedRides().firstOrNull() }
        assertEquals("r1.fit", uploaded.name)
        assertArrayEquals(ride, uploaded.data)
        // After upload the ride stays on the head unit under a dot-prefixed name with attributes
        // 0x22, and the .rde list is removed.
        assertEquals(0x22, rig.head.attributes("/activities/2024_05/.r1.fit"))
        assertFalse(rig.head.exists("/activities/.rde"))
        waitFor { (dash.ridesOnDashT.isEmpty() && dash.ridesOnPhoneT.isEmpty()).takeIf { it } }
    }

    @Test
    fun configFilesGoBetweenHeadUnitPhoneAndCloudAndThePageEditsThem() {
        rig.connect()
        // Waits until the cloud holds exactly these four config files for this head unit.
        val files = waitFor {
            rig.cloud.headunitFiles(7, 0x45, rig.head.serial).takeIf { it.keys == setOf("stages_config.bin", "act_index.bin", "act_1.bin", "sensor_index.bin") }
        }
        assertEquals("road profile", String(files["act_1.bin"]!!.data))
        val cache = AppHost.bridge(rig.page, "NativeDashFileCache") as DeviceFileCachePlatformHandler
        // getConfigFile answers JSON whose data field is the file in Base64; NO_WRAP keeps the
        // encoding on one line so the strings compare equal.
        assertEquals(Base64.encodeToString("road profile".toByteArray(), Base64.NO_WRAP), Regex("\"data\":\"([^\"]*)\"").find(cache.getConfigFile(MAC, "act_1.bin")!!)!!.groupValues[1])

        val climb = Base64.encodeToString("climb profile".toByteArray(), Base64.NO_WRAP)
        assertTrue(cache.saveConfigFile(MAC, """{"name":"act_1.bin","data":"$climb"}"""))
        assertTrue(rig.companion.requestSync(MAC, "config"))
        waitFor { (String(rig.head.read("/configs/act_1.bin")!!) == "climb profile" && rig.head.reloads > 0).takeIf { it } }
        waitFor { rig.cloud.headunitFiles(7, 0x45, rig.head.serial)["act_1.bin"]?.takeIf { String(it.data) == "climb profile" } }
        // a web edit whose download fails for a moment leaves the phone's copy in place
        val cached = File(AppHost.filesDir(), "configs/$MAC/cloud/act_1.bin")
        waitFor { cached.takeIf { it.exists() } }
        rig.cloud.putHeadunitFile(7, 0x45, rig.head.serial, "act_1.bin", "hill profile".toByteArray())
        // With downloadStatus 503, fetching the hill profile put just before fails.
        rig.cloud.downloadStatus = 503
        assertTrue(rig.companion.requestSync(MAC, "config"))
        rig.awaitIdle()
        assertTrue(cached.exists())

        assertTrue(cache.deleteConfigFile(MAC, "act_1.bin"))
        assertFalse(File(AppHost.filesDir(), "configs/$MAC/local/act_1.bin").exists())
    }

    @Test
    fun workoutsGoFromTheCloudCalendarToTheHeadUnit() {
        val workout = ByteArray(50) { (it + 100).toByte() }
        // A 50-byte file whose bytes start at 100, scheduled one Dash1Rig.DAY ahead.
        calendarWorkout(System.currentTimeMillis() + Dash1Rig.DAY, workout)
        // a workout no longer on the calendar, with its marker
        rig.head.put("/train/cal/555.swo", "old".toByteArray())
        rig.head.put("/train/cal/.555.swo.dmd", ByteArray(4))
        rig.connect()
        assertArrayEquals(workout, waitFor { rig.head.read("/train/cal/501.swo") })
        assertTrue(String(waitFor { rig.head.read("/train/cal/index.dif") }).startsWith("501.swo\t"))
        rig.awaitIdle()
        // Once idle, the stale 555.swo and its .dmd marker are gone and only the new workout and
        // the index remain.
        assertEquals(listOf("501.swo", "index.dif"), rig.head.list("/train/cal"))
    }

    @Test
    fun thePageDisconnectsAndConnectsTheHeadUnit() {
        rig.connect()
        rig.awaitIdle()
        // The current GATT link is kept so the reconnect can be shown to open a new one.
        val link = rig.head.gatt!!
        val bridge = AppHost.bridge(rig.page, "NativeDevice")
        // invokeMethod's first argument is a callback id; the page is told the call finished by
        // onNativeComplete with that id.
        bridge.invokeMethod("off", "disconnect", arrayOf(MAC))
        waitFor { AppHost.scripts.firstOrNull { it == "onNativeComplete('off',null, null)" } }
        assertFalse(shadowOf(link).isConnected || rig.dash.isConnected)

        bridge.invokeMethod("on", "connect", arrayOf(MAC))
        waitFor { AppHost.scripts.firstOrNull { it == "onNativeComplete('on',null, null)" } }
        waitFor { rig.head.gatt!!.takeIf { it !== link && shadowOf(it).isConnected } }
        rig.awaitConnected()
    }

    @Test
    fun firmwareFromTheCloudIsWrittenToTheHeadUnitAndInstalledOnReset() {
        rig.connect()
        val image = ByteArray(1000) { (it * 7).toByte() }
        // The 1000-byte image is served from the cloud's root dir, and its md5 goes into the
        // firmware record alongside the url.
        val file = File(rig.cloud.rootDir, "fw/dash-1.7.0.bin").apply { parentFile!!.mkdirs(); writeBytes(image) }
        rig.cloud.putHeadunit(7, VUserHeadunit().apply {
            manufacturerId = 0x45; serial = rig.head.serial
            fwUpdate = VUserHeadunitFirmware().apply {
                // Build 3200.0 is above the 3100.0 the head unit reports in the first test.
                version = "1.7.0"; build = 3200.0; url = rig.cloud.fileUrl("fw/dash-1.7.0.bin"); md5 = file.md5()
                dash = DashFirmwareNrf().apply { dependencies = DashFirmwareDependencies().apply { stm = DashFirmwareStm().apply { build = 40 } } }
            }
        })
        // After refreshDash the test waits for the Dash to carry the offered update before asking
        // to upgrade.
        assertTrue(rig.companion.refreshDash(MAC))
        waitFor { rig.dash.fwUpdate }
        assertTrue(rig.companion.upgradeFirmware(MAC, false))

        assertArrayEquals(image, waitFor { rig.head.installedFirmware })
        waitFor { rig.head.notices.takeIf { "Updated" in it } }
        assertEquals(1, rig.head.resets)
    }

    @Test
    fun rideStateEventsCancelAndRestartSyncsAndButtonPressesReachTheApp() {
        rig.connect()
        val scheduler = GlobalService.instance!!.taskScheduler!!
        // The scheduler's ids for this Dash's ride and workout sync tasks; both must be queued
        // before the ride starts.
        val syncs = listOf(SyncRideFilesDashTask.getId(rig.dash), SyncWorkoutFilesDashTask.getId(rig.dash))
        waitFor { syncs.takeIf { scheduler.id_cache.keys.containsAll(it) } }
        rig.awaitIdle()
        rig.head.startRide()
        waitFor { rig.dash.takeIf { it.rideState == Dash.RideState.IN_RIDE } }
        // Starting a ride empties id_cache of both sync tasks.
        waitFor { syncs.takeIf { it.none { id -> id in scheduler.id_cache } } }

        rig.head.put("/activities/2024_06/r2.fit", "ride two".toByteArray())
        rig.head.put("/activities/.rde", "/activities/2024_06/r2.fit\n".toByteArray())
        // Stopping the ride, with r2.fit now in the .rde list, leads to its upload without
        // requestSync.
        rig.head.stopRide()
        assertEquals("ride two", String(waitFor { rig.cloud.uploadedRides().firstOrNull { it.name == "r2.fit" } }.data))

        // A blocking queue, as presses arrive on another thread; poll gives null until one does,
        // so waitFor keeps waiting.
        val pressed = LinkedBlockingQueue<Pair<BUTTONS, BUTTON_PRESS>>()
        rig.control.dashio.buttonListeners.add(IDashButtonListener { button, press -> pressed.add(button to press) })
        rig.awaitIdle()
        rig.head.pressButton(BUTTONS.select.ordinal, BUTTON_PRESS.longpress.ordinal)
        assertEquals(BUTTONS.select to BUTTON_PRESS.longpress, waitFor { pressed.poll() })
    }

    @Test
    fun incomingCallAndSmsAreShownOnTheHeadUnit() {
        rig.connect()
        // These names are GlobalConfig.SettingsKey mName values; both settings default to false.
        assertTrue(rig.persistence.setGlobalSettingBool("SHOW_INCOMING_CALLS_BOOL", true))
        assertTrue(rig.persistence.setGlobalSettingBool("SHOW_INCOMING_SMS_BOOL", true))
        AppHost.application.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "0412345678"))
        waitFor { rig.head.notices.firstOrNull { it == "Call from 0412345678" } }

        // The SMS arrives as a received-SMS broadcast holding one PDU in the GSM (3gpp) format.
        AppHost.application.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(smsDeliverPdu("0412345678", "Ride at 6?"))).putExtra("format", "3gpp"))
        waitFor { rig.head.notices.firstOrNull { it == "SMS from 0412345678: Ride at 6?" } }
    }

    /** A pending ride workout on the rider's calendar at [ts], with its file in the Dash v1 workout format (.swo). */
    private fun calendarWorkout(ts: Long, file: ByteArray) {
        // Workout 90 carries the file; the calendar entry points at it by workoutId, and
        // activityId 501 is the name the file gets on phone and head unit (501.swo).
        rig.cloud.addWorkout(7, 90, "stages", file)
        rig.cloud.addCalendarWorkout(7, ActivityType.ride, VUserWorkoutResult().apply {
            id = 1; activityId = 501; workoutId = 90; this.ts = ts; tz = TimeZone.getDefault().id; name = "Sweet spot"
            state = UserWorkoutState.pending; workout = WorkoutType.training; modifedTime = ts - 60_000
            scheduled = VUserWorkoutDetailed().apply { durationSecs = 5400; simple = false }
        })
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, national number, 7-bit text) as a phone's radio hands it over. */
    private fun smsDeliverPdu(from: String, text: String): ByteArray {
        val pdu = ByteArrayOutputStream()
        // The sender length byte counts digits, not bytes: 10 for 0412345678.
        pdu.write(byteArrayOf(0x00, 0x04, from.length.toByte(), 0x81.toByte()))
        // Digits go two per byte with each pair swapped, an odd count padded with F: 0412345678
        // becomes 0x40 0x21 0x43 0x65 0x87; 123 would be 123F, giving 0x21 0xF3.
        from.padEnd(from.length + from.length % 2, 'F').chunked(2).forEach { pdu.write(("" + it[1] + it[0]).toInt(16)) }
        // The last byte is the character count, which for 7-bit text is the septet count, not the
        // byte count.
        pdu.write(byteArrayOf(0x00, 0x00, 0x42, 0x40, 0x21, 0x01, 0x00, 0x00, 0x00, text.length.toByte()))
        var bits = 0
        var acc = 0
        for (c in text) {
            // Each character adds its 7 bits above those held and whole bytes leave from the
            // bottom: R (0x52) then i (0x69) make 0x52 | 0x69 << 7 = 0x34D2, so 0xD2 is written
            // and 0x34 stays with 6 bits.
            acc = acc or (c.code shl bits)
            bits += 7
            while (bits >= 8) { pdu.write(acc and 0xff); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) pdu.write(acc)
        return pdu.toByteArray()
    }
}
