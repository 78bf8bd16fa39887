/*
 * Checks three rules that the pairing and sync work depends on. A Model.Changes message written
 * into the app's SQLite database through Synchronizer reads back equal. Long messages are split
 * into packets of a set maximum size and joined again. Error answers from the head unit make the
 * BLE control's calls throw. The first two tests drive the database, the message classes and
 * Dash2BleControl directly; the third builds a full Dash2Rig, pairs and settles, so the connected
 * control's bleControl talks to the head unit.
 */
package com.drabetec.dash2

import android.database.sqlite.SQLiteDatabase
import com.drabetec.AppHost
import com.drabetec.dash2.ble.Dash2BleControl
import com.drabetec.dash2.ble.Dash2Service
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.events.EventMessage
import com.drabetec.dash2.ble.messages.LongMessageBuilder
import com.drabetec.dash2.ble.messages.Message
import com.drabetec.dash2.ble.messages.OpenPutFileRequest
import com.drabetec.dash2.database.Database
import com.drabetec.dash2.database.Synchronizer
import com.drabetec.dash2.database.android.Changes
import com.drabetec.dash2.database.android.Sync
import com.drabetec.dash2.protobuf.MetricOuterClass
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.protobuf.Workout
import com.drabetec.stubs.devices.Dash2StandIn
import com.norlenex.able.experimental.messenger.OnCharacteristicChanged
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.sql.DriverManager

/** The rules the jobs rest on: Model.Changes through the app database, long messages, error answers. */
@RunWith(RobolectricTestRunner::class)
class Dash2ProtocolTest {

    @Test
    fun everyKindOfChangeComesBackFromTheAppDatabaseAsItWentIn() {
        // The file sits in the app's files directory, where both the JDBC SQLite driver and
        // Android's SQLiteDatabase can open it.
        val file = File(AppHost.filesDir(), "dash.db")
        // The source id local matches the one set on the Changes below.
        val database = Database("local", DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}"))
        Sync.createTable(database)
        database.setup()
        // The Android handle only sets the version to DATABASE_VERSION_CODE and is closed right
        // away by use, so only the JDBC connection stays open.
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = Dash2DeviceControl.DATABASE_VERSION_CODE }
        // Every created and updated stamp below is this value or a small offset from it, so the
        // round trip can compare them exactly.
        val t = 1_797_000_000_000L
        // One message holding every kind of change the test covers: sinceSeq -1, the user, both
        // thresholds with one zone each, unit, notification, device and map settings, a profile
        // with a page and a field, both kinds of sensor, an activity, a course, a workout marked
        // deleted and a tile set; several enums hold their SENTINEL_UNSET values, so those must
        // survive too.
        val sent = Model.Changes.newBuilder().setSinceSeq(-1).setSourceId("local")
                .setUser(Model.User.newBuilder().setId("0").setName("Rider").setDob(315_532_800_000L).setGender(Model.Gender.UNSPECIFIED).setWeight(70.5f).setCreatedAt(t).setUpdatedAt(t + 1))
                .setUserThresholdHeartRateSetting(Model.UserThresholdHeartRateSetting.newBuilder().setId("0").setSport(Model.Sport.SPORT_RIDE).setFthr(171).setMaxHeartRate(192)
                        .setHeartRateMethod(Model.HeartRateMethod.FTHR_LINK_ZONES).setCreatedAt(t).setUpdatedAt(t)
                        .addHeartRateZones(Model.HeartRateZone.newBuilder().setUserThresholdId("0").setName("Z2").setNumber(2).setLowerLimit(120).setUpperLimit(140).setColor(0x00ff00).setMethod(Model.HeartRateMethod.FTHR_LINK_ZONES)))
                .setUserThresholdPowerSetting(Model.UserThresholdPowerSetting.newBuilder().setId("0").setSport(Model.Sport.SPORT_RIDE).setFtp(262)
                        .setPowerMethod(Model.PowerMethod.FTP_AUTO_ZONES).setCreatedAt(t).setUpdatedAt(t)
                        .addPowerZones(Model.PowerZone.newBuilder().setUserThresholdId("0").setName("Z4").setNumber(4).setLowerLimit(240).setUpperLimit(275).setColor(0xff0000).setMethod(Model.PowerMethod.FTP_AUTO_ZONES)))
                .setUnitSetting(Model.UnitSetting.newBuilder().setId("0").setUnitsDistance(Model.UnitsSetting.UNITS_IMPERIAL).setUnitsElevation(Model.UnitsSetting.UNITS_METRIC)
                        .setUnitsWeight(Model.UnitsSetting.UNITS_IMPERIAL).setUnitsTemperature(Model.UnitsSetting.UNITS_SENTINEL_UNSET).setCreatedAt(t).setUpdatedAt(t))
                .setNotificationSetting(Model.NotificationSettings.newBuilder().setId("0").setLapNotifications(Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET)
                        .setRadarNotifications(Model.NotificationSetting.NOTIFICATION_SETTING_SENTINEL_UNSET).setEatReminderTime(45).setDrinkReminderTime(20).setCreatedAt(t).setUpdatedAt(t))
                .setDeviceSetting(Model.DeviceSetting.newBuilder().setId("0").setProfileId("road").setStepAdvance(Workout.WorkoutStepAdvance.WORKOUT_STEP_ADVANCE_OFF)
                        .setSleep(Model.SleepSetting.SLEEP_SENTINEL_UNSET).setSetupAt(t - 5).setSmartOnboardingComplete(true).setCreatedAt(t).setUpdatedAt(t))
                .setMapSetting(Model.MapSetting.newBuilder().setId("0").setMapColor(Model.MapColor.MAP_COLOR_SENTINEL_UNSET).setUpdateRate(Model.MapUpdateRate.MAP_UPDATE_SENTINEL_UNSET).setCreatedAt(t).setUpdatedAt(t))
                .addProfiles(Model.Profile.newBuilder().setId("road").setName("Road").setActive(true).setSmart(true).setBacklight(Model.Backlight.BL_SENTINEL_UNSET)
                        .setAutolapTrigger(5000).setCreatedAt(t).setUpdatedAt(t).addAntSensors("ant-1").addBleSensors("ble-1")
                        .addPages(Model.Page.newBuilder().setId(7).setActive(true).setIndex(0)
                                .addFields(Model.Field.newBuilder().setIndex(0).setHeight(2).setWidth(1).setMetric(MetricOuterClass.Metric.kMetricCadence)
                                        .setSpan(MetricOuterClass.Span.kSpan3Seconds).setOperation(MetricOuterClass.Operation.kOperationAverage))))
                .addAntSensors(Model.AntSensor.newBuilder().setId("ant-1").setName("PM1").setActive(true).setSerialNumber(4711).setManufacturerId(69)
                        .setBatteryVoltage(2.9f).setWheelSizeCustom(2105).setLastCal(812).setLastCalAt(t - 9).setCreatedAt(t).setUpdatedAt(t))
                .addBleSensors(Model.BleSensor.newBuilder().setId("ble-1").setName("HRM").setSerialNumber("A1B2").setManufacturerString("Acme")
                        .setBatteryPercent(80f).setCreatedAt(t).setUpdatedAt(t))
                .addActivities(Model.Activity.newBuilder().setId("act-1").setFilename("activities/a.fit").setCrc32(0xfedcba98.toInt()).setCollected(true).setCreatedAt(t).setUpdatedAt(t))
                .addCourses(Model.Course.newBuilder().setId("drabetec-501").setFilename(".dash/courses/favorites/drabetec-501.fit").setCrc32(77).setName("Hills")
                        .setType(Model.CourseType.COURSE_TYPE_FAVORITE).setDistance(42000).setAscent(800).setTimezone("Europe/Zurich").setScheduledAt(t + 9).setCreatedAt(t).setUpdatedAt(t))
                .addWorkouts(Model.Workout.newBuilder().setId("drabetec-601").setFilename(".dash/workouts/calendar/drabetec-601.fit").setCrc32(88).setName("Intervals")
                        .setType(Model.WorkoutType.WORKOUT_TYPE_CALENDAR).setTimezone("UTC").setScheduledAt(t + 99).setCreatedAt(t).setUpdatedAt(t).setDeleted(true))
                .addTileSets(Model.TileSet.newBuilder().setId("alps").setFilename("maps/alps.map").setCrc32(99).setName("Alps").setVersion("3.1").setVersionCode(31).setCreatedAt(t).setUpdatedAt(t))
                .build()

