package com.drabetec.dash1

import com.drabetec.AppHost
import com.drabetec.dash1.Dash1Rig.Companion.MAC
import com.drabetec.dash1.Dash1Rig.Companion.waitFor
import com.drabetec.link.device.DeviceManager
import com.drabetec.stubs.devices.Dash1StandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valderex.com.au.proto.Stages
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

/** The rules the Dash v1 jobs rest on: the v1 framing of files, names and notices, and the PIN pairing branches. */
@RunWith(RobolectricTestRunner::class)
class Dash1RulesTest {
    lateinit var rig: Dash1Rig

    @Before fun rig() { rig = Dash1Rig() }

    /**
     * stop checks whether the page was ever set, so a test that fails before start still stops the
     * cloud and the app.
     */
    @After fun stop() = rig.stop()

    @Test
    fun filesAndLongNamesTravelInTwentyByteFramesAndNoticesAreCut() {
        // /maps must exist before the uploads, the listing and the mkdir below.
        rig.head.put("/maps/readme.txt", "maps".toByteArray())
        // awaitIdle lets the connect sequence's own tasks and commands drain before this test
        // sends its own dashio calls.
        rig.connect().awaitIdle()
        val io = rig.control.dashio
        // 30 + 4 = 34 characters, more than one 20-byte frame can hold.
        val name = "w".repeat(30) + ".swo"
        // 41 bytes is two full 20-byte frames plus one byte, and each byte differs from its
        // neighbours, so a frame out of place changes the result.
        val data = ByteArray(41) { (it * 3).toByte() }
        assertTrue(io.upload("/maps/$name", File(AppHost.filesDir(), "src").apply { writeBytes(data) }, null))
        assertArrayEquals(data, rig.head.read("/maps/$name"))
        assertArrayEquals(data, ByteArrayOutputStream().also { assertTrue(io.download("/maps/$name", it, null)) }.toByteArray())
        // single fails unless exactly one .swo entry is listed; readme.txt does not match the
        // filter.
        val listed = io.listDir("/maps", null).single { it.filename.endsWith(".swo") }
        assertEquals(name to 41L, listed.filename to listed.length)
        // The listing carries the upload time, within 5 seconds of now.
        assertTrue(abs(listed.lastModified - System.currentTimeMillis()) < 5000)

        // A zero-length upload sends no data bytes at all and must still create the file.
        assertTrue(io.upload("/empty.bin", File(AppHost.filesDir(), "empty").apply { writeBytes(ByteArray(0)) }, null))
        assertArrayEquals(ByteArray(0), rig.head.read("/empty.bin"))
        // 40 bytes fills exactly two frames and leaves nothing over.
        rig.head.put("/f40.bin", ByteArray(40) { it.toByte() })
        assertArrayEquals(ByteArray(40) { it.toByte() }, ByteArrayOutputStream().also { assertTrue(io.download("/f40.bin", it, null)) }.toByteArray())

        // A download of a missing file, a cd into a missing directory and a second delete each
        // return false.
        assertFalse(io.download("/nope.bin", ByteArrayOutputStream(), null))
        assertFalse(io.cd("/nowhere"))
        assertTrue(io.delete("/empty.bin"))
        assertFalse(io.delete("/empty.bin"))
        // a '%' in a name is plain text; a long path with a missing step fails
        assertTrue(io.upload("/maps/90%_effort.swo", File(AppHost.filesDir(), "pct").apply { writeBytes(data) }, null))
        assertArrayEquals(data, ByteArrayOutputStream().also { assertTrue(io.download("/maps/90%_effort.swo", it, null)) }.toByteArray())
        assertTrue(io.delete("/maps/90%_effort.swo"))
        // The path is 9 + 60 characters, so it spans several frames, and its first step does not
        // exist.
        assertFalse(io.cd("/nowhere/" + "d".repeat(60)))
        assertTrue(io.mkdir("/maps/" + "m".repeat(30)))
        assertTrue(rig.head.exists("/maps/" + "m".repeat(30)))

        // A 120-character notice arrives cut to its first 90 characters plus " ...", 94 characters
        // in all.
        assertTrue(io.showToast("x".repeat(120), 0, 0))
        assertEquals("x".repeat(90) + " ...", rig.head.notices.last())
    }

    @Test
    fun pairingCancelledIsNotKeptAnotherRidersUnitIsForgottenAndOldFirmwareKeepsTheRiderInItsSettings() {
        // This unit's /pairing.bin already holds uuid 99, so the app finds it paired to someone
        // else.
        val others = Dash1StandIn("D1:A1:00:00:00:02").apply {
            install()
            put("/pairing.bin", Stages.pb_pairing.newBuilder().setUuid(99).build().toByteArray())
        }
        // This unit runs older firmware and holds a copy of the rig head's stages_config, which
        // has no uuid set.
        val old = Dash1StandIn("D1:A1:00:00:00:03").apply {
            install()
            firmware = "1.2.0+2650"
            put("/stages_config.bin", rig.head.read("/stages_config.bin")!!)
        }
        rig.start()

        rig.scanAndPair()
        // Cancelling at the PIN step must drop the control and the device, and must write no
        // /pairing.bin.
        assertTrue(rig.companion.pairingCode(MAC, "cancel", ""))
        waitFor { (DeviceManager.instance.getControl(MAC) == null).takeIf { it } }
        assertNull(DeviceManager.instance.getByMac(MAC))
        assertNull(rig.head.read("/pairing.bin"))

        // scanAndSelect is used because no PIN is ever shown; the app reads /pairing.bin and then
        // drops the unit without sending notices or changing the file.
        rig.scanAndSelect(others)
        waitFor { others.received.firstOrNull { it == Dash1StandIn.OP_READ to "/pairing.bin" } }
        waitFor { (DeviceManager.instance.getControl(others.address) == null).takeIf { it } }
        assertEquals(listOf<String>(), others.notices)
        assertNull(DeviceManager.instance.getByMac(others.address))
        assertEquals(99L, Stages.pb_pairing.parseFrom(others.read("/pairing.bin")).uuid)

        // On the older firmware the rider's id 7 is written into stages_config as its uuid, and
        // /pairing.bin is not written. The wait skips 0, the proto default.
        rig.enterPin(rig.scanAndPair(old), old)
        assertEquals(7L, waitFor { Stages.pb_stages_cfg.parseFrom(old.read("/stages_config.bin")).uuid.takeIf { it != 0L } })
        assertNull(old.read("/pairing.bin"))
    }
}
