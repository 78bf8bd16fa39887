package com.drabetec.smartbike

import com.drabetec.AppHost
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartBikeFindAndPairTest {
    private val bench = SmartBikeBench()

    @Before fun start() { bench.start() }
    @After fun close() = bench.close()

    @Test
    fun findScanListsTheBikeAndIsDiscoverableSeesIt() {
        assertEquals("null, null", bench.call("startBleScan"))
        bench.leftMeter.advertise()
        bench.bike.advertise()
        assertEquals("null, null", bench.call("stopBleScan"))
        val found = AppHost.waitFor { bench.scripts("onDeviceEvent").takeIf { it.isNotEmpty() } }
        assertEquals(1, found.size)
        assertTrue(found[0], found[0].contains(bench.mac) && found[0].contains("Stages Bike 1"))

        val id = bench.invoke("isDiscoverable", bench.mac)
        bench.advertiseToNextScan(bench.bike)
        assertEquals("true, null", bench.result(id))
    }

    @Test
    fun pairConnectsReadsDeviceInformationAndPowerMeters() {
        bench.pair()
        val bike = bench.device
        assertTrue(bike.isKnownDevice && bike.isConnected)
        assertEquals("SB200012345", bike.serial)
        assertEquals("2.9.10", bike.fwVersion)
        assertEquals(2090010.0, bike.build!!, 0.0)
        assertEquals("SB20-C", bike.hwVersion)
        assertEquals(listOf(1234, 1235), listOf(bike.leftPowerMeterAntId, bike.rightPowerMeterAntId))
        assertEquals(listOf("1.6.1", "1.6.1"), listOf(bike.leftPowerMeterVersion, bike.rightPowerMeterVersion))
        assertEquals(1060001, bike.leftPowerMeterVersionCode)
        AppHost.waitFor { bench.scripts("onDashConnected").firstOrNull { it.contains(bench.mac) } }
        // the firmware version sync runs on connect, and again an hour after each success
        assertEquals(60L, bench.firmwareSync.getDelay(TimeUnit.MINUTES) + 1)
        assertEquals(SmartBikeBench.BIKE_RELEASE, bike.firmwareUpdate.version)
        assertEquals(SmartBikeBench.METER_RELEASE, bike.powerMeterFirmwareUpdate.version)
    }
}
