package com.drabetec.smartbike

import com.drabetec.AppHost
import com.drabetec.link.services.GlobalService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Firmware updates: the lists and files from the cloud stand-in, the image over Nordic's Secure DFU. */
@RunWith(RobolectricTestRunner::class)
class SmartBikeFirmwareTest {
    private val bench = SmartBikeBench()

    @Before fun start() { bench.start().pair() }
    @After fun close() = bench.close()

    /** Android starts the DFU service the app asked for. */
    private fun serveDfu() {
        AppHost.waitFor { shadowOf(AppHost.application).allStartedServices.firstOrNull { it.component!!.className.endsWith("DfuService") } }
        AppHost.serveStartedServices()
    }

    @Test
    fun updateFirmwareDownloadsChecksAndSendsTheImageToTheBike() {
        val id = bench.invoke("updateFirmware", bench.mac)
        bench.advertiseToNextScan(bench.bike)
        serveDfu()
        assertEquals("null, null", bench.result(id, 60))
        assertArrayEquals(SmartBikeBench.bikeImage, bench.bike.dfu.image)
        assertEquals(SmartBikeBench.BIKE_RELEASE, bench.device.fwVersion)
        assertEquals(3000001.0, bench.device.build!!, 0.0)
    }

    @Test
    fun updatePowerMeterFirmwareSendsTheImageToTheLeftPowerMeter() {
        assertEquals("true, null", bench.call("updateSmartBikePowerMeterFirmware", bench.mac, "false"))
        bench.advertiseToNextScan(bench.leftMeter)
        serveDfu()
        AppHost.waitFor(60) { bench.device.takeIf { it.leftPowerMeterVersion == SmartBikeBench.METER_RELEASE } }
        assertArrayEquals(SmartBikeBench.meterImage, bench.leftMeter.dfu.image)
        assertEquals(1070002, bench.device.leftPowerMeterVersionCode)
        // the update task ends by subscribing to the sensor versions again
        AppHost.waitFor { (GlobalService.instance!!.taskScheduler!!.running_task.get() == null && bench.bike.sensorVersionsSubscribed).takeIf { it } }
    }
}
