package com.drabetec.dash2

import android.util.Base64
import com.drabetec.AppHost
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.ui.hybrid.platform.DeviceFileCachePlatformHandler
import net.valderex.services.users.headunit.VUserHeadunitFirmware
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valderex.com.au.utils.GsonManager

/** Job 6: the cloud head unit record, tile sets, the device-setting cache and the Dash2 config in NativeDashFileCache. */
@RunWith(RobolectricTestRunner::class)
class Dash2DeviceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own rig.
     */
    private val rig = Dash2Rig()
    /**
     * The seeded items carry this time as updatedAt; the edited profile later uses now + 1000, so
     * the edit is the newer of the two.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // The store is filled after start but before pair, so the sync on connection is what
        // brings these items to the app.
        rig.start()
        // the head unit's own settings and maps, which the sync on connection brings to the app
        rig.dash.store.put(Model.Changes.newBuilder()
                .addProfiles(Model.Profile.newBuilder().setId("road").setName("Road").setUpdatedAt(now))
                .addTileSets(Model.TileSet.newBuilder().setId("alps").setName("Alps").setFilename("maps/alps.map").setVersion("3").setUpdatedAt(now))
                .addTileSets(Model.TileSet.newBuilder().setId("jura").setName("Jura").setFilename("maps/jura.map").setVersion("3").setUpdatedAt(now))
                .build(), false)
        rig.pair()
        // The tests read profiles and tile sets that arrive with this settings sync, so they must
        // wait until it ends.
        AppHost.waitFor { rig.dash.syncStatus.firstOrNull { it.syncType == SyncStatusMessage.SyncType.SETTINGS && it.syncAction == SyncStatusMessage.SyncAction.END } }
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun updateDashChangesTheCloudRecordAndRefreshDashReadsItBack() {
        assertTrue(rig.companion.updateDash(rig.mac, "{\"name\":\"Blue Dash\",\"workoutDays\":3}"))
        // The cloud is written to in the background, so the test polls until the record carries
        // the new name.
        val record = AppHost.waitFor { rig.cloud.headunit(rig.user.id, 0x45, rig.dash.serial)?.takeIf { it.name == "Blue Dash" } }
        assertEquals(3, record.workoutDays)
        assertEquals(rig.dash.serial, record.serial)

        // The firmware offer is set only in the cloud. refreshDash has to fetch it and pass it to
        // the page inside an escaped JSON string in the script.
        record.fwUpdate = VUserHeadunitFirmware().apply { version = "2.6"; build = 1000008000.0 }
        rig.cloud.putHeadunit(rig.user.id, record)
        assertTrue(rig.companion.refreshDash(rig.mac))
        AppHost.waitFor { rig.scripts("onDashUpdated(").firstOrNull { it.contains("\\\"version\\\":\\\"2.6\\\"") } }
    }

    @Test
    fun tileSetsAreListedAndADeletedOneGoesOffTheHeadUnit() {
        // The first argument becomes the id in onNativeComplete, so 'tiles' and 'tiles2' keep the
        // two answers apart in the script log.
        rig.companion.invokeMethod("tiles", "getTileSets", arrayOf(rig.mac))
        val listed = AppHost.waitFor { rig.scripts("onNativeComplete('tiles'").firstOrNull() }
        assertTrue(listed, listed.contains("Alps") && listed.contains("Jura"))

        rig.companion.invokeMethod("delete", "deleteTileSet", arrayOf(rig.mac, "alps"))
        AppHost.waitFor { rig.scripts("onNativeComplete('delete',null, null)").firstOrNull() }
        rig.companion.invokeMethod("tiles2", "getTileSets", arrayOf(rig.mac))
        val left = AppHost.waitFor { rig.scripts("onNativeComplete('tiles2'").firstOrNull() }
        assertTrue(left, !left.contains("Alps") && left.contains("Jura"))

        // After the delete, the head unit's store only learns of it through a config sync, where
        // alps stays listed with its deleted flag set.
        assertTrue(rig.companion.requestSync(rig.mac, "config"))
        AppHost.waitFor { rig.dash.store.list<Model.TileSet>("tile_sets").firstOrNull { it.id == "alps" && it.deleted } }
    }

    @Test
    fun deviceSettingCacheKeepsWhatThePageSets() {
        assertTrue(rig.companion.setDeviceSettingInteger(rig.mac, "brightness", 4))
        assertTrue(rig.companion.setDeviceSettingBool(rig.mac, "autoLap", true))
        assertTrue(rig.companion.setDeviceSettingString(rig.mac, "layout", "climb"))
        assertEquals(4, rig.companion.getDeviceSettingInteger(rig.mac, "brightness"))
        assertEquals(true, rig.companion.getDeviceSettingBool(rig.mac, "autoLap"))
        assertEquals("climb", rig.companion.getDeviceSettingString(rig.mac, "layout"))
        // An unknown mac returns 0 for an integer setting.
        assertEquals(0, rig.companion.getDeviceSettingInteger("00:00:00:00:00:00", "brightness"))
    }

    @Test
    fun theDash2ConfigIsReadAndSavedThroughTheFileCacheAndReachesTheHeadUnit() {
        val cache = AppHost.bridge(rig.page!!, "NativeDashFileCache") as DeviceFileCachePlatformHandler
        // getConfigFile returns a JSON object whose data field is the serialized Changes in
        // base64.
        val file = GsonManager.SINGLETON.fromJson(cache.getConfigFile(rig.mac, "stages_config.bin"), Map::class.java)
        val config = Model.Changes.parseFrom(Base64.decode(file["data"] as String, Base64.NO_WRAP))
        assertEquals("Road", config.profilesList.single().name)

        // The edit holds only the renamed profile, with a later updatedAt.
        val edited = Model.Changes.newBuilder().addProfiles(config.getProfiles(0).toBuilder().setName("Gravel").setUpdatedAt(now + 1000)).build()
        assertTrue(cache.saveConfigFile(rig.mac, GsonManager.SINGLETON.toJson(mapOf("name" to "", "data" to Base64.encodeToString(edited.toByteArray(), Base64.NO_WRAP)))))
        // The saved file is applied to the control's cached changes right away.
        assertEquals("Gravel", rig.control.getCacheChanges().profilesList.single().name)
        // Deleting the cached file returns true, and the config sync after it still brings Gravel
        // to the head unit as its only profile.
        assertTrue(cache.deleteConfigFile(rig.mac, "stages_config.bin"))

        assertTrue(rig.companion.requestSync(rig.mac, "config"))
        AppHost.waitFor { rig.dash.store.list<Model.Profile>("profiles").singleOrNull()?.takeIf { it.name == "Gravel" } }
    }
}
