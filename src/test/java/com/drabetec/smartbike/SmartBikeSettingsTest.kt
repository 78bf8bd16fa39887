package com.drabetec.smartbike

import com.drabetec.AppHost
import com.drabetec.link.ui.hybrid.platform.DeviceFileCachePlatformHandler
import com.drabetec.smartbike.ble.messages.ButtonsCommand
import com.drabetec.smartbike.settings.Buttons
import com.drabetec.smartbike.settings.Drivetrain
import com.drabetec.smartbike.settings.ErgControlMode
import com.drabetec.smartbike.settings.ExternalControlMode
import com.drabetec.smartbike.settings.LevelControlMode
import com.drabetec.smartbike.settings.Settings
import com.drabetec.smartbike.settings.SimulationControlMode
import com.drabetec.smartbike.settings.VirtualSetup
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartBikeSettingsTest {
    private val bench = SmartBikeBench()
    private val road = VirtualSetup(1, "Road",
            Drivetrain(frontSprockets = arrayOf(50f, 34f), rearSprockets = arrayOf(11f, 13f, 15f, 17f, 19f, 21f, 24f, 28f)),
            Buttons(brakeEnabled = false), gradeScalingFactor = 120)
    private val settings = Settings(listOf(road), 0, 72f,
            listOf(SimulationControlMode(grade = 3.5f), ErgControlMode(targetPower = 200), LevelControlMode(level = 8), ExternalControlMode()), 2)

    @Before fun start() { bench.start().pair() }
    @After fun close() = bench.close()

    @Test
    fun settingsAreSavedSentToTheBikeAndReadBack() {
        assertEquals("false, null", bench.call("isSetup"))
        assertTrue(bench.call("getSettings", bench.mac).contains(""""virtualSetups":[]"""))
        assertEquals("null, null", bench.call("saveSettings", bench.mac, settings.toJson()))
        assertEquals("true, null", bench.call("isSetup"))

        assertEquals("null, null", bench.call("setVirtualSetup", bench.mac, "0"))
        val bike = bench.bike
        assertEquals(listOf(2, 8), listOf(bike.gearing!!.frontSprocketsCount, bike.gearing!!.rearSprocketsCount))
        assertArrayEquals(byteArrayOf(50, 34, 11, 13, 15, 17, 19, 21, 24, 28), bike.gearingMap)
        assertEquals(120, bike.gradientScalingFactor)
        assertFalse(bike.brakeEnabled)
        assertEquals(ButtonsCommand.SET, bike.buttons!!.command)

        assertEquals("null, null", bench.call("setControlMode", bench.mac, "1"))
        assertEquals(200, bike.targetPower)

        bike.gearing = null
        bike.targetPower = 0
        assertEquals("null, null", bench.call("setSettings", bench.mac))
        assertEquals(200, bike.targetPower)
        assertEquals(2, bike.gearing!!.frontSprocketsCount)
        assertTrue(bench.call("getSettings", bench.mac).contains(""""currentControlMode":1"""))
    }

    @Test
    fun fileCacheGivesTheBikeSettingsButDoesNotSaveThem() {
        assertEquals("null, null", bench.call("saveSettings", bench.mac, settings.toJson()))
        val fileCache = AppHost.bridge(bench.page, "NativeDashFileCache") as DeviceFileCachePlatformHandler
        val json = fileCache.getConfigFile(bench.mac, "settings.json")!!
        assertEquals(settings.toJson(), json)
        // no smart bike branch in saveConfigFile: a bike's settings are saved through NativeSmartBike only
        assertFalse(fileCache.saveConfigFile(bench.mac, Settings.default().toJson()))
        assertEquals(json, fileCache.getConfigFile(bench.mac, "settings.json"))
    }

    @Test
    fun controlModeRules() {
        assertEquals("null, null", bench.call("saveSettings", bench.mac, settings.copy(currentVirtualSetup = 5, currentControlMode = 9).toJson()))
        // an unknown control mode is ignored, an unknown virtual setup is an error
        assertEquals("null, null", bench.call("setControlMode", bench.mac, "7"))
        assertTrue(bench.call("setVirtualSetup", bench.mac, "3").contains("InvokeMethodError"))
        assertEquals(null, bench.bike.gearing)
        // the external mode sends nothing to the bike
        assertEquals("null, null", bench.call("setControlMode", bench.mac, "3"))
        assertEquals(listOf(0f, 0, 0), listOf(bench.bike.grade, bench.bike.resistanceLevel, bench.bike.targetPower))
        // setSettings takes stale indexes into range: the only setup and the last mode
        assertEquals("null, null", bench.call("setSettings", bench.mac))
        assertEquals(2, bench.bike.gearing!!.frontSprocketsCount)
        assertTrue(bench.call("getSettings", bench.mac).contains(""""currentVirtualSetup":0,"""))
    }
}
