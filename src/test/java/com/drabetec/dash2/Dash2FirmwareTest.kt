package com.drabetec.dash2

import com.drabetec.AppHost
import com.drabetec.link.services.GlobalService
import net.valderex.services.users.headunit.VUserHeadunit
import net.valderex.services.users.headunit.VUserHeadunitFirmware
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 5: putFirmware (download, md5 check, chunks, concat), upgradeFirmware, cancelPutFirmware. */
@RunWith(RobolectricTestRunner::class)
class Dash2FirmwareTest {
    private val rig = Dash2Rig()
    /**
     * 2500 bytes of values 0 to 250, repeating; the same bytes must come out of the zip, the
     * joined chunks and the installed file.
     */
    private val image = ByteArray(2500) { (it % 251).toByte() }

    @Before
    fun setUp() {
        rig.start().pair().settle()
    }

    @After
    fun tearDown() = rig.close()

    /** The cloud offers the image zipped; the page refreshes the head unit's record to learn of it. */
    private fun offerFirmware(md5: String? = null) {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("dash-2.5.uhupkg")); it.write(image) }
        }.toByteArray()
        File(rig.cloud.rootDir, "firmware/dash-2.5.zip").apply { parentFile!!.mkdirs(); writeBytes(zip) }
        // The default is the lowercase hex MD5 of the zip bytes, two digits per byte; a caller's
        // value replaces it.
        val offered = md5 ?: MessageDigest.getInstance("MD5").digest(zip).joinToString("") { "%02x".format(it) }
        rig.cloud.putHeadunit(rig.user.id, VUserHeadunit().apply {
            manufacturerId = 0x45; serial = rig.dash.serial; name = rig.dash.name
            fwUpdate = VUserHeadunitFirmware().apply {
                url = rig.cloud.fileUrl("firmware/dash-2.5.zip"); filename = "dash-2.5.uhupkg"; version = "2.5"; build = 1000007000.0; this.md5 = offered
            }
        })
        assertTrue(rig.companion.refreshDash(rig.mac))
        // putFirmware works from the app's copy of the offer, so the test waits until that copy
        // carries this md5.
        AppHost.waitFor { rig.control.device.fwUpdate?.takeIf { it.md5 == offered } }
    }

    @Test
    fun firmwareIsPutInChunksJoinedOnTheHeadUnitAndInstalled() {
        offerFirmware()

        assertTrue(rig.companion.putFirmware(rig.mac, true, false))
        assertArrayEquals(image, AppHost.waitFor { rig.dash.files["update/dash-2.5.uhupkg"] })
        // No .chnk file is left once the chunks are joined.
        assertTrue(rig.dash.files.keys.none { it.endsWith(".chnk") })
        AppHost.waitFor { rig.control.device.fwUpdate!!.progress?.takeIf { it == 100f } }

        assertTrue(rig.companion.upgradeFirmware(rig.mac, false))
        AppHost.waitFor { rig.dash.processed.firstOrNull { it == "dash-2.5.uhupkg" } }
        assertArrayEquals(image, rig.dash.files["dash-2.5.uhupkg"])
        // Once the image is installed, the offer's filename is cleared to empty.
        AppHost.waitFor { rig.control.device.fwUpdate!!.filename?.takeIf { it.isEmpty() } }
    }

    @Test
    fun anImageWithTheWrongMd5IsNotPutAndCancelDropsTheRetry() {
        // A 32-character digest that differs from the one the zip produces.
        offerFirmware(md5 = "0".repeat(32))

        assertTrue(rig.companion.putFirmware(rig.mac, true, false))
        AppHost.waitFor { rig.scripts("onDashTaskUpdate(").firstOrNull { it.contains("\\\"type\\\":\\\"firmware\\\",\\\"state\\\":\\\"error\\\"") } }
        // Nothing is written under update/ when the check fails.
        assertTrue(rig.dash.files.keys.none { it.startsWith("update/") })
        val scheduler = GlobalService.instance!!.taskScheduler!!
        // The failed put is kept for a retry under the id PutFirmwareTask#mac.
        assertTrue(scheduler.rescheduledTasks.keys.any { it.id == "PutFirmwareTask#${rig.mac}" })

        // cancelPutFirmware takes that id out of the rescheduled tasks.
        assertTrue(rig.companion.cancelPutFirmware(rig.mac))
        assertTrue(scheduler.rescheduledTasks.keys.none { it.id == "PutFirmwareTask#${rig.mac}" })
    }
}