        // fromProtobuf converts the message into the database's change form, and putChanges stores
        // it.
        Synchronizer.putChanges(database, Changes.fromProtobuf(sent), false)
        // Reads everything after sequence -1 for ModelType.ALL, with true as the last argument.
        val back = Synchronizer.getChangesProtobuf(database, -1, Model.ModelType.ALL, true)

        // The only field added on the way back is lastSeq, set to the database's last sequence;
        // every other field must match, the deleted workout included.
        assertEquals(sent.toBuilder().setLastSeq(database.lastSeq).build(), back)
        // Filtering by COURSE_FAVORITE returns only the favourite course.
        assertEquals(listOf("Hills"), Synchronizer.getChangesProtobuf(database, -1, Model.ModelType.COURSE_FAVORITE, true).coursesList.map { it.name })
        // The only workout is marked deleted; the ALL query with true returned it, but this query
        // with false returns none.
        assertEquals(0, Synchronizer.getChangesProtobuf(database, -1, Model.ModelType.WORKOUT_CALENDAR, false).workoutsCount)
    }

    @Test
    fun longMessagesAreCutToThePacketSizeAndJoinedAgain() {
        // A 20-byte packet limit forces this request, with its long path, into more than two
        // packets.
        val request = OpenPutFileRequest(4, 2048, "update/dash-2.5.uhupkg/12.chnk").apply { maxPacketSize = 20 }
        // The request is iterable over its packets, and each one becomes raw bytes through
        // toValidPacket.
        val packets = request.map { it.toValidPacket() }
        assertTrue(packets.size > 2)
        val builder = LongMessageBuilder()
        // Each packet is parsed back with Message.fromPacket and added in order; the joined
        // payload must equal the request's unsplit packet.
        packets.forEach { builder.addMessage(Message.fromPacket(it)) }
        assertArrayEquals(request.toPacket(), builder.payload)

        // an event the app sends, cut as the app cuts it and read back as the app reads events
        val setup = Model.InitialSetupSetting.newBuilder().setWeight(70.5f).setFtp(250).setFthr(170).setMaxHeartRate(190).setPowerUser(true).build()
        // An 8-byte limit splits even this small event into fragments; the check below drops the
        // second one, so at least two must exist for it to throw.
        val event = EventMessage(setup).apply { maxPacketSize = 8 }
        // The control is bound to a remote device from the Robolectric Bluetooth adapter and is
        // never connected; only its readEvent is used.
        val control = Dash2BleControl(AppHost.application.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter.getRemoteDevice("C4:64:E3:00:12:34"))
        // A bare characteristic with no properties or permissions, used only to tag each fragment
        // with the pub-sub UUID.
        val pubSub = android.bluetooth.BluetoothGattCharacteristic(Dash2Service.PUB_SUB_CHARACTERISTIC_UUID, 0, 0)
        // The channel can hold every fragment, so all sends complete before readEvent starts
        // reading; the decoded event is returned.
        fun read(packets: List<ByteArray>) = runBlocking {
            val channel = Channel<OnCharacteristicChanged>(packets.size)
            packets.forEach { channel.send(OnCharacteristicChanged(pubSub, it)) }
            control.readEvent(channel).event
        }
        val fragments = event.map { it.toPacket() }
        // All fragments in order decode to an event equal to the built setup.
        assertEquals(setup, read(fragments))
        // Without the second fragment, readEvent must throw IOException rather than return an
        // event.
        assertThrows(IOException::class.java) { read(fragments.filterIndexed { i, _ -> i != 1 }) }
    }

    @Test
    fun longAnswersOfTheHeadUnitAreJoinedAndItsErrorAnswersFailTheCall() {
        // The class has no shared rig, so this test builds its own and closes it in finally.
        val rig = Dash2Rig()
        try {
            // The control exists only after pairing, and settle waits for the connection's syncs
            // and an idle task scheduler before the direct calls below.
            rig.start().pair().settle()
            val ble = rig.control.bleControl
            // A 20-byte packet size makes the head unit's answers arrive in many packets, which
            // the control must join.
            rig.dash.packetSize = 20
            // The bytes run 0, 3, 6 and so on, wrapping past 255, so a packet that is misplaced or
            // lost changes the result.
            val ride = ByteArray(450) { (it * 3).toByte() }
            rig.dash.files["activities/a-long-name-for-a-ride.fit"] = ride
            val copy = File(AppHost.filesDir(), "ride.fit")
            // Copy, fetch into the local file, then delete the copy, in this order.
            runBlocking {
                ble.copyFile("activities/a-long-name-for-a-ride.fit", "activities/another-long-name.fit")
                ble.getFile("activities/another-long-name.fit", copy, null)
                ble.deleteFile("activities/another-long-name.fit")
            }
            // The fetched copy must match the original byte for byte.
            assertArrayEquals(ride, copy.readBytes())
            // Only the original is left under activities, so the copy was made and then deleted.
            assertEquals(setOf("activities/a-long-name-for-a-ride.fit"), rig.dash.files.keys.filter { it.startsWith("activities/") }.toSet())

            // A large packet size again for the error cases.
            rig.dash.packetSize = 514
            // Each call on a missing file must fail; getFile is checked for ApiException, the
            // others for IOException.
            assertThrows(IOException::class.java) { runBlocking { ble.deleteFile("activities/gone.fit") } }
            assertThrows(IOException::class.java) { runBlocking { ble.copyFile("activities/gone.fit", "x.fit") } }
            assertThrows(IOException::class.java) { runBlocking { ble.getFileSize("activities/gone.fit") } }
            assertThrows(ApiException::class.java) { runBlocking { ble.getFile("activities/gone.fit", copy, null) } }
            assertThrows(IOException::class.java) { runBlocking { ble.getConcatFileInfo("update/none.uhupkg") } }
            // 100 bytes of value 1 form the chunk to upload.
            val chunk = File(AppHost.filesDir(), "chunk").apply { writeBytes(ByteArray(100) { 1 }) }
            val error = assertThrows(IOException::class.java) {
                runBlocking {
                    // Uploads the whole chunk, offset 0 and length 100, as chunk 0 of the package.
                    ble.putFileChunk(chunk, "update/x.uhupkg/0.chnk", 0, 100, false, null)
                    // The CRC handed to concatFile is computed over 100 zero bytes, not over the
                    // bytes uploaded, so the head unit must refuse the join.
                    ble.concatFile("update/x.uhupkg", Dash2StandIn.crc(ByteArray(100)), 100)
                }
            }
            // The message must name ERROR_INVALID_CRC; passing it as the assertion text shows it
            // if the check fails.
            assertTrue(error.message, error.message!!.contains("ERROR_INVALID_CRC"))
        } finally {
            rig.close()
        }
    }
}
