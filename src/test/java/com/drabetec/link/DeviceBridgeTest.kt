/*
 * Drives the NativeDevice bridge the way the page does. A PowerMeterStandIn is installed, saved as
 * a known device and monitored, and then the test checks the onNativeComplete text the page
 * receives for getDevices, getDevice, connect and disconnect. Each call goes through invoke, which
 * sends the method with a callback id and blocks until a completion for that id shows up. The rig
 * is closed after the test, which signs out and stops the app and the cloud.
 */
package com.drabetec.link

import com.drabetec.AppHost
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.PowerMeter
import com.drabetec.stubs.devices.PowerMeterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceBridgeTest {
    private val rig = LinkRig()
    private val bridge = rig.bridge("NativeDevice")

    @After
    fun close() = rig.close()

    /**
     * Every call needs its own callback id, because completion returns the first script that
     * starts with that id. A reused id would read back the earlier answer.
     */
    private fun invoke(id: String, method: String, vararg args: String): String {
        bridge.invokeMethod(id, method, arrayOf(*args))
        return AppHost.waitFor { rig.completion(id) }
    }

    @Test
    fun pageListsFindsConnectsAndDisconnectsAKnownDevice() {
        val meter = PowerMeterStandIn("00:22:D0:00:12:34", 1234, 98765L, "1.2.3")
        meter.install()
        val device = PowerMeter(meter.name, meter.address)
        assertTrue(rig.login())
        DeviceManager.instance.saveKnownDevice(device)
        // the next start of the app finds it among the saved devices
        DeviceManager._instance = null
        assertTrue(DeviceManager.instance.getByMac(meter.address) is PowerMeter)
        runBlocking { DeviceManager.instance.startMonitoring(device, meter.device, false) }

        // The result arrives as an escaped JSON string, so the quotes around the mac key show up
        // as backslash-quote in the text that is searched.
        assertTrue(invoke("1", "getDevices").let { it.contains("\\\"mac\\\":\\\"00:22:D0:00:12:34\\\"") && it.contains("Stages 1234") })
        assertTrue(invoke("2", "getDevice", meter.address).contains("Stages 1234"))
        // An address with no saved device answers with an error naming NoDeviceExists rather than
        // a device.
        assertTrue(invoke("3", "getDevice", "00:22:D0:00:99:99").contains("NoDeviceExists"))

        val control = DeviceManager.instance.getControl(meter.address)!!
        // The text is "result, error". Here connect reports neither a value nor an error.
        assertEquals("null, null", invoke("4", "connect", meter.address))
        assertTrue(control.bleControl.isConnected)
        assertEquals("null, null", invoke("5", "disconnect", meter.address))
        assertTrue(!control.bleControl.isConnected)
        // Connecting to an unknown address fails with InvokeMethodError.
        assertTrue(invoke("6", "connect", "00:22:D0:00:99:99").contains("InvokeMethodError"))
    }
}
