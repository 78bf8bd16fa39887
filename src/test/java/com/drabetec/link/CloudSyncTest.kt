/*
 * Checks the cloud work the app starts around a signed-in user: the syncs that run at sign-in,
 * tasks held back until a network appears, and push messages and token updates handled by the
 * Firebase messaging service. Data is seeded into the cloud through LinkRig before rig.login, then
 * the test polls the cloud or the app's files directory with AppHost.waitFor. A broadcast that
 * Bluetooth is on gives a known head unit a device control and a cloud record. GlobalService's
 * task scheduler is inspected directly for pending and rescheduled tasks.
 */
package com.drabetec.link

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import au.com.valderex.enums.ActivityType
import au.com.valderex.enums.UserWorkoutState
import com.drabetec.AppHost
import com.drabetec.link.cloud.tasks.SyncCalendarCoursesCloudTask
import com.drabetec.link.cloud.tasks.SyncCalendarWorkoutsCloudTask
import com.drabetec.link.cloud.tasks.SyncFavoriteCoursesCloudTask
import com.drabetec.link.device.Dash1
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.services.LinkFirebaseMessagingService
import com.drabetec.link.tasks.tasks.cloud.UpdateUserTimezoneTask
import com.google.firebase.messaging.FirebaseMessagingService
import net.valderex.services.activities.VUserWorkoutResult
import net.valderex.services.users.routes.VUserRoute
import net.valderex.services.users.workouts.VUserWorkoutDetailed
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import valderex.com.au.utils.Config
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val rig = LinkRig()
    /**
     * The rig rider's id, used for every cloud seed and query.
     */
    private val userId = rig.rider.id!!

    @After
    fun close() = rig.close()

    /**
     * Returns the file only once it exists as a regular file, so waitFor can poll on it.
     */
    private fun file(path: String) = File(AppHost.filesDir(), path).takeIf { it.isFile }

    /**
     * Mask 1 makes a favourite and 0 a route reached through the calendar, as the target folders
     * checked below show.
     */
    private fun route(id: Long, name: String, mask: Long) = VUserRoute().apply {
        this.id = id; this.name = name; this.mask = mask; distance = 42000.0; ascent = 610; createdTime = 1L; modifiedTime = 2L
    }

    @Test
    fun startSyncsRunOnceSignedInAndAKnownHeadUnitGetsItsCloudRecord() {
        // The cloud serves this text and its URL is stored under dashbot_url, so the start syncs
        // download it to the file dashbot.
        File(rig.cloud.rootDir, "dashbot.txt").writeText("Keep the cadence up")
        Config.SINGLETON.set("dashbot_url", rig.cloud.fileUrl("dashbot.txt"))
        rig.cloud.addRoute(userId, route(7, "Hill loop", 1), "fit", byteArrayOf(7, 7))
        // today's calendar: a structured workout and a ride on a route
        val today = GregorianCalendar().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // The structured workout is a calendar entry with workoutId 41 and a non-simple schedule;
        // its file is added to the cloud separately.
        rig.cloud.addCalendarWorkout(userId, ActivityType.ride, VUserWorkoutResult().apply {
            workoutId = 41; name = "Threshold"; state = UserWorkoutState.pending; ts = today; scheduled = VUserWorkoutDetailed().apply { simple = false }
        })
        rig.cloud.addWorkout(userId, 41, "fitdash", byteArrayOf(4, 1))
        rig.cloud.addCalendarWorkout(userId, ActivityType.ride, VUserWorkoutResult().apply {
            name = "Coast ride"; state = UserWorkoutState.pending; ts = today; route = route(9, "Coast", 0)
        })
        rig.cloud.addRoute(userId, route(9, "Coast", 0), "fit", byteArrayOf(9))

        // All data is seeded before sign-in, which starts the syncs.
        assertTrue(rig.login())
        // The offset of the default zone is uploaded in seconds; a zone two hours ahead gives
        // 7200.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, AppHost.waitFor { rig.cloud.timezone(userId) }.offsetSec)
        assertEquals("Keep the cadence up", AppHost.waitFor { file("dashbot") }.readText())
        // Favourite routes go to courses/favorite, calendar workouts to workouts/calendar and
        // calendar routes to courses/calendar, each named by its cloud id.
        assertArrayEquals(byteArrayOf(7, 7), AppHost.waitFor { file("courses/favorite/7.fit") }.readBytes())
        assertArrayEquals(byteArrayOf(4, 1), AppHost.waitFor { file("workouts/calendar/41.fit") }.readBytes())
        assertArrayEquals(byteArrayOf(9), AppHost.waitFor { file("courses/calendar/9.fit") }.readBytes())

        // a head unit the app knows: when Bluetooth comes on it is monitored and its record kept on the cloud
        val dash = Dash1("Ann's Dash", "00:11:22:33:44:55").apply { serial = "D1-0042"; fwVersion = "2.1" }
        // Saved as known before Bluetooth is reported on.
        DeviceManager.instance.saveKnownDevice(dash)
        // Sends the adapter's state-change broadcast with STATE_ON, as when Bluetooth is turned
        // on.
        AppHost.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // The record is keyed by user, the device's manufacturerId and its serial, and carries the
        // name and the firmware version.
        val record = AppHost.waitFor { rig.cloud.headunit(userId, dash.manufacturerId, "D1-0042") }
        assertEquals("Ann's Dash" to "2.1", record.name to record.swVersion)
    }

    @Test
    fun tasksWithoutTheirNetworkWaitForItWithTheNetworkManager() {
        // No active network, so tasks that need one cannot run at sign-in.
        val connectivity = shadowOf(AppHost.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(null)
        assertTrue(rig.login())
        rig.settle()
        // The check after the network comes up reads this same collection again.
        val pending = GlobalService.instance!!.taskScheduler!!.pending_network
        val timezone = UpdateUserTimezoneTask::class.java.simpleName
        // The timezone task waits here under its class name, and the cloud has no timezone yet.
        assertTrue(pending.any { it.id == timezone })
        assertNull(rig.cloud.timezone(userId))

        // A connected Wi-Fi network is made active; the test makes no further call, so the waiting
        // task must start by itself.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        AppHost.waitFor { rig.cloud.timezone(userId) }
        assertTrue(pending.none { it.id == timezone })
        // run after the wait, the syncs stay scheduled to run again, as with the network up at sign-in
        val periodic = listOf(timezone, SyncFavoriteCoursesCloudTask.id, SyncCalendarWorkoutsCloudTask.id, SyncCalendarCoursesCloudTask.id)
        // After running, the timezone task and the three cloud syncs are found among the
        // rescheduled tasks by id.
        AppHost.waitFor { GlobalService.instance!!.taskScheduler!!.rescheduledTasks.keys.map { it.id }.takeIf { it.containsAll(periodic) } }
    }

    /**
     * Starts the messaging service through Robolectric with an intent of the given action and
     * string extras.
     */
    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(AppHost.application, LinkFirebaseMessagingService::class.java).setAction(action)
        extras.forEach { intent.putExtra(it.first, it.second) }
        Robolectric.buildService(LinkFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun configPushResyncsTheHeadUnitsAndANewTokenReplacesTheOldOne() {
        rig.cloud.addRoute(userId, route(7, "Hill loop", 1), "fit", byteArrayOf(7))
        assertTrue(rig.login())
        // The first sync must be done and the head unit's control must exist before the push, so
        // the later favourite can come only from the push.
        AppHost.waitFor { file("courses/favorite/7.fit") }
        DeviceManager.instance.saveKnownDevice(Dash1("Ann's Dash", "00:11:22:33:44:55"))
        AppHost.application.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        AppHost.waitFor { DeviceManager.instance.getControl("00:11:22:33:44:55") }
        rig.settle()

        // the rider marks another favourite on the web; the cloud tells the app
        rig.cloud.addRoute(userId, route(8, "Ridge", 1), "fit", byteArrayOf(8))
        // A messaging event whose message extra is config must make the app download the new
        // favourite route.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "from" to "YOUR_FCM_SENDER_ID", "message" to "config")
        assertArrayEquals(byteArrayOf(8), AppHost.waitFor { file("courses/favorite/8.fit") }.readBytes())

        // Each new token replaces the previous one, so the cloud holds exactly one token, mapped
        // to the same client tag.
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, "token" to "tok-1")
        AppHost.waitFor { rig.cloud.pushTokens(userId).takeIf { it == mapOf("tok-1" to "stages-android") } }
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, "token" to "tok-2")
        AppHost.waitFor { rig.cloud.pushTokens(userId).takeIf { it == mapOf("tok-2" to "stages-android") } }
        // a token refreshed while the app's service is not running is kept and registered too
        GlobalService.instance!!.onDestroy()
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, "token" to "tok-3")
        AppHost.waitFor { rig.cloud.pushTokens(userId).takeIf { it == mapOf("tok-3" to "stages-android") } }
    }
}
