/*
 * Runs the NativeSmartBike power meter calls through SmartBikeBench. Each test starts the app with
 * the meters unpaired and pairs the bike first. Each call is checked by its "result, error"
 * completion, and often also by the state that SmartBikeStandIn and the app's SmartBike hold
 * afterwards; the app's side is waited for where it lags. The first test scans, pairs two ANT ids,
 * sets the crank length, zero-resets and then switches to Bluetooth. The second checks how a
 * refusal and a failed reset from the bike reach the page.
 */
package com.drabetec.powermeter

import com.drabetec.AppHost
import com.drabetec.smartbike.SmartBikeBench
import com.drabetec.smartbike.ble.messages.AntSensor
import com.drabetec.smartbike.ble.messages.BleSensor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The smart bike's power meter jobs: the bike reaches its power meters over ANT+ (or BLE). */
@RunWith(RobolectricTestRunner::class)
class PowerMeterJobsTest {
    private val bench = SmartBikeBench()
    private val bike get() = bench.bike

    @After fun close() = bench.close()

    @Test
    fun scanPairSetCrankLengthAndZeroResetThePowerMeters() {
        bench.start(metersPaired = false).pair()
        // The scan is done once two ANT_SCANNER_RESULT_EVENT events have arrived, one for each
        // meter the bench put in reach.
        assertEquals("null, null", bench.call("startPowerMeterScan", bench.mac, "10"))
        AppHost.waitFor { bench.scripts("onDeviceEvent").filter { it.contains("ANT_SCANNER_RESULT_EVENT") }.takeIf { it.size == 2 } }
        assertTrue(bench.scripts("onDeviceEvent").any { it.contains("\\\"antId\\\":1235") })

        // The two ids become the bike's left and right sensors in the order given, and they are
        // written with the bike's serial into uicr.
        assertEquals("null, null", bench.call("pairPowerMeters", bench.mac, "1234", "1235", "false"))
        assertEquals(listOf(AntSensor(1234), AntSensor(1235)), listOf(bike.leftPowerMeter, bike.rightPowerMeter))
        assertEquals(Triple(1234, 1235, "SB200012345"), bike.uicr)
        // The app learns the meter serials after pairing, so this waits for the right serial
        // before checking the left.
        AppHost.waitFor { bench.device.takeIf { it.rightPowerMeterSerialNumber == 100002L } }
        assertEquals(100001L, bench.device.leftPowerMeterSerialNumber)
        assertEquals("1, null", bench.call("getPowerMeterPairingStatus", bench.mac))

        // The value passes to the bike unchanged, and the app's copy follows later.
        assertEquals("null, null", bench.call("setCrankLength", bench.mac, "170000"))
        assertEquals(170000, bike.crankLength)
        AppHost.waitFor { bench.device.takeIf { it.crankLength == 170000 } }

        assertEquals("null, null", bench.call("zeroReset", bench.mac))
        // The kept calibrations equal the meters' zeroOffset values from the bench, 12 and -7.
        AppHost.waitFor { bench.device.takeIf { it.leftPowerMeterCalibration == 12 && it.rightPowerMeterCalibration == -7 } }
        AppHost.waitFor { bench.scripts("onDeviceEvent").firstOrNull { it.contains("ZERO_RESET_EVENT") } }

        // The counter is taken first so the check below shows the switch to Bluetooth stores the
        // settings exactly once.
        val stored = bike.settingsStored
        assertEquals("null, null", bench.call("setPairPowerMeterWithBluetooth", bench.mac, "true"))
        assertEquals(BleSensor("Stages 1234"), bike.leftPowerMeter)
        assertEquals(stored + 1, bike.settingsStored)
    }

    @Test
    fun errorsTheBikeReportsReachThePage() {
        bench.start(metersPaired = false).pair()
        // no power meter set: the bike refuses to restart pairing for a new crank length
        val refused = bench.call("setCrankLength", bench.mac, "175000")
        // The result is null and the error names both InvokeMethodError and ERROR_INVALID_STATE.
        // The whole text is passed as the assertion message.
        assertTrue(refused, refused.startsWith("null, ") && refused.contains("InvokeMethodError") && refused.contains("ERROR_INVALID_STATE"))
        // After the refusal, the app keeps the crank length it held, 172500.
        assertEquals(172500, bench.device.crankLength)
        // nothing paired to reset: the event carries the bike's status and no calibration is kept
        assertEquals("null, null", bench.call("zeroReset", bench.mac))
        val event = AppHost.waitFor { bench.scripts("onDeviceEvent").firstOrNull { it.contains("ZERO_RESET_EVENT") } }
        // The bike's status 2 comes through in the event, and the left calibration stays 0.
        assertTrue(event, event.contains("\\\"status\\\":2"))
        assertEquals(0, bench.device.leftPowerMeterCalibration)
    }
}
