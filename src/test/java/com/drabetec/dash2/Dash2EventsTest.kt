package com.drabetec.dash2

import android.Manifest
import android.content.Intent
import android.provider.Telephony
import android.telephony.TelephonyManager
import com.drabetec.AppHost
import com.drabetec.dash2.protobuf.Event
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.ui.hybrid.platform.PersistenceHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Job 7 (incoming call / SMS shown on the head unit), the events the head unit raises (ride action, sync request), and a reconnect. */
@RunWith(RobolectricTestRunner::class)
class Dash2EventsTest {
    private val rig = Dash2Rig()

    @Before
    fun setUp() {
        rig.start().pair()
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun incomingCallAndSmsAreShownOnTheConnectedHeadUnit() {
        // Both notice kinds need these permissions and both global settings turned on before the
        // broadcasts are sent.
        shadowOf(AppHost.application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        val settings = AppHost.bridge(rig.page!!, "NativePersistence") as PersistenceHandler
        assertTrue(settings.setGlobalSettingBool("SHOW_INCOMING_CALLS_BOOL", true))
        assertTrue(settings.setGlobalSettingBool("SHOW_INCOMING_SMS_BOOL", true))

        AppHost.application.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "+61400111222"))
        // The cast is nullable, so waitFor keeps polling until that screen index holds a
        // notification.
        val call = AppHost.waitFor { rig.dash.screen[5] as Event.MobileNotifEvent? }
        assertEquals(Event.MobileNotificationCategoryID.INCOMING_CALL, call.category)
        assertEquals("+61400111222", call.titleStr)

        // The broadcast carries one PDU, so the whole text arrives in a single message.
        AppHost.application.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(smsDeliver("61400333444", "Coffee at the top of the climb?"))).putExtra("format", "3gpp"))
        val sms = AppHost.waitFor { rig.dash.screen[6] as Event.MobileNotifEvent? }
        assertEquals(Event.MobileNotificationCategoryID.OTHER, sms.category)
        // The sender is passed without "+" and is shown with it.
        assertEquals("+61400333444", sms.titleStr)
        assertEquals("Coffee at the top of the climb?", sms.messageStr)
        assertTrue(sms.completeMsgFlag)
    }

    @Test
    fun rideActionsChangeTheRideStateAndASyncRequestSyncsRides() {
        assertTrue(rig.dash.raise(Event.RideActionEvent.newBuilder().setAction(Event.RideAction.RIDE_START).build()))
        // The state reaches the page as JSON escaped inside the script's argument string.
        AppHost.waitFor { rig.scripts("onDashUpdated(").firstOrNull { it.contains("\\\"ride\\\":\\\"IN_RIDE\\\"") } }
        assertTrue(rig.dash.raise(Event.RideActionEvent.newBuilder().setAction(Event.RideAction.RIDE_SAVE).build()))
        AppHost.waitFor { rig.scripts("onDashUpdated(").firstOrNull { it.contains("\\\"ride\\\":\\\"IDLE\\\"") } }

        rig.dash.recordRide("activities/2026-12-13-11-00-00.fit", ByteArray(200) { 3 })
        assertTrue(rig.dash.raise(Event.SyncRequestEvent.newBuilder().setType(Model.ModelType.ACTIVITY).build()))
        // The cloud lists the ride under its file name, without the activities/ folder.
        AppHost.waitFor { rig.cloud.uploadedRides().firstOrNull { it.name == "2026-12-13-11-00-00.fit" } }
    }

    @Test
    fun aDisconnectAndConnectThroughNativeDeviceBringTheHeadUnitBack() {
        val native = AppHost.bridge(rig.page!!, "NativeDevice")
        rig.settle()
        native.invokeMethod("off", "disconnect", arrayOf(rig.mac))
        AppHost.waitFor { rig.scripts("onDashDisconnected(").firstOrNull() }
        native.invokeMethod("on", "connect", arrayOf(rig.mac))
        AppHost.waitFor { (rig.control.device.isConnected && rig.dash.subscriptions.size == 3).takeIf { it } }

        rig.dash.recordRide("activities/2026-12-13-12-00-00.fit", ByteArray(200) { 4 })
        assertTrue(rig.dash.raise(Event.SyncRequestEvent.newBuilder().setType(Model.ModelType.ACTIVITY).build()))
        AppHost.waitFor { rig.cloud.uploadedRides().firstOrNull { it.name == "2026-12-13-12-00-00.fit" } }
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) from an international number, text in the 7-bit alphabet. */
    private fun smsDeliver(from: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        // The address length is given in digits, from.length, not in bytes.
        write(byteArrayOf(0, 0x04, from.length.toByte(), 0x91.toByte()))
        (if (from.length % 2 == 1) from + "F" else from).chunked(2).forEach { write(it.reversed().toInt(16)) }
        // The final byte is the count of characters, not of packed bytes.
        write(byteArrayOf(0, 0, 0x62, 0x21, 0x31, 0x80.toByte(), 0, 0, 0, text.length.toByte()))
        // bits counts how many low bits of pending are still waiting to be written.
        var bits = 0
        var pending = 0
        for (c in text) {
            // Each character's 7 bits go above the waiting bits: for "Hi", 'H' 0x48 gives pending
            // 0x48 and bits 7. Then 'i' 0x69 shl 7 gives 0x34C8 and bits 14, so 0xC8 is written,
            // leaving 0x34 and bits 6.
            pending = pending or (c.code shl bits)
            bits += 7
            while (bits >= 8) { write(pending and 0xff); pending = pending ushr 8; bits -= 8 }
        }
        // Leftover bits go out as a last byte, with zeros in its high bits; "Hi" ends with 0x34.
        if (bits > 0) write(pending)
    }.toByteArray()
}
