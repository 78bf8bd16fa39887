/*
 * Runs three pairing flows end to end through the hybrid page's bridge, with Dash2Rig starting the
 * app, signing in and exposing the head unit and the bridge handler. Each test calls the handler
 * as the page's script would. It then polls with AppHost.waitFor for the JavaScript callbacks the
 * app emits, which rig.scripts selects by prefix, and for head unit state such as its shown PIN,
 * paired phones, bond state and subscriptions. JUnit builds a new instance per test, so each test
 * gets its own rig, and tearDown closes it.
 */
package com.drabetec.dash2

import android.bluetooth.BluetoothDevice
import com.drabetec.AppHost
import com.drabetec.dash2.protobuf.Event
import com.drabetec.link.device.DeviceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3: scan, pair with the PIN the head unit shows (a wrong one refused), pair by QR, forget. */
@RunWith(RobolectricTestRunner::class)
class Dash2PairingTest {
    private val rig = Dash2Rig()

    @After
    fun tearDown() = rig.close()

    @Test
    fun scanFindsTheHeadUnitAndAWrongPinIsRefusedTheShownOnePairs() {
        // start must come first, because companion dereferences the page that start sets and would
        // throw before it.
        rig.start()
        val scanner = shadowOf(rig.dash.adapter.bluetoothLeScanner)
        assertTrue(rig.companion.scanDevices(true))
        // Robolectric's scanner is not thread-safe: the app's own scan starts on its threads before the page's
        AppHost.waitFor { scanner.activeScans.takeIf { it.size == 1 } }
        // The page's own scan is a second one; its completion callback carries two nulls here,
        // unlike the cancel test, where the same callback carries PairingError.
        rig.companion.invokeMethod("scan", "startBleScan", arrayOf())
        AppHost.waitFor { rig.scripts("onNativeComplete('scan',null, null)").firstOrNull() }
        // Two active scans now, the one scanDevices(true) opened and the one startBleScan opened;
        // the head unit only advertises once both are registered.
        AppHost.waitFor { scanner.activeScans.takeIf { it.size == 2 } }
        rig.dash.advertise()
        // The scan result must carry both the head unit's address and its SDL2 advert name.
        AppHost.waitFor { rig.scripts("onScanDevices(").firstOrNull { it.contains(rig.mac) && it.contains("SDL2") } }
        AppHost.waitFor { rig.scripts("onDeviceEvent(").firstOrNull { it.contains("BLE_SCAN_RESULT_EVENT") && it.contains(rig.mac) } }
        // Stopping runs in reverse order: the page's scan first, then scanDevices(false); the
        // empty active-scan list shows that both were released.
        rig.companion.invokeMethod("stop", "stopBleScan", arrayOf())
        AppHost.waitFor { rig.scripts("onNativeComplete('stop',null, null)").firstOrNull() }
        assertTrue(rig.companion.scanDevices(false))
        AppHost.waitFor { scanner.activeScans.takeIf { it.isEmpty() } }

        // The JSON profile given here is what the InitialSetupSetting checks further down compare
        // against (ftp 250, metric units).
        rig.companion.invokeMethod("pair", "pairDevice", arrayOf(rig.mac, "{\"weight\":70.5,\"ftp\":250,\"gender\":\"male\",\"units\":\"metric\"}"))
        // waitFor returns the first non-null value, so this blocks until the head unit shows a PIN
        // and yields it.
        val shown = AppHost.waitFor { rig.dash.pin }
        // Always a code other than the shown one: if the head unit shows 0000 the test sends 0001,
        // otherwise 0000.
        rig.companion.pairingCode(rig.mac, "code", if (shown == "0000") "0001" else "0000")
        // The task update is JSON escaped inside the script string, hence the backslash-quoted
        // keys; it must report subType code in state error.
        AppHost.waitFor { rig.scripts("onDashTaskUpdate(").firstOrNull { it.contains("\\\"subType\\\":\\\"code\\\",\\\"state\\\":\\\"error\\\"") } }
        // A refused code must leave no paired phone and no bond.
        assertTrue(rig.dash.pairedPhones.isEmpty())
        assertEquals(BluetoothDevice.BOND_NONE, rig.dash.device.bondState)

        // The retry spells the subType CODE in capitals; the !! holds only if the head unit still
        // shows its PIN after the refusal.
        rig.companion.pairingCode(rig.mac, "CODE", rig.dash.pin!!)
        AppHost.waitFor { rig.scripts("onNativeComplete('pair',null, null)").firstOrNull() }
        // Exactly two notification draws with id 1 over the whole pairing; the QR test expects
        // none, so they belong to the PIN route.
        assertEquals(2, rig.dash.received.count { it is Event.UiDrawNotificationEvent && it.notificationId == 1 })
        // A successful pairing clears the PIN on the head unit.
        assertNull(rig.dash.pin)
        assertEquals(BluetoothDevice.BOND_BONDED, rig.dash.device.bondState)
        assertEquals(1, rig.dash.pairedPhones.size)
        // The head unit's user id is the signed-in cloud user's id behind a fixed prefix.
        assertEquals("drabetec_${rig.user.id}", rig.dash.userId)
        // single() fails if the setup was sent zero times or more than once.
        val setup = rig.dash.received.filterIsInstance<com.drabetec.dash2.protobuf.Model.InitialSetupSetting>().single()
        assertEquals(250, setup.ftp)
        assertEquals(com.drabetec.dash2.protobuf.Model.UnitsSetting.UNITS_METRIC, setup.units)
        AppHost.waitFor { rig.scripts("onDashAdded(").firstOrNull() }
        // takeIf turns false into null, so waitFor keeps polling until the head unit holds three
        // subscriptions.
        AppHost.waitFor { (rig.dash.subscriptions.size == 3).takeIf { it } }
        // The paired head unit must now be known to the device manager; the cancel test checks the
        // opposite.
        assertTrue(DeviceManager.instance.getByMac(rig.mac)!!.isKnownDevice)
    }

