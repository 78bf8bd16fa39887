/*
 * Checks each requestSync task type and requestSyncAll against a head unit that Dash2Rig has
 * paired and settled in setUp. Each test seeds data on the head unit, in the cloud or in the
 * phone's files, and calls the bridge handler's request method, which must return true. It then
 * polls with AppHost.waitFor until the data appears where that sync puts it. The rig is rebuilt
 * for each test and closed after it, so seeded rides, routes and files never carry over.
 */
package com.drabetec.dash2

import au.com.valderex.enums.ActivityType
import au.com.valderex.enums.UserWorkoutState
import au.com.valderex.enums.WorkoutType
import com.drabetec.AppHost
import com.drabetec.dash2.protobuf.Model
import net.valderex.services.activities.VUserWorkoutResult
import net.valderex.services.users.routes.VUserRoute
import net.valderex.services.users.workouts.VUserWorkoutDetailed
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 4: requestSync per task type and requestSyncAll, between head unit, app database and cloud. */
@RunWith(RobolectricTestRunner::class)
class Dash2SyncTest {
    private val rig = Dash2Rig()
    /**
     * One timestamp per test, used as the created and updated time of seeded records; calendar
     * entries are scheduled an hour after it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Each test needs a connected head unit with the connection's own syncs finished, so the
        // sync it requests starts from an idle scheduler.
        rig.start().pair().settle()
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun ridesGoFromTheHeadUnitToTheCloudAndAreMarkedCollected() {
        val ride = ByteArray(1500) { (it * 7).toByte() }
        // Puts a 1500-byte ride file under activities on the head unit.
        rig.dash.recordRide("activities/2026-12-13-08-00-00.fit", ride)

        assertTrue(rig.companion.requestSync(rig.mac, "rides"))
        // The uploaded name is the file name without the activities folder.
        val uploaded = AppHost.waitFor { rig.cloud.uploadedRides().firstOrNull() }
        assertEquals("2026-12-13-08-00-00.fit", uploaded.name)
        assertArrayEquals(ride, uploaded.data)
        // Waits until the head unit's single activity record has collected set.
        AppHost.waitFor { rig.dash.store.list<Model.Activity>("activities").singleOrNull()?.takeIf { it.collected } }
    }

    @Test
    fun rideListsShowARideTakenOffTheHeadUnitAsOnThePhoneWhileTheCloudIsAway() {
        rig.dash.recordRide("activities/2026-12-13-09-00-00.fit", ByteArray(300) { 1 })
        // With the cloud stopped, the upload cannot succeed while the head unit stays connected.
        rig.cloud.stop()

        assertTrue(rig.companion.requestSync(rig.mac, "rides"))
        // The page update lists the ride under ridesOnPhone, as escaped JSON inside the script, so
        // the ride reached the phone even though the upload failed.
        AppHost.waitFor { rig.scripts("onDashUpdated(").firstOrNull { it.contains("ridesOnPhone\\\":[\\\"2026-12-13-09-00-00.fit\\\"]") } }
        // No ride is left listed as on the head unit.
        assertEquals(listOf<String>(), rig.control.device.ridesOnDashT)
    }

    @Test
    fun configGoesBetweenCloudAppDatabaseAndHeadUnit() {
        // Head unit side: a device setting and one profile named Road.
        rig.dash.store.put(Model.Changes.newBuilder()
                .setDeviceSetting(Model.DeviceSetting.newBuilder().setId("0").setProfileId("road").setUpdatedAt(now))
                .addProfiles(Model.Profile.newBuilder().setId("road").setName("Road").setActive(true).setUpdatedAt(now)).build(), false)
        // Cloud side: only a notification setting with a drink reminder of 20, stored as the
        // config file for this user and this head unit's serial.
        val fromCloud = Model.Changes.newBuilder()
                .setNotificationSetting(Model.NotificationSettings.newBuilder().setId("0").setDrinkReminderTime(20).setUpdatedAt(now)).build()
        rig.cloud.putHeadunitFile(rig.user.id, 0x45, rig.dash.serial, "stages_config.bin", fromCloud.toByteArray())

        assertTrue(rig.companion.requestSync(rig.mac, "config"))
        // The notification setting from the cloud must arrive on the head unit unchanged.
        val onDash = AppHost.waitFor { rig.dash.store.list<Model.NotificationSettings>("notification_setting").singleOrNull() }
        assertEquals(fromCloud.notificationSetting, onDash)
        // The cloud's config file is parsed as Model.Changes and polled until it holds one
        // profile, which shows that the head unit's data went up.
        val inCloud = AppHost.waitFor {
            rig.cloud.headunitFiles(rig.user.id, 0x45, rig.dash.serial)["stages_config.bin"]
                    ?.let { Model.Changes.parseFrom(it.data) }?.takeIf { it.profilesCount == 1 }
        }
        assertEquals("Road", inCloud.getProfiles(0).name)
        assertEquals("road", inCloud.deviceSetting.profileId)
        // The app's cached changes hold both sides: the reminder from the cloud and the profile
        // from the head unit.
        val inApp = rig.control.getCacheChanges()
        assertEquals(20, inApp.notificationSetting.drinkReminderTime)
        assertEquals("Road", inApp.getProfiles(0).name)
    }

    @Test
    fun favouriteAndCalendarCoursesGoFromTheCloudToTheHeadUnit() {
        // A mask of 1 gives a favourite and 0 a route reached through the calendar, as the course
        // types asserted below show.
        val favourite = VUserRoute().apply { id = 501; name = "Hills"; mask = 1; createdTime = now; modifiedTime = now; distance = 42000.0; ascent = 800 }
        val planned = VUserRoute().apply { id = 502; name = "Coast"; mask = 0; createdTime = now; modifiedTime = now; distance = 60000.0; ascent = 100 }
        rig.cloud.addRoute(rig.user.id, favourite, "fit", ByteArray(700) { 5 })
        rig.cloud.addRoute(rig.user.id, planned, "fit", ByteArray(900) { 6 })
        // The calendar entry an hour ahead links the planned route.
        rig.cloud.addCalendarWorkout(rig.user.id, ActivityType.ride, VUserWorkoutResult().apply {
            id = 9; name = "Coast ride"; ts = now + 3_600_000; state = UserWorkoutState.pending; workout = WorkoutType.training; route = planned
        })

        assertTrue(rig.companion.requestSync(rig.mac, "routes"))
        // Waits for two course records; each file path is built from the route id under favorites
        // or calendar.
        AppHost.waitFor { rig.dash.store.list<Model.Course>("courses").takeIf { it.size == 2 } }
        assertArrayEquals(ByteArray(700) { 5 }, rig.dash.files[".dash/courses/favorites/drabetec-501.fit"])
        assertArrayEquals(ByteArray(900) { 6 }, rig.dash.files[".dash/courses/calendar/drabetec-502.fit"])
        val types = rig.dash.store.list<Model.Course>("courses").associate { it.name to it.type }
        assertEquals(mapOf("Hills" to Model.CourseType.COURSE_TYPE_FAVORITE, "Coast" to Model.CourseType.COURSE_TYPE_CALENDAR), types)
    }

    @Test
    fun calendarWorkoutsGoFromTheCloudToTheHeadUnit() {
        // Workout 601 is served as a fitdash file; the calendar entry points at it through
        // workoutId and a non-simple scheduled detail.
        rig.cloud.addWorkout(rig.user.id, 601, "fitdash", ByteArray(400) { 9 })
        rig.cloud.addCalendarWorkout(rig.user.id, ActivityType.ride, VUserWorkoutResult().apply {
            id = 10; name = "Intervals"; ts = now + 3_600_000; state = UserWorkoutState.pending; workout = WorkoutType.training
            workoutId = 601; scheduled = VUserWorkoutDetailed().apply { simple = false }
        })

        assertTrue(rig.companion.requestSync(rig.mac, "workouts"))
        val workout = AppHost.waitFor { rig.dash.store.list<Model.Workout>("workouts").singleOrNull() }
        assertEquals(Model.WorkoutType.WORKOUT_TYPE_CALENDAR, workout.type)
        assertEquals("Intervals", workout.name)
        // The file is looked up by the record's own filename, so whatever path the sync chose must
        // hold the 400 bytes.
        assertArrayEquals(ByteArray(400) { 9 }, rig.dash.files[workout.filename])
    }

    @Test
    fun sharedFilesAndRidesGoOnSyncAll() {
        // A file placed in the per-device folder named after the head unit's address is what the
        // shared sync sends; the parent folders are created first.
        val shared = File(AppHost.application.filesDir, "shared/${rig.mac}/loop.gpx").apply { parentFile!!.mkdirs(); writeText("<gpx/>") }
        rig.dash.recordRide("activities/2026-12-13-10-00-00.fit", ByteArray(64) { 2 })

        assertTrue(rig.companion.requestSyncAll(rig.mac))
        // The shared file lands under add_files on the head unit.
        AppHost.waitFor { rig.dash.files["add_files/loop.gpx"] }
        AppHost.waitFor { rig.cloud.uploadedRides().firstOrNull() }
        // The phone's copy is deleted once it has been sent.
        assertFalse(shared.exists())
        // A shared sync with nothing left to send still returns true.
        assertTrue(rig.companion.requestSync(rig.mac, "shared"))
    }
}
