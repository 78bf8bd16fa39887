package com.drabetec.ble

import com.drabetec.AppHost
import com.drabetec.ble.services.cps.CpsMeasurementMessage
import com.drabetec.powermeter.ble.PowerMeterBleControl
import com.drabetec.stubs.devices.PowerMeterStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The common BLE code (BleDeviceControl and its DIS, battery and CPS parts) on the BLE library replacement. */
@RunWith(RobolectricTestRunner::class)
class BleDeviceControlTest {
    @Test
    fun connectsReadsDeviceInformationAndBatteryAndReceivesNotifications() {
        val meter = PowerMeterStandIn("C0:00:00:00:00:01", antId = 12345, serial = 987654321L, firmwareVersion = "1.6.1")
        meter.install()
        // A CopyOnWriteArrayList, as the listener adds from the control's thread while the test
        // thread reads.
        val states = CopyOnWriteArrayList<BleDeviceControl.BleConnectionState>()
        val control = PowerMeterBleControl(meter.device, object : BleDeviceListener {
            override fun onConnectionStateChanged(newState: BleDeviceControl.BleConnectionState) { states.add(newState) }
        })
        // The control runs as a task on a single-thread executor; the finally block cancels it
        // with interruption so the thread ends even when an assertion fails.
        val loop = Executors.newSingleThreadExecutor().submit(control)
        try {
            runBlocking {
                withTimeout(10_000) {
                    control.connect(AppHost.application, false)
                    assertEquals("987654321", control.getSerialNumber())
                    assertEquals("1.6.1", control.getFirmwareRevision())
                    assertEquals("Drabetec", control.getManufacturerName())
                    assertEquals(87, control.getBatteryLevel())

                    meter.pedal(power = 250, balance = 52, crankEventTime1024 = 2048)
                    val measurement = control.eventChannel.receive() as CpsMeasurementMessage
                    assertEquals(250, measurement.instantPower)
                    assertEquals(52.0, measurement.balance, 0.0)
                    assertEquals(1, measurement.accumCrankRevs)
                    // Crank event time is given in 1/1024 units and read back divided by 1024:
                    // 2048 gives 2.0.
                    assertEquals(2.0, measurement.lastCrankEventTime, 0.0)
                }
            }
            meter.disconnect()
            AppHost.waitFor(5) { states.takeIf { it.lastOrNull() == BleDeviceControl.BleConnectionState.DISCONNECTED } }
            assertEquals(BleDeviceControl.BleConnectionState.CONNECTED, states.first())
        } finally {
            loop.cancel(true)
        }
    }
}