    @Test
    fun cancellingThePinLeavesTheHeadUnitUnpaired() {
        rig.start()
        assertTrue(rig.companion.scanDevices(true))
        // Only the scan from scanDevices runs here; the page's startBleScan is skipped.
        AppHost.waitFor { shadowOf(rig.dash.adapter.bluetoothLeScanner).activeScans.takeIf { it.size == 1 } }
        rig.dash.advertise()
        AppHost.waitFor { rig.scripts("onScanDevices(").firstOrNull { it.contains(rig.mac) } }
        // An empty JSON profile is enough for a pairing that gets cancelled.
        rig.companion.invokeMethod("pair", "pairDevice", arrayOf(rig.mac, "{}"))
        AppHost.waitFor { rig.dash.pin }
        // The cancel subType is sent with an empty code.
        rig.companion.pairingCode(rig.mac, "cancel", "")
        // The pair call completes with an argument naming PairingError instead of the two nulls a
        // success gives.
        AppHost.waitFor { rig.scripts("onNativeComplete('pair'").firstOrNull { it.contains("PairingError") } }
        assertTrue(rig.dash.pairedPhones.isEmpty())
        // A cancelled pairing must send no initial setup to the head unit.
        assertTrue(rig.dash.received.none { it is com.drabetec.dash2.protobuf.Model.InitialSetupSetting })
        // getByMac may return null here; the elvis counts an unregistered device as not known, so
        // both outcomes pass.
        assertFalse(DeviceManager.instance.getByMac(rig.mac)?.isKnownDevice ?: false)
    }

    @Test
    fun qrPairingNeedsNoPinAndForgettingUnpairsBothSides() {
        rig.start()
        // QR pairing needs no scan first; it takes the address, the advertised name, an empty
        // third argument and an empty profile.
        rig.companion.invokeMethod("qr", "pairQrDevice", arrayOf(rig.mac, rig.dash.name, "", "{}"))
        AppHost.waitFor { rig.scripts("onNativeComplete('qr',null, null)").firstOrNull() }
        // No PIN notification is drawn on this route.
        assertTrue(rig.dash.received.none { it is Event.UiDrawNotificationEvent && it.notificationId == 1 })
        assertEquals(1, rig.dash.pairedPhones.size)
        // The connection and the three subscriptions must be in place before the cache directory
        // is inspected.
        AppHost.waitFor { (rig.control.device.isConnected && rig.dash.subscriptions.size == 3).takeIf { it } }
        // The control's cache directory exists while the device is paired; forgetting must delete
        // it.
        val cache = rig.control.getCacheDir(AppHost.application)
        assertTrue(cache.exists())

        // The checks that follow on bond, paired phones, device manager entry and cache run
        // without waiting, so forgetDevice finishes this work before it returns; only the page
        // callback is awaited.
        assertTrue(rig.companion.forgetDevice(rig.mac))
        assertTrue(rig.dash.pairedPhones.isEmpty())
        assertEquals(BluetoothDevice.BOND_NONE, rig.dash.device.bondState)
        assertNull(DeviceManager.instance.getByMac(rig.mac))
        assertFalse(cache.exists())
        AppHost.waitFor { rig.scripts("onDashRemoved(").firstOrNull { it.contains(rig.mac) } }
    }
}
